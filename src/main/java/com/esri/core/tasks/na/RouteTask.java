package com.esri.core.tasks.na;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Base for route solving. Instances come from the two factories, one backed by a service URL and
 * one by a local database and network.
 */
public abstract class RouteTask {
	
	RouteTask()
	{
		
	}
	
	/**
	 * Does nothing here.
	 */
	public void dispose()
	{
		
	}
	
	public static RouteTask createOnlineRouteTask(String url, UserCredentials cred) throws Exception {
		return new OnlineRouteTask(url,cred);
	}
	
	public static RouteTask createLocalRouteTask(String database, String network) throws Exception {
		return new LocalRouteTask(database,network);
	}
	
	/**
	* Asynchronously solve the route analysis using parameters specified in the RouteParameters object.
	*
	* @param parameters Analysis parameters.
	*
	* @param callback callback Response/Error notification callback.
	*
	* @return Resulting RouteResult object reference encapsulated in a Future.
	*/
	public Future<RouteResult> solve(final RouteParameters parameters,
					final CallbackListener<RouteResult> callback) {
		
		// Local tasks are submitted to ThreadPools.serialPool and all others to
		// ThreadPools.computePool.
		ExecutorService pool = (this instanceof LocalRouteTask)? ThreadPools.serialPool: ThreadPools.computePool; 
		Future<RouteResult> result= pool.submit(new Callable<RouteResult>() {
			
			@Override
			public RouteResult call()  {
				RouteResult r = null;
				try {
					r = solve(parameters);
					// If the worker thread was interrupted during the solve, the callback is
					// skipped, but the Future still yields the result.
					if (!Thread.currentThread().isInterrupted()) {
						if (callback != null)
							callback.onCallback(r);
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onError(e);
					} else {
						throw new RuntimeException(e);
					}
				}
				
				return r;
				
			}
		});
		return result;
	}
	
	/**
	* Synchronously solve the route analysis using parameters specified in the RouteParameters object.
	*
	* @param parameters Analysis parameters.
	*
	* @return  Resulting RouteResult object.
	*/
  	abstract public RouteResult solve(RouteParameters parameters) throws Exception;

  	abstract public RouteParameters retrieveDefaultRouteTaskParameters() throws Exception ;

	abstract public NetworkDescription getNetworkDescription() throws Exception;

	/**
	 * Solve the route analysis for the specified list of stops. Performs
	 * synchronous route analysis for the specified list of stops.
	 * 
	 * @param stops
	 *            a list of stops.
	 * @param inOutSR
	 *            the spatial reference of the route result. This control the
	 *            output geometry.
	 * @return a Route.
	 * @throws Exception
	 *             if failed to solve route.
	 */
	Route solve(List<Graphic> stops, SpatialReference inOutSR) throws Exception {
		// Starts from fresh default parameters on every call, and only the fields set below are
		// changed.
		RouteParameters rp = retrieveDefaultRouteTaskParameters();
		NAFeaturesAsFeature ntf = new NAFeaturesAsFeature(stops);

		// With a null inOutSR, both the stops and the output keep the spatial references they
		// already had.
		if (inOutSR != null) {
			// Set on the stops
			ntf.setSpatialReference(inOutSR);

			// Set on the output as well.
			rp.setOutSpatialReference(inOutSR);
		}

		rp.setStops(ntf);
		// Only routes and directions are requested; stops and barriers are not returned.
		rp.setReturnStops(false);
		rp.setReturnPointBarriers(false);
		rp.setReturnPolygonBarriers(false);
		rp.setReturnPolylineBarriers(false);
		rp.setReturnRoutes(true);
		rp.setReturnDirections(true);
		RouteResult res = solve(rp);
		List<Route> resultRoutes = res.getRoutes();
		// Only the first route is returned, and null when the solve produced none.
		if (resultRoutes.size() > 0) {
			return resultRoutes.get(0);
		}

		return null;
	}
	
