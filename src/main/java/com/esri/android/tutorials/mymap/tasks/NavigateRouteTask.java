/*
 * Finds the closest facility to a point, or solves a two-stop route, through ArcGIS network
 * services, and reports each result through one OnGetRouteResultListener. The one-point
 * constructor prepares a ClosestFacilityTask. StartArcServerClosestFacility queries facility
 * graphics through QueryTask, turns them into facilities, and solves on an AsyncTask. The
 * two-point constructor prepares a RouteTask. StartArcServerRouting solves on a plain thread and
 * posts to routeHandle, which calls the listener on the handler's thread. Each start method needs
 * the task that only its matching constructor creates.
 */
package com.esri.android.tutorials.mymap.tasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.esri.core.geometry.Point;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.tasks.na.ClosestFacilityParameters;
import com.esri.core.tasks.na.ClosestFacilityResult;
import com.esri.core.tasks.na.ClosestFacilityTask;
import com.esri.core.tasks.na.NAFeaturesAsFeature;
import com.esri.core.tasks.na.NATravelDirection;
import com.esri.core.tasks.na.RouteParameters;
import com.esri.core.tasks.na.RouteResult;
import com.esri.core.tasks.na.StopGraphic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NavigateRouteTask {
    private ClosestFacilityResult result;
    private ClosestFacilityTask closestFacilityTask;
    private final String ClorestFacilityURL="http://routing-server.example:24741/arcgis/rest/services/NHDS_N/NAServer/Closest%20Facility";
    private final String RouteURL="http://routing-server.example:24741/arcgis/rest/services/NHDS_N/NAServer/Route";
    /**
     * The default listener does nothing, so results are dropped until AddOnGetRouteResultListener
     * replaces it.
     */
    private OnGetRouteResultListener on=new OnGetRouteResultListener(){
        @Override
        public void OnGetRouteResult(RouteResult routeResult) {
        }

        @Override
        public void OnGetClosestFacilityResult(ClosestFacilityResult result) {
        }
    };
    private Point endPoint;
    private Point startPoint;
    private com.esri.core.tasks.na.RouteTask myRouteTask;
    private RouteResult myRouteResult;
    private ClosestFacilityResult myClosestFacilityResult;
    /**
     * Replaced with the raw list returned by the facility query, so callers can read the graphics
     * that were searched.
     */
    public ArrayList<Graphic> graphics=new ArrayList<Graphic>();

    public NavigateRouteTask(Point point){
        startPoint=point;
        closestFacilityTask=new ClosestFacilityTask(ClorestFacilityURL);
    }

    public NavigateRouteTask(Point startPoint,Point endPoint){
        this.startPoint=startPoint;
        this.endPoint=endPoint;
        try {
            // If creation fails, the error is only logged and myRouteTask stays null, so a later
            // StartArcServerRouting fails inside its thread and only logs.
            myRouteTask = com.esri.core.tasks.na.RouteTask.createOnlineRouteTask(RouteURL, null);
            Log.d("cff","createMyTask");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("cff", e.getMessage()+"  "+e.toString());
        }
    }

    public void AddOnGetRouteResultListener(OnGetRouteResultListener on){
        this.on=on;
    }
    /**
     * Set to false when the closest-facility solve throws EsriSecurityException. Nothing sets it
     * back to true, so later empty results on this object are reported as authentication failures.
     */
    boolean auth=true;
    public void StartArcServerClosestFacility(){

        // The start point becomes the single incident graphic, carrying a name attribute.
        Map<String, Object> a = new HashMap<String, Object>();
        a.put("name","select");
        Graphic g=new Graphic(startPoint,new PictureMarkerSymbol(),a);
        findClosestBDCRKFacility(g);
    }
    /**
     * Created with Handler's no-argument constructor, so it is bound to the Looper of the thread
     * that constructs this object. That thread must have a Looper, and the listener runs there.
     */
    private Handler routeHandle=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Log.d("cff","handle");
            // The message carries no data. The handler reads myRouteResult, which the worker
            // thread assigned before sending the message.
            if(myRouteResult!=null){
                on.OnGetRouteResult(myRouteResult);
            }
        }

    };
    public void StartArcServerRouting(){
        Log.d("cff","ArcServerRouting");
        try
        {
            Thread t=new Thread(){
                @Override
                public void run() {
                    try{
                        // Starts from the service's default parameters, then overrides the stops
                        // (start then end, in that order) and turns off directions.
                        RouteParameters rp=myRouteTask.retrieveDefaultRouteTaskParameters();
                        NAFeaturesAsFeature rfaf=new NAFeaturesAsFeature();
                        StopGraphic point1=new StopGraphic(startPoint);
                        StopGraphic point2=new StopGraphic(endPoint);

                        rfaf.setFeatures(new Graphic[]{point1, point2});

                        rfaf.setCompressedRequest(true);
                        rp.setStops(rfaf);
                        rp.setReturnDirections(false);
                        Log.d("cff","pre");
                        myRouteResult=myRouteTask.solve(rp);
                        Log.d("cff","solve");
                        Message message=new Message();
                        routeHandle.sendMessage(message);
                    }catch(Exception ex){
                        // A failed solve is only logged. No message is sent, so the listener is
                        // never called.
                        Log.d("cff",ex.toString());
                    }

                };
            };
            t.start();
        }catch(Exception ex){
            ex.printStackTrace();
        }



    }

    /**
     * Two asynchronous steps are chained here. The QueryTask callback builds the facilities and
     * only then starts the closest-facility solve, so the solve never runs before the query
     * finishes.
     */
    private void findClosestBDCRKFacility(Graphic mLocation){
        final Graphic mymLocation=mLocation;
        QueryTask queryTask=new QueryTask(0,0,0,0,"步道出入口" ,new PictureMarkerSymbol(),new PictureMarkerSymbol());
        queryTask.AddOnFinishGraphicListListener( new QueryTask.OnFinishGraphicListListener(){
            public void OnFinishGraphic(ArrayList<Graphic> gs){
                final ArrayList<Graphic> graphicList=gs;
                graphics=graphicList;
                // There is one facility per queried graphic, so an empty query result produces an
                // empty facilities array. Each facility keeps only its geometry and copies one
                // attribute from the queried graphic into "name".
                Graphic[] facilities = new Graphic[graphicList.size()];
                Log.d("cf", String.valueOf(graphicList.size()));
                for (int i=0;i<graphicList.size();i++){
                    Map<String, Object> b = new HashMap<String, Object>();
                    b.put("name", (String) graphicList.get(i).getAttributes().get("名称"));
                    Graphic graphic=new Graphic(graphicList.get(i).getGeometry(), new PictureMarkerSymbol(),b);
                    facilities[i]= graphic;
                }
                findClosestFacility(mymLocation, facilities);
            }
        });
        queryTask.StartBDClassQueryTask();
    }

    private void findClosestFacility(Graphic mLocation, Graphic[] facilities){
        NAFeaturesAsFeature myLocationFeature = new NAFeaturesAsFeature();
        myLocationFeature.addFeature(mLocation);

        NAFeaturesAsFeature facilitiesFeature = new NAFeaturesAsFeature();
        facilitiesFeature.addFeatures(facilities);

        // Solves toward the facilities for the single incident and asks for one target facility.
        // Facilities and routes are returned, with no directions.
        ClosestFacilityParameters cfp = new ClosestFacilityParameters();
        cfp.setReturnFacilities(true);
        cfp.setTravelDirection(NATravelDirection.TO_FACILITY);
        cfp.setIncidents(myLocationFeature);
        cfp.setFacilities(facilitiesFeature);
        cfp.setDefaultTargetFacilityCount(1);
        cfp.setReturnDirections(false);
        cfp.setDirectionsStyleName("NA Navigation");
        cfp.setReturnCFRoutes(true);
        FindClosestFacilities find = new FindClosestFacilities();
        Log.d("cf","find");
        find.execute(cfp);
    }

    private class FindClosestFacilities extends AsyncTask<ClosestFacilityParameters, Void, ClosestFacilityResult> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ClosestFacilityResult doInBackground(ClosestFacilityParameters... params) {
            // The solve result is stored in the outer result field, so it stays null if the first
            // solve throws.
            if(closestFacilityTask==null)Log.d("cff","taskNull");
            try {
                result = closestFacilityTask.solve(params[0]);
            } catch (EsriSecurityException e) {
                auth = false;
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("cff",e.toString());
            }
            return result;
        }

        @Override
        protected void onPostExecute(ClosestFacilityResult result) {
            // A null result with auth still true means no result. A null result after a security
            // exception means the user was not authenticated. Only a non-null result reaches the
            // listener.
            if (result == null && auth) {
                // update UI with notice that no results were found
                Log.d("cf","update UI with notice that no results were found");
            } else if (result == null && !auth){
                // update UI with notice that user was not authenticated
                Log.d("cf","update UI with notice that user was not authenticated");
            } else {
                on.OnGetClosestFacilityResult(result);
            }
        }
    }

    public interface OnGetRouteResultListener{
        void OnGetClosestFacilityResult(ClosestFacilityResult result);
        void OnGetRouteResult(RouteResult result);
    }

}
