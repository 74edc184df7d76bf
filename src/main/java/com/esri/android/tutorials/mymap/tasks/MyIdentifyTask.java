/*
 * Runs an ArcGIS identify request off the UI thread and passes the resulting array to a
 * caller-supplied listener. The constructor binds an IdentifyTask to a server URL. The caller
 * registers a listener and then calls execute with the parameters. doInBackground stores the
 * answer in M_Result, and onPostExecute hands it to that listener on the UI thread.
 */
package com.esri.android.tutorials.mymap.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.esri.core.geometry.Point;
import com.esri.core.tasks.identify.IdentifyParameters;
import com.esri.core.tasks.identify.IdentifyResult;
import com.esri.core.tasks.identify.IdentifyTask;

public class MyIdentifyTask extends AsyncTask<IdentifyParameters,Void, IdentifyResult[]> {

    private IdentifyTask task;
    private OnExecutePostResultListener eprListener;
    private IdentifyResult[] M_Result;
    private Point mAnchor;

    public MyIdentifyTask(String serverUrl) {
        task = new IdentifyTask(serverUrl);

    }

    /**
     * onPostExecute calls this listener directly, so it must be registered before execute is
     * called.
     */
    public void AddOnExecutePostResultListener(OnExecutePostResultListener eprListener) {
        this.eprListener = eprListener;
    }

    public interface OnExecutePostResultListener {
        void ExecuteResult(IdentifyResult[] results);
    }
    @Override
    protected void onPreExecute() {
        Log.d("identify","onPreExecute");
    }
    @Override
    protected IdentifyResult[] doInBackground(IdentifyParameters... params) {
        Log.d("identify","doInBackground");
        // Only the first parameter set is used. If no parameters are given or the call throws,
        // M_Result stays null and the listener receives null.
        if (params != null && params.length > 0) {
            IdentifyParameters mParams = params[0];
            Log.d("identify","startTask");
            try{
                M_Result = task.execute(mParams);
            }catch(Exception e)
            {
                e.printStackTrace();
                Log.d("identify","failed");
            }
        }
        Log.d("identify","ok");
        // Logs the result count, with null counted as 0.
        Log.d("identify",String.valueOf(M_Result == null ? 0 : M_Result.length));
        return M_Result;
    }
    @Override
    protected void onPostExecute(IdentifyResult[] results) {
        eprListener.ExecuteResult(results);
    }
}
