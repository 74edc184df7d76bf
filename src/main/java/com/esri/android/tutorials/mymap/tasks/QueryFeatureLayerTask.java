/*
 * Runs an attribute query against an ArcGIS feature service on a background thread and passes the
 * FeatureResult to a listener on the UI thread. The where clause and service URL come from the
 * constructor, not from execute's arguments. The listener defaults to a no-op until
 * AddOnExecutePostResultListener replaces it.
 */
package com.esri.android.tutorials.mymap.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.esri.core.map.FeatureResult;
import com.esri.core.tasks.query.QueryParameters;

public class QueryFeatureLayerTask extends AsyncTask<String, Void, FeatureResult> {

    private String whereClause;
    private String serveURL;
    private OnExecutePostResultListener eprListener = new OnExecutePostResultListener() {
        @Override
        public void ExecuteResult(FeatureResult results) {

        }
    };

    public QueryFeatureLayerTask(String whereClause, String serveURL) {
        this.whereClause = whereClause;
        this.serveURL = serveURL;
    }

    public void AddOnExecutePostResultListener(OnExecutePostResultListener eprListener) {
        this.eprListener = eprListener;
    }
    public interface OnExecutePostResultListener {
        void ExecuteResult(FeatureResult results);
    }
    @Override
    protected void onPreExecute() {
    }
    @Override
    protected FeatureResult doInBackground(String... params) {
        String mWhereClause = this.whereClause;
        QueryParameters mParams = new QueryParameters();
        mParams.setWhere(mWhereClause);
        // Asks for geometry and every field ("*") of each matching feature.
        mParams.setReturnGeometry(true);
        mParams.setOutFields(new String[]{"*"});
        com.esri.core.tasks.query.QueryTask queryTask = new com.esri.core.tasks.query.QueryTask(serveURL);

        Log.d("FeatureMsg","ok");
        FeatureResult result;
        try{
            result= queryTask.execute(mParams);
        }catch(Exception e){
            e.printStackTrace();
            // Any failure is printed and turned into a null result, which the listener then
            // receives.
            result=null;
        }
        return result;
    }
    @Override
    protected void onPostExecute(FeatureResult results) {
        eprListener.ExecuteResult(results);
    }
}
