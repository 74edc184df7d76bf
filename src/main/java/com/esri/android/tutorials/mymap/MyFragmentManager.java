/*
 * Creates every fragment of the map screen once, shares a subset of them with MyMapViewManager,
 * and wires each fragment's listener. User actions then become either screen switches through the
 * ShowFragment callback or search and routing requests on MyMapViewManager. The start and end
 * point pickers serve two flows, and FragmentOnShowType decides whether a picked place goes to the
 * navigation fragment or the route fragment. Each picked place is converted into a map point. It
 * also sets MyMapViewManager's startPointInBD or endPointInBD flag, and those flags later choose
 * the routing request.
 */
package com.esri.android.tutorials.mymap;

import android.app.Fragment;
import android.content.Context;

import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.Map;

public class MyFragmentManager {
    /**
     * Values for FragmentOnShowType; they tell the shared start and end pickers which flow opened
     * them.
     */
    public static final int FRM_NAVI = 1;
    public static final int FRM_ROUTE = 2;



    /**
     * Nothing in this class assigns it. While it holds any value other than FRM_NAVI or FRM_ROUTE,
     * including its initial 0, picked places and back presses in the start and end pickers do
     * nothing.
     */
    public int FragmentOnShowType = 0;
    public HomeFragment homeFragment;

    public SearchFragment sf;
    public EmptyFragment mapEmptyFragment;
    public NavigateFragment navigateFragment;
    public Navi_p_startFragment navi_p_startFragment;
    public Navi_p_endFragment navi_p_endFragment;

    public NaviResultFragment naviResultFragment;
    public NavigateTotalResultFragment navigateTotalResultFragment;
    /**
     * Two separate instances of the same result class; both get identical tab handlers in
     * addFragmentListener.
     */
    public NaviArcserverResultFargment naviArcserverResultFargment1;
    public NaviArcserverResultFargment naviArcserverResultFargment2;

    public RouteNaviResultfragment routeNaviResultfragment;
    public RouteNaviFragment routeNaviFragment;
    public RouteInfoFragment routeInfoFragment;
    public PoiInfoFragment poiInfoFragment;
    public StoreFragment storeFragment;
    public OthersFragment othersFragment;
    /**
     * Receives ten of the fragment instances in initMyMapViewFragmentMAnager and holds the BD
     * flags that the routing choice reads.
     */
    private MyMapViewManager myMapViewManager;
    public RouteFragment routeFragment;


    public ShowFragment showFragment;
    public Context context;

    /**
     * The calls must keep this order. initFragment fills the fields that the next two calls
     * dereference, so running either of them first would throw NullPointerException. The context
     * is stored last, and none of the listeners reads it.
     */
    public MyFragmentManager(ShowFragment fm, MyMapViewManager myMapViewManager, Context context){
        this.showFragment=fm;
        this.myMapViewManager=myMapViewManager;


        initFragment();

        initMyMapViewFragmentMAnager();

        addFragmentListener();
        this.context=context;

    }

    /**
     * Builds each fragment once. The rest of the class switches between these same instances, so
     * state such as chosen points and names survives moving from screen to screen.
     */
    public void initFragment(){
        sf=new SearchFragment();
        homeFragment=new HomeFragment();
        mapEmptyFragment =new EmptyFragment();
        navigateFragment=new NavigateFragment();
        navi_p_startFragment=new Navi_p_startFragment();
        navi_p_endFragment=new Navi_p_endFragment();
        naviResultFragment=new NaviResultFragment();
        navigateTotalResultFragment=new NavigateTotalResultFragment();
        naviArcserverResultFargment1=new NaviArcserverResultFargment();
        naviArcserverResultFargment2=new NaviArcserverResultFargment();

        routeNaviFragment=new RouteNaviFragment();
        routeNaviResultfragment=new RouteNaviResultfragment();
        routeFragment=new RouteFragment();
        routeInfoFragment=new RouteInfoFragment();
        othersFragment=new OthersFragment();
        poiInfoFragment=new PoiInfoFragment();
        storeFragment=new StoreFragment();

    }


