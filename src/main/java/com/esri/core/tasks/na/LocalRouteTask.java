package com.esri.core.tasks.na;

import com.esri.core.internal.util.EsriJsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.codehaus.jackson.JsonParser;

/**
 * Solves routes on a network in a local database, through the native runtime. Its static
 * attribute helpers, which online solves use too, run in Java: they pick the time and length
 * attributes a route reports its minutes and kilometres in, and the factors to those units.
 */
public class LocalRouteTask extends RouteTask {

	/**
	 * Kilometres in one international mile. It turns a kilometre factor into a mile factor.
	 */
	private static final double KILOMETERS_PER_MILE = 1.609344;

	/**
	 * Native code refers to a helper only by its long handle, and this map resolves it. A
	 * concurrent map, because create and release take no common lock.
	 */
	private static final Map<Long, AttributeHelper> helpers = new ConcurrentHashMap<Long, AttributeHelper>();

	/**
	 * incrementAndGet starts handles at 1, so 0 is never a helper handle.
	 */
	private static final AtomicLong lastHelper = new AtomicLong();

	private long mHandle;

	LocalRouteTask(String database, String network) {
		mHandle = nativeCreate(database, network);
	}

	@Override
	public RouteResult solve(RouteParameters parameters) throws Exception {
		// Parameters of any other class, such as OnlineRouteParameters, make this cast throw
		// ClassCastException.
		long ptr = nativeSolve(mHandle, ((LocalRouteParameters) parameters).getNativeHandle());
		// A zero result pointer counts as a failed solve.
		if (ptr == 0) {
			throw new Exception("The route could not be solved");
		}
		return new RouteResult(ptr, parameters);
	}

	@Override
	public RouteParameters retrieveDefaultRouteTaskParameters() throws Exception {
		return new LocalRouteParameters(nativeCreateDefaultParameters(mHandle));
	}

	/**
	 * The native runtime describes the network in the same JSON form an online layer does.
	 */
	@Override
	public NetworkDescription getNetworkDescription() throws Exception {
		JsonParser jp = EsriJsonUtils.createParser(nativeGetNetworkDescription(mHandle));
		// The parser is closed even when reading or parsing the tree throws.
		try {
			return NetworkDescription.fromJson(EsriJsonUtils.readTree(jp));
		} finally {
			jp.close();
		}
	}

	@Override
	public void dispose() {
		nativeDispose(mHandle);
		// After dispose, later calls pass 0 to the native methods rather than the released handle.
		mHandle = 0;
	}

	private native long nativeCreate(String database, String network);

	private native long nativeCreateDefaultParameters(long handle);

	private native String nativeGetNetworkDescription(long handle);

	private native long nativeSolve(long handle, long parameters);

	private native void nativeDispose(long handle);

	/**
	 * Keeps the network's cost attributes (names[i] in units[i], CostAttribute.Units names) and the
	 * layer's defaults under a new handle; the first argument (the kind of network) is not used.
	 */
	static long createAttributeHelper(int type, String[] names, String[] units, String defaultImpedance,
			String[] defaultAccumulates, String defaultDirectionsTimeAttribute) {
		AttributeHelper helper = new AttributeHelper(defaultImpedance, defaultAccumulates, defaultDirectionsTimeAttribute);
		// units must be at least as long as names. A unit name that is not a CostAttribute.Units
		// constant makes valueOf throw, and then no handle is made. For a duplicate name, the last
		// unit wins.
		for (int i = 0; i < names.length; i++) {
			helper.units.put(names[i], CostAttribute.Units.valueOf(units[i]));
		}
		// The handle is published only after the helper is fully filled.
		long handle = lastHelper.incrementAndGet();
		helpers.put(handle, helper);
		return handle;
	}

	static void releaseAttributeHelper(long helper) {
		// An unknown or already released handle is ignored. augmentAttributes then returns null
		// for it.
		helpers.remove(helper);
	}

