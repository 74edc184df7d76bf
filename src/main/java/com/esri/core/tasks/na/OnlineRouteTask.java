/*
 * Solves routes by sending requests to the network service at the stored URL, building a new
 * RouteTaskRequest for each call from that URL and the stored credentials. The network description
 * is fetched once and cached. When it is first fetched, an attribute helper handle is built from
 * its cost attributes and defaults. solve passes that handle to LocalRouteTask so the impedance
 * and accumulate names can be adjusted before the request, then rescales the result's convenience
 * totals. finalize releases the handle.
 */
package com.esri.core.tasks.na;

import com.esri.core.internal.tasks.route.RouteTaskParameters;
import com.esri.core.internal.tasks.route.RouteTaskRequest;
import com.esri.core.io.UserCredentials;

import java.util.List;

/**
 * Represent a Route task that solves against an online network service.
 */
class OnlineRouteTask extends RouteTask {

	String _url = null;

	UserCredentials credentials = null;

	/**
	 * Handle returned by LocalRouteTask.createAttributeHelper; it stays 0 until
	 * getNetworkDescription first runs, and solve passes whatever value it holds at that moment.
	 */
	private long mAttributeHelper = 0;

	private NetworkDescription mDescription = null;

	public OnlineRouteTask(String url) {
		_url = url;
	}

	public OnlineRouteTask(String url, UserCredentials credentials) {
		_url = url;
		// A null credentials argument leaves the field null rather than failing.
		this.credentials = credentials != null ? credentials.getCopy() : null;
	}

	@Override
	public RouteParameters retrieveDefaultRouteTaskParameters()
			throws Exception {
		RouteTaskRequest desc = new RouteTaskRequest(null,
				_url, credentials);

		OnlineRouteParameters params = new OnlineRouteParameters();
		params._params = desc.retrieveDefaultParameters();

		// Fetching the description here also creates the attribute helper that solve depends on.
		if (mDescription == null) {
			mDescription = getNetworkDescription();
		}
		return params;
	}

	@Override
	public RouteResult solve(RouteParameters rp) throws Exception {
		// augmentAttributes fills these slots: index 0 becomes the impedance name, index 1 the
		// directions time attribute and the time total's name, index 2 the distance total's name;
		// the multipliers stay 1.0 unless it changes them, and are passed on as time, miles and
		// kilometers factors.
		String[] outputAttributeNames = new String[3];
		double[] outputMultipliers = new double[] { 1.0, 1.0, 1.0 };
		String[] accumAttributes = LocalRouteTask.augmentAttributes(mAttributeHelper,
				rp.getImpedanceAttributeName(),
				rp.getAccumulateAttributeNames(), outputAttributeNames,
				outputMultipliers);
		String time = outputAttributeNames[0];
		// Parameters are rewritten only when both a time name and an accumulate list come back; rp
		// must be an OnlineRouteParameters or the casts throw ClassCastException.
		if (time != null & accumAttributes != null) {
			rp.setImpedanceAttributeName(time);
			rp.setAccumulateAttributeNames(accumAttributes);
			((OnlineRouteParameters) rp)
					.setDirectionsTimeAttributeName(outputAttributeNames[1]);
		}

		RouteTaskParameters params = ((OnlineRouteParameters) rp)
				.getParams();

		RouteTaskRequest desc = new RouteTaskRequest(params,
				_url, credentials);
		RouteResult result = desc.solve();

		result.updateConvenience(outputAttributeNames[1],
				outputAttributeNames[2], outputMultipliers[0],
				outputMultipliers[1], outputMultipliers[2]);

		return result;
	}

	@Override
	public NetworkDescription getNetworkDescription() throws Exception {
		// Cached after the first call, so later calls neither contact the service nor rebuild the
		// helper.
		if (mDescription != null) {
		  return mDescription;
		}

		RouteTaskRequest desc = new RouteTaskRequest(null,
				_url, credentials);
		mDescription = desc.retrieveNetworkDescription();

		List<CostAttribute> attributes = mDescription.getCostAttributes();
		// Parallel arrays: units[i] is the enum constant name of the units of names[i].
		String[] names = new String[attributes.size()];
		String[] units = new String[attributes.size()];
		for (int i = 0; i < attributes.size(); i++) {
			names[i] = attributes.get(i).getName();
			units[i] = attributes.get(i).getUnits().name();
		}

		mAttributeHelper = LocalRouteTask.createAttributeHelper(0, names, units,
				mDescription.mDefaultImpedance,
				mDescription.mDefaultAccumulates.toArray(
										new String[mDescription.mDefaultAccumulates
								          .size()]),
       mDescription.mDefaultDirectionsTimeAttribute);

		return  mDescription;
	}

	protected void finalize() throws Throwable {
		LocalRouteTask.releaseAttributeHelper(mAttributeHelper);
		mAttributeHelper = 0;
		super.finalize();
	}
}