    /**
     * Passes references to the same instances, so anything MyMapViewManager writes into these
     * fragments appears in the ones this class shows.
     */
    public void initMyMapViewFragmentMAnager(){
        myMapViewManager.routeNaviResultfragment=routeNaviResultfragment;
        myMapViewManager.navigateFragment=navigateFragment;
        myMapViewManager.naviArcserverResultFargment2=naviArcserverResultFargment2;
        myMapViewManager.naviArcserverResultFargment1=naviArcserverResultFargment1;
        myMapViewManager.navigateTotalResultFragment=navigateTotalResultFragment;
        myMapViewManager.poiInfoFragment=poiInfoFragment;
        myMapViewManager.mapEmptyFragment=mapEmptyFragment;
        myMapViewManager.routeInfoFragment=routeInfoFragment;
        myMapViewManager.routeFragment=routeFragment;
        myMapViewManager.naviResultFragment=naviResultFragment;


    }

    private void addFragmentListener() {


        // On the search screen, every outcome ends by showing mapEmptyFragment.
        sf.AddSearchFragmentListener(new SearchFragment.OnSearchFragmentListener() {
            @Override
            public void onSearch(String keyWord,int type) {
                // The keyword is echoed into location2.BtnSearch before the query starts.
                location2.BtnSearch.setText(keyWord);
                StartQueryFromKeyWord(keyWord,type);
                showFragment.show(mapEmptyFragment);



            }

            @Override
            public void OnSearchBDPoi(String keyWord, int type) {
                location2.BtnSearch.setText(keyWord);
                StartQueryBDPOi(keyWord, type);
                showFragment.show(mapEmptyFragment);

            }

            @Override
            public void onBack() {
                showFragment.show(mapEmptyFragment);
            }


            @Override
            public void OnPastResult(Map<String,Object> attr) {
                showFragment.show(mapEmptyFragment);
                // coorType is parsed from the text of the stored object. A missing key throws
                // NullPointerException and non-numeric text throws NumberFormatException; neither
                // is caught here. Type 1 queries by keyword and any other value uses the ArcGIS
                // server query, both with the blue geocoding icon.
                int coorType=Integer.parseInt(attr.get("coorType").toString());

                String keyWord=(String)attr.get("name");
                location2.BtnSearch.setText(keyWord);
                if (coorType==1){
                    StartQueryFromKeyWord(keyWord,R.drawable.icon_gcoding_blue);
                }else {
                    StartQueryArcserver(keyWord,R.drawable.icon_gcoding_blue);
                }


            }

        });
        navigateFragment.AddNavigateFragmentListener(new NavigateFragment.OnNavigateFragmentListener() {

            @Override
            public void onSearch(String keyWord) {


            }

            @Override
            public void onBack() {
                showFragment.show(mapEmptyFragment);
            }

            @Override
            public void OnShowSelectStartPointFragment() {
                showFragment.show(navi_p_startFragment);
            }

            @Override
            public void OnShowSelectEndPointFragment() {
                showFragment.show(navi_p_endFragment);
            }

            @Override
            public void OnRefreshContext() {


                // Copies the TxtStart and TxtEnd names, filled in by the pickers' OnPastResult,
                // into the fragment's labels.
                navigateFragment.SetTextViewText(navigateFragment.TxtStart, navigateFragment.TxtEnd);

            }

            @Override
            public void OnStartRouteTask(int RouteType) {
                // These flags were written by addStartPointToFragment and addEndPointToFragment,
                // so they reflect the last pick made for each end.
                boolean startPointInBD=myMapViewManager.startPointInBD;
                boolean endPointInBD=myMapViewManager.endPointInBD;

                // choose the routing service by which endpoints lie inside the BD area
                if (!startPointInBD && endPointInBD) {
                    // Example: a start picked with coorType 1 and an end picked with coorType 2
                    // give startPointInBD false and endPointInBD true. The end then becomes
                    // inBDPoint, the start becomes outBDPoint, and the combined route is
                    // requested.
                    navigateFragment.inBDPoint=navigateFragment.endPoint;
                    navigateFragment.outBDPoint=navigateFragment.startPoint;
                    getTotalRouteGraphicAndInfo(RouteType);
                }else if(startPointInBD &&!endPointInBD){
                    navigateFragment.inBDPoint=navigateFragment.startPoint;
                    navigateFragment.outBDPoint=navigateFragment.endPoint;
                    getTotalRouteGraphicAndInfo(RouteType);

                }else if(!startPointInBD &&!endPointInBD){

                    getRouteGraphicAndInfo(RouteType);

                }else if(startPointInBD &&endPointInBD){

                    // When both ends are inside, RouteType is not passed on.
                    getArcserverNaviGraphicAndInfo2();

                }


            }

        });

        // FragmentOnShowType chooses which fragment receives the picked point and which fragment
        // is shown afterwards.
        navi_p_startFragment.AddOnResultListener(new Navi_p_startFragment.OnPastResultListener() {
            @Override
            public void OnPastResult(Map<String,Object> results) {
                if (FragmentOnShowType==FRM_NAVI){
                    navigateFragment.TxtStart=(String)results.get("name");
                    // Converts the result's x and y into a Point and sets startPointInBD as a side
                    // effect, before returning to the navigation screen.
                    addStartPointToFragment(navigateFragment, results);
                    showFragment.show(navigateFragment);
                }
                else if (FragmentOnShowType==FRM_ROUTE){

                    addStartPointToFragment(routeFragment,results);

                    routeFragment.startPosition=(String)results.get("name");
                    showFragment.show(routeFragment);
                }

            }

            @Override
            public void OnBack() {

                // Returns to whichever flow opened the picker.
                switch(FragmentOnShowType) {
                    case FRM_NAVI:
                        showFragment.show(navigateFragment);
                        break;
                    case FRM_ROUTE:
                        showFragment.show(routeFragment);
                    default:

                }

            }
        });

        // Mirrors the start picker, filling TxtEnd or endPosition and the end point instead.
        navi_p_endFragment.AddOnResultListener(new Navi_p_endFragment.OnPastResultListener() {
            @Override
            public void OnPastResult(Map<String,Object> results) {
                if (FragmentOnShowType==FRM_NAVI){
                    navigateFragment.TxtEnd=(String)results.get("name");
                    addEndPointToFragment(navigateFragment, results);
                    showFragment.show(navigateFragment);
                }
                else if (FragmentOnShowType==FRM_ROUTE){
                    addEndPointToFragment(routeFragment,results);
                    routeFragment.endPosition=(String)results.get("name");
                    showFragment.show(routeFragment);
                }

            }
            @Override
            public void OnBack() {

                switch(FragmentOnShowType) {
                    case FRM_NAVI:
                        showFragment.show(navigateFragment);
                        break;
                    case FRM_ROUTE:
                        showFragment.show(routeFragment);
                    default:

                }

            }
        });

        routeFragment.AddRouteFragmentListener(new RouteFragment.OnRouteFragmentListener() {
            @Override
            public void onSearch(String keyWord) {

            }

            @Override
            public void onBack() {
                showFragment.show( mapEmptyFragment);
            }

            @Override
            public void OnShowListRoute(ArrayList<Graphic> graphicsList) {

                // MyMapViewManager draws the route graphics before the map fragment is shown.
                myMapViewManager.addRouteGraphic(graphicsList);
                showFragment.show(mapEmptyFragment);
            }

            @Override
            public void OnShowStartPosisionFragment() {
                showFragment.show(navi_p_startFragment);



            }

            @Override
            public void OnShowEndPosisionFragment() {
                showFragment.show(navi_p_endFragment);
            }

            @Override
            public void OnShowRouteInfoFragment(ListRoute route, com.esri.core.map.Graphic Line_graphic) {
                try{
                    // The store key is "line_" plus the object id; for example, OBJECTID 42 gives
                    // "line_42". The status is 1 when StoreFragment.ids already holds that key and
                    // 0 otherwise. OnStore and OnCancelStore build the same key, so the formats
                    // must stay equal.
                    String UID="line_"+route.getOBJECTID();
                    int stutas;
                    if(StoreFragment.ids.contains(UID)){
                        stutas=1;
                    }else{
                        stutas=0;
                    }

                    // Style 0 goes with opening from the route list; the OnBack handler below
                    // returns to routeFragment for any style except 1.
                    routeInfoFragment.SetParams(route.getImageUrl(), route.getRoute_name(),
                            route.getStrengthIndexImageId(),route.getSceneIndexImageId(),route.getRoute_length(),
                            route.getRoute_station(),route.getGraphic(),Line_graphic, myMapViewManager.mMapView,0,stutas);

                    routeInfoFragment.FromPoint=route.getFromPoint();
                    routeInfoFragment.ToPoint=route.getToPoint();
                    routeInfoFragment.objectID=route.getOBJECTID();


                    showFragment.show(routeInfoFragment);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

        // The other tab reuses navigateFragment.RouteType rather than taking a route type from the
        // tab itself.
        naviArcserverResultFargment1.AddOnNaviTypeTabClickedListener(new NaviArcserverResultFargment.OnNaviTypeTabClickedListener() {
            @Override
            public void OnNaviArcserver() {
                getArcserverNaviGraphicAndInfo2();
            }

            @Override
            public void OnNaviGaode() {
                getRouteGraphicAndInfo2(navigateFragment.RouteType);

            }
        });

        naviArcserverResultFargment2.AddOnNaviTypeTabClickedListener(new NaviArcserverResultFargment.OnNaviTypeTabClickedListener() {
            @Override
            public void OnNaviArcserver() {
                getArcserverNaviGraphicAndInfo2();
            }

            @Override
            public void OnNaviGaode() {
                getRouteGraphicAndInfo2(navigateFragment.RouteType);

            }
        });

        routeNaviFragment.AddOnShowRouteNaviListener(new RouteNaviFragment.OnShowRouteNaviListener() {
            @Override
            public void OnStart(int type_goto, int type_comeback) {

                // The outbound and return legs can use different route types.
                getRouteGraphicAndInfo(type_goto, type_comeback);

            }

            @Override
            public void OnBack() {

                showFragment.show(mapEmptyFragment);


            }
        });

        routeInfoFragment.AddOnShowRouteNaviListener(new RouteInfoFragment.OnShowRouteNaviListener() {
            @Override
            public void OnShowRouteNavi() {


                showFragment.show(routeNaviFragment);

            }

            @Override
            public void OnBack(int style) {

                // Style 1 means the details were opened from the store list (see OnShowRouteInMap
                // below), so back returns there; any other style returns to the route list.
                switch (style){
                    case 1:
                        showFragment.show(storeFragment);
                        break;
                    default:
                        showFragment.show(routeFragment);
                        break;
                }
            }

            @Override
            public void OnStore(int OBJECTID) {
                // Saving and removing use the same "line_" key that is checked when the details
                // open.
                String UID="line_"+OBJECTID;
                ParseIDToListItem p=new ParseIDToListItem();
                p.Excute(UID);

            }

            @Override
            public void OnCancelStore(int OBJECTID) {
                String UID="line_"+OBJECTID;
                ParseIDToListItem p=new ParseIDToListItem();
                p.DeleteItem(UID);

            }



        });

        storeFragment.AddStoreFragmentListener(new StoreFragment.OnStoreFragmentListener() {
            @Override
            public void OnBack() {
                showFragment.show(mapEmptyFragment);
            }

            @Override
            public void OnShowInMap() {

            }

            @Override
            public void OnShowInNavi() {


            }

            @Override
            public void OnShowRouteInMap(ListRoute route,Graphic Line_graphic) {

                try{
                    // The details are opened from the store list, so style is 1 and status is 1:
                    // the route is already saved.
                    routeInfoFragment.SetParams(route.getImageUrl(), route.getRoute_name(),
                            route.getStrengthIndexImageId(),route.getSceneIndexImageId(),route.getRoute_length(),
                            route.getRoute_station(),route.getGraphic(),Line_graphic, myMapViewManager.mMapView,1,1);

                    routeInfoFragment.FromPoint=route.getFromPoint();
                    routeInfoFragment.ToPoint=route.getToPoint();
                    routeInfoFragment.objectID=route.getOBJECTID();
                    showFragment.show(routeInfoFragment);
                }catch(Exception e){
                    e.printStackTrace();
                }


            }

            @Override
            public void OnShowPoiInMap(String poiName, int resID) {
                StartQueryFromKeyWord(poiName,resID);
                showFragment.show(mapEmptyFragment);
            }
            @Override
            public void OnPastResult(Map<String, Object> results) {
                showFragment.show(mapEmptyFragment);
                // Follows the same coorType rule as the search screen's OnPastResult, except that
                // the search button text is left unchanged.
                int coorType=Integer.parseInt(results.get("coorType").toString());

                String keyWord=(String)results.get("name");
                if (coorType==1){
                    StartQueryFromKeyWord(keyWord,R.drawable.icon_gcoding_blue);
                }else {
                    StartQueryArcserver(keyWord,R.drawable.icon_gcoding_blue);
                }

            }

        });

    }

    /**
     * For coorType 1, the coordinates go through HelpClass.Gaode2TianX and Gaode2TianY and the
     * start is marked as outside the BD area. For coorType 2, the coordinates are used as given
     * and the start is marked as inside. Any other type leaves the flag unchanged and yields a
     * point at 0,0. x and y must be stored as Double, or the cast throws ClassCastException.
     */
    private void addStartPointToFragment(StartEndPointAddable fragment, Map<String, Object> results){
        int coorType=Integer.parseInt(results.get("coorType").toString());
        double x=0;
        double y=0;
        double _x=(Double)results.get("x");
        double _y=(Double)results.get("y");
        if (coorType==1){
             x= HelpClass.Gaode2TianX(_x,_y);
             y= HelpClass.Gaode2TianY(_x,_y);
            myMapViewManager.startPointInBD=false;

        }else if (coorType==2){
             x=_x;
             y=_y;
            myMapViewManager.startPointInBD=true;
        }

        Point startPoint=new Point(x,y);
        fragment.setStartPoint(startPoint);


    }

    /**
     * Same conversion as addStartPointToFragment, but it writes endPointInBD instead.
     */
    private void addEndPointToFragment(StartEndPointAddable fragment, Map<String, Object> results){

        int coorType=Integer.parseInt(results.get("coorType").toString());
        double x=0;
        double y=0;
        double _x=(Double)results.get("x");
        double _y=(Double)results.get("y");
        if (coorType==1){
            x= HelpClass.Gaode2TianX(_x,_y);
            y= HelpClass.Gaode2TianY(_x,_y);
            myMapViewManager.endPointInBD=false;
        }else if (coorType==2){
            x=_x;
            y=_y;
            myMapViewManager.endPointInBD=true;

        }

        Point endPoint=new Point(x,y);
        fragment.setEndPoint(endPoint);

    }

    /**
     * The one list is handed to the search screen and to both pickers.
     */
    public void setHistoryList(ArrayList<ListResult>  historyList){
        sf.SetHistoryResultList(historyList);
        navi_p_startFragment.SetHistoryResultList(historyList);
        navi_p_endFragment.SetHistoryResultList(historyList);
    }


    /**
     * This and the following route and query methods forward their arguments unchanged to the
     * same-named methods of MyMapViewManager.
     */
    public void getRouteGraphicAndInfo(int RouteType) {
        myMapViewManager.getRouteGraphicAndInfo(RouteType);
    }

    public void getRouteGraphicAndInfo(int RouteTypeGoto,int RouteTypeComeBack) {
        myMapViewManager.getRouteGraphicAndInfo(RouteTypeGoto, RouteTypeComeBack);
    }



    public void getRouteGraphicAndInfo2( final int RouteType_2) {

        myMapViewManager.getRouteGraphicAndInfo2(RouteType_2);


    }


    public void getArcserverNaviGraphicAndInfo2(){

        myMapViewManager.getArcserverNaviGraphicAndInfo2();

    }


    public void getTotalRouteGraphicAndInfo(final int RouteType) {

        myMapViewManager.getTotalRouteGraphicAndInfo(RouteType);

    }



    private void StartQueryFromKeyWord(String keyWord, int type) {
       myMapViewManager.StartQueryFromKeyWord(keyWord, type);

    }

    private void StartQueryBDPOi(String keyWord, int type) {
        myMapViewManager.StartQueryBDPOi(keyWord, type);

    }

    private void StartQueryArcserver(String keyWord, int type) {
        myMapViewManager.StartQueryArcserver(keyWord, type);

    }


    /**
     * Callback supplied by the constructor's caller; every screen change in this class goes
     * through show.
     */
    public interface ShowFragment{
        public void show(Fragment fg);
    }





}