	/**
	 * Picks the attributes a solve reports in: outNames gets the impedance (the given one, else the
	 * default), the time attribute and the length attribute; outMultipliers the factors from their
	 * units to minutes, miles and kilometres. Returns the accumulated attributes with the time and
	 * length ones added, or null for an unknown helper (outNames then stays unset).
	 */
	static String[] augmentAttributes(long helper, String impedance, String[] accumulate, String[] outNames,
			double[] outMultipliers) {
		AttributeHelper attributes = helpers.get(helper);
		// outNames needs at least 3 slots and outMultipliers at least 3.
		return attributes == null ? null : attributes.augment(impedance, accumulate, outNames, outMultipliers);
	}

	static String[] augmentAttributes(NetworkDescription description, String impedance, String[] accumulate,
			String[] outNames, double[] outMultipliers) {
		AttributeHelper attributes = new AttributeHelper(description.mDefaultImpedance,
				description.mDefaultAccumulates.toArray(new String[0]), description.mDefaultDirectionsTimeAttribute);
		for (CostAttribute attribute : description.getCostAttributes()) {
			attributes.units.put(attribute.getName(), attribute.getUnits());
		}
		return attributes.augment(impedance, accumulate, outNames, outMultipliers);
	}

	private static class AttributeHelper {
		final Map<String, CostAttribute.Units> units = new HashMap<String, CostAttribute.Units>();
		final String defaultImpedance;
		final String[] defaultAccumulates;
		final String defaultTimeAttribute;

		AttributeHelper(String defaultImpedance, String[] defaultAccumulates, String defaultTimeAttribute) {
			this.defaultImpedance = defaultImpedance;
			// A null default list becomes empty so that the addAll below cannot throw.
			this.defaultAccumulates = defaultAccumulates == null ? new String[0] : defaultAccumulates;
			this.defaultTimeAttribute = defaultTimeAttribute;
		}

		String[] augment(String impedance, String[] accumulate, String[] outNames, double[] outMultipliers) {
			String solveImpedance = impedance != null ? impedance : defaultImpedance;
			// Order sets priority, and the first match wins. The impedance comes first, then the
			// default time attribute, the requested accumulates, the default ones, and last every
			// known attribute in HashMap order. Duplicates do no harm.
			List<String> candidates = new ArrayList<String>();
			candidates.add(solveImpedance);
			candidates.add(defaultTimeAttribute);
			if (accumulate != null) {
				candidates.addAll(Arrays.asList(accumulate));
			}
			candidates.addAll(Arrays.asList(defaultAccumulates));
			candidates.addAll(units.keySet());
			String time = null;
			String length = null;
			for (String name : candidates) {
				// Null names and names with no known unit are skipped.
				CostAttribute.Units unit = name == null ? null : units.get(name);
				// One name fills at most one slot per pass. A minutes impedance becomes the time
				// attribute, and the first kilometre-unit candidate becomes the length attribute.
				if (unit != null && time == null && unit.minutes > 0) {
					time = name;
				} else if (unit != null && length == null && unit.kilometers > 0) {
					length = name;
				}
			}
			outNames[0] = solveImpedance;
			outNames[1] = time;
			outNames[2] = length;
			// Multipliers are written only when an attribute was found. Otherwise the caller's
			// values stay.
			if (time != null) {
				outMultipliers[0] = units.get(time).minutes;
			}
			if (length != null) {
				// Example: a unit with kilometers 0.001 gives 0.001 / 1.609344 ≈ 0.000621 per mile
				// and 0.001 per kilometre.
				outMultipliers[1] = units.get(length).kilometers / KILOMETERS_PER_MILE;
				outMultipliers[2] = units.get(length).kilometers;
			}
			// Only the requested accumulates are returned, in order and with their duplicates, not
			// the defaults. Time and length are appended unless they are the impedance or already
			// present.
			List<String> accumulated = new ArrayList<String>();
			if (accumulate != null) {
				accumulated.addAll(Arrays.asList(accumulate));
			}
			for (String name : new String[] { time, length }) {
				if (name != null && !name.equals(solveImpedance) && !accumulated.contains(name)) {
					accumulated.add(name);
				}
			}
			return accumulated.toArray(new String[accumulated.size()]);
		}
	}
}