	/**
	 * Asynchronously solve the route analysis for the specified stops. Performs route analysis
	 * using the list of stops specified.
	 * 
	 * @param stops
	 *            a list of stops.
	 * @param inOutSR
	 *            the spatial reference of the route result. This control the
	 *            output geometry.
	 * @param callback
	 *            Response/Error notification callback.
	 * @return a Route encapsulated in a Future.
	 */
	Future<Route> solve(final List<Graphic> stops, final SpatialReference inOutSR,
			final CallbackListener<Route> callback) {
		// Uses the same pool choice and callback rules as the RouteParameters overload.
		ExecutorService pool = (this instanceof LocalRouteTask)? ThreadPools.serialPool: ThreadPools.computePool; 
		Future<Route> result = pool.submit(new Callable<Route>() {

			@Override
			public Route call() {
				Route r = null;

				try {
					r =  solve(stops, inOutSR);
					if (!Thread.currentThread().isInterrupted()) {
						if (callback != null)
							callback.onCallback(r);
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onError(e);
					} else {
						throw new RuntimeException(e);
					}
				}
				return r;
			}
		});

		return result;
	}

	/**
	 * Solve the route analysis for the specified start and end points. Performs
	 * synchronous route analysis using an origin point and a destination point.
	 * 
	 * @param start
	 *            the starting point.
	 * @param end
	 *            the ending point.
	 * @param inOutSR
	 *            the spatial reference of the route result.
	 * @return the route result between the two points.
	 * @throws Exception
	 *             if failed to solve route.
	 */
	Route solve(Point start, Point end, SpatialReference inOutSR)
			throws Exception {
		List<Graphic> stopPoints = new ArrayList<Graphic>();
		// List order sets the stop sequence: start first, then end.
		stopPoints.add(new StopGraphic(start));
		stopPoints.add(new StopGraphic(end));

		return solve(stopPoints, inOutSR);
	}
	
	/**
	 * Asynchronously solve the route analysis for the specified start and end points. Performs
	 * route analysis using an origin point and a destination point.
	 * 
	 * @param start
	 *            the starting point.
	 * @param end
	 *            the ending point.
	 * @param inOutSR
	 *            the spatial reference of the route result.
	 * @param callback
	 *            Response/Error notification callback.
	 * @return the route result between the two points encapsulated in a Future.
	 */
	Future<Route> solve(Point start, Point end,
			SpatialReference inOutSR, CallbackListener<Route> callback) {

		List<Graphic> stopPoints = new ArrayList<Graphic>();
		stopPoints.add(new StopGraphic(start));
		stopPoints.add(new StopGraphic(end));

		return solve(stopPoints, inOutSR,callback);
	}

	/**
	 * Solve the route analysis for the specified start and end points. Performs
	 * synchronous route analysis using an origin point and a destination point.
	 * 
	 * @param startLat
	 *            the latitude of the starting point.
	 * @param startLong
	 *            the longitude of the starting point.
	 * @param endLat
	 *            the latitude of the ending point.
	 * @param endLong
	 *            the longitude of the ending point.
	 * @return the route result between two points. The output spatial reference
	 *         is WGS84.
	 * @throws Exception
	 *             if failed to solve route.
	 */
	Route solve(double startLat, double startLong, double endLat, double endLong)
			throws Exception {
		// Point takes x before y, so longitude comes first. For example, lat 34 and long -117 give
		// Point(-117, 34).
		return solve(new Point(startLong, startLat), new Point(endLong, endLat),
				SpatialReference.create(SpatialReference.WKID_WGS84));
	}
	
	/**
	 * Asynchronously solve the route analysis for the specified start and end
	 * points. Performs route analysis using an origin point and a destination point.
	 * 
	 * @param startLat
	 *            the latitude of the starting point.
	 * @param startLong
	 *            the longitude of the starting point.
	 * @param endLat
	 *            the latitude of the ending point.
	 * @param endLong
	 *            the longitude of the ending point.
	 * @param callback
	 *            Response/Error notification callback.
	 * @return the route result between two points encapsulated in a Future. The
	 *         output spatial reference is WGS84.
	 */
	Future<Route> solve(double startLat, double startLong, double endLat,
			double endLong, final CallbackListener<Route> callback) {
		return solve(new Point(startLong, startLat), new Point(endLong, endLat),
				SpatialReference.create(SpatialReference.WKID_WGS84),callback);
	}

}
