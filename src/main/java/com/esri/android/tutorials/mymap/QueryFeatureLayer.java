/*
 * An AsyncTask whose background step does no work and always yields a null FeatureResult.
 */
package com.esri.android.tutorials.mymap;

import android.os.AsyncTask;

import com.esri.core.map.FeatureResult;

public class QueryFeatureLayer extends AsyncTask<String, Void, FeatureResult> {

    @Override
    protected FeatureResult doInBackground(String... strings) {
        return null;
    }
}
