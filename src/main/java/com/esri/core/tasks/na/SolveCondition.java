/*
 * Holds one network-analysis solve failure, a SolveCode plus an optional array of integer details,
 * and turns it into readable messages. A caller builds it from a raw integer code (mapped through
 * SolveCode.fromInteger) or from an enum value, may attach details with setDetails, and then calls
 * getMessagesForCondition with the RouteParameters that were solved. Depending on the code, each
 * detail is an index into the stops, the barriers, the restriction or accumulate attribute names,
 * or the attribute parameter values, and it picks the entry that is named in the message.
 */
package com.esri.core.tasks.na;

import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.List;

class SolveCondition {

	/**
	 * Indices into the list that the code refers to; null until setDetails is called, and the
	 * reference is stored and returned as is, not copied.
	 */
	private int[] mDetails = null;
	/**
	 * Null when constructed with null; getMessagesForCondition then returns null instead of an
	 * array.
	 */
	private SolveCode mCode = null;

	/**
	 * Used for every code that has no case of its own in the switch.
	 */
	private static final String default_message = "Network Analyst Error";
	/**
	 * Fallback name for a stop with no "Name" attribute, filled with its index, so stop 2 becomes
	 * "Stop at index 2".
	 */
	private static final String unnamed_stop = "Stop at index %d";
	/**
	 * Templates with %s take a name or value and templates with %d take the raw detail index; the
	 * two kinds must not be swapped, or String.format throws on the mismatched argument.
	 */
	private static final String insufficient_number_of_stops = "Insufficient number of stops";
	private static final String stop_unlocated = "%s was not located";
	private static final String stop_located_on_non_traversable_element = "%s is located on a non traversable element";
	private static final String stop_located_on_soft_restricted_element = "%s is located on a soft restricted element";
	private static final String point_barrier_unlocated = "Point barrier at index %d was not located";
	private static final String point_barrier_invalid_added_cost_attribute_name = "Point barrier at index %d has an invalid added cost attribute name";
	private static final String line_barrier_invalid_scaled_cost_attribute_name = "Line barrier at index %d has an invalid scaled cost attribute name";
	private static final String line_barrier_does_not_cover_any_network_elements = "Line barrier at index %d does not cover any network elements";
	private static final String polygon_barrier_invalid_scaled_cost_attribute_name = "Polygon barrier at index %d has an invalid scaled cost attribute name";
	private static final String polygon_barrier_does_not_cover_any_network_elements = "Polygon barrier at index %d does not cover any network elements";
	private static final String invalid_impedance_attribute = "%s is an invalid impedance attribute";
	private static final String invalid_restrictions_attribute = "%s is an invalid restriction attribute";
	private static final String invalid_accumulate_attrubte = "%s is an invalid accumulate attribute";
	private static final String invalid_directions_time_attribute = "%s is an invalid directions time attribute";
	private static final String invalid_directions_distance_attribute = "%s is an invalid directions distance attribute";
	private static final String invalid_attribute_parameters_attribute_name = "%s is an invalid attribute parameter value attribute name";
	private static final String invalid_attribute_parameters_parameter_value = "%s is an invalid attribute parameter value parameter value";
	private static final String invalid_attribute_parameters_value_type = "%s is an invalid attribute parameter value type";
	private static final String invalid_attribute_parameters_restrictions_usage_value = "%s is an invalid attribute parameter restrictions usage value";
	private static final String neutral_attribute_parameters_restrictions_usage_value = "%s is a neutral attribute parameter restrictions usage value";
	private static final String traversed_soft_restricted_elements = "Elements with soft restriction: %s were traversed";
	private static final String network_has_no_hierarchy_attribute = "Network has no hierarchy attribute";

	private static final String no_path_found_between_stops = "No path was found between the stops";
	private static final String undefined_input_spatial_reference = "Undefined input spatial reference";
	private static final String undefined_output_spatial_reference = "Undefined output spatial reference";
	private static final String invalid_directions_style = "Invalid directions style";
	private static final String invalid_directions_language = "Invalid directions language";
	private static final String directions_and_time_attribute_mismatch = "Directions and time attribute mismatch";
	private static final String invalid_directions_road_class_attribute = "Invalid directions road class attribute";

	private static final String route_local_start_time_before_unix_epoch = "Route local start time is before the Unix epoch";
	private static final String route_utc_start_time_at_stop_before_unix_epoch = "%s has a UTC start time before the Unix epoch";
	private static final String stop_local_time_window_start_before_unix_epoch = "%s has a local start time before the Unix epoch";
	private static final String stop_utc_time_window_start_before_unix_epoch = "%s has a time window start before the Unix epoch";
	private static final String stop_time_window_is_inverted = "%s has an inverted time window";

	/**
	 * The mapping from the integer to an enum value is done entirely by SolveCode.fromInteger.
	 */
	SolveCondition(int code) {
		mCode = SolveCode.fromInteger(code);
	}

	SolveCondition(SolveCode code) {
		mCode = code;
	}

	/**
	 * Must be called before getMessagesForCondition for the stop, barrier and time-window codes,
	 * because those cases loop over mDetails without a null check.
	 */
	void setDetails(int[] details) {
		mDetails = details;
	}

	public int[] getDetails() {
		return mDetails;
	}

	public SolveCode getCode() {
		return mCode;
	}

	// Fills the stop's name (or "Stop at index n") into the format; an index
	// outside the stops leaves the format unchanged.
	private String getStopRelatedMessage(
			String format,
			int index,
			RouteParameters routeParams) {
		String result = format;
		// Requires the stops to be NAFeaturesAsFeature; any other NAFeatures type makes this cast
		// throw ClassCastException.
		List<Graphic> stops = ((NAFeaturesAsFeature) routeParams.getStops())
				.getFeatures();
		// With three stops, detail 1 named "Depot" gives "Depot was not located", while detail 5
		// returns the template with %s still in it.
		if (index >= 0 && index < stops.size()) {
			Graphic g = stops.get(index);
			// The attribute value is cast to String, so a non-string "Name" attribute throws
			// ClassCastException.
			String name = (String) g.getAttributeValue("Name");
			if (name == null) {
				name = String.format(unnamed_stop, index);
			}
			result = String.format(format, name);
		}
		return result;
	}

	/**
	 * Builds one message per detail for list-based codes and a single message otherwise; an empty
	 * details array, or a null names array in the guarded cases, yields an empty array rather than
	 * null.
	 */
	public String[] getMessagesForCondition(RouteParameters routeParams) {
		String[] result = null;
		if (mCode != null) {
			List<String> messages = new ArrayList<String>();
			switch (mCode) {
			case INSUFFICIENT_NUMBER_OF_STOPS:
				messages.add(insufficient_number_of_stops);
				break;
			// Stop cases go through getStopRelatedMessage so that out-of-range indices do not
			// throw.
			case STOP_UNLOCATED: {
				for (int detail : mDetails) {
					messages.add(getStopRelatedMessage(stop_unlocated, detail,
							routeParams));
				}
				break;
			}
			case STOP_LOCATED_ON_NON_TRAVERSABLE_ELEMENT: {
				for (int detail : mDetails) {
					messages.add(getStopRelatedMessage(
							stop_located_on_non_traversable_element, detail,
							routeParams));
				}
				break;
			}
			case STOP_LOCATED_ON_SOFT_RESTRICTED_ELEMENT: {
				for (int detail : mDetails) {
					messages.add(getStopRelatedMessage(
							stop_located_on_soft_restricted_element, detail,
							routeParams));
				}
				break;
			}
			// Barrier messages show only the index, because the barrier features are not looked up
			// here.
			case POINT_BARRIER_UNLOCATED: {
				for (int detail : mDetails) {
					messages.add(String.format(point_barrier_unlocated, detail));
				}
				break;
			}
			case POINT_BARRIER_INVALID_ADDED_COST_ATTRIBUTE_NAME:
				for (int detail : mDetails) {
					messages.add(String.format(
							point_barrier_invalid_added_cost_attribute_name,
							detail));
				}
				break;
			case LINE_BARRIER_INVALID_SCALED_COST_ATTRIBUTE_NAME:
				for (int detail : mDetails) {
					messages.add(String
							.format(line_barrier_invalid_scaled_cost_attribute_name,
									detail));
				}
				break;
			case LINE_BARRIER_DOES_NOT_COVER_ANY_NETWORK_ELEMENTS:
				for (int detail : mDetails) {
					messages.add(String
							.format(line_barrier_does_not_cover_any_network_elements,
									detail));
				}
				break;
			case POLYGON_BARRIER_INVALID_SCALED_COST_ATTRIBUTE_NAME:
				for (int detail : mDetails) {
					messages.add(String
							.format(polygon_barrier_invalid_scaled_cost_attribute_name,
									detail));
				}
				break;
			case POLYGON_BARRIER_DOES_NOT_COVER_ANY_NETWORK_ELEMENTS:
				for (int detail : mDetails) {
					messages.add(String
							.format(polygon_barrier_does_not_cover_any_network_elements,
									detail));
				}
				break;
			// Has no details; the name comes straight from the route parameters.
			case INVALID_IMPEDANCE_ATTRIBUTE:
				messages.add(String.format(invalid_impedance_attribute,
						routeParams.getImpedanceAttributeName()));
				break;
			case INVALID_RESTRICTION_ATTRIBUTE:
				String[] restrictionAttributeNames = routeParams
						.getRestrictionAttributeNames();
				// Null names or null details give no message, but an index beyond the names array
				// throws ArrayIndexOutOfBoundsException because there is no range check here.
				if (restrictionAttributeNames != null && mDetails != null) {
					for (int detail : mDetails) {
						messages.add(String.format(invalid_restrictions_attribute,
								restrictionAttributeNames[detail]));
					}
				}
				break;
			// Same guard and same unchecked indexing as the restriction case, over the accumulate
			// attribute names.
			case INVALID_ACCUMULATE_ATTRIBUTE:
				String[] accumulateNames = routeParams
						.getAccumulateAttributeNames();
				if (accumulateNames != null && mDetails != null) {
					for (int detail : mDetails) {
						messages.add(String.format(invalid_accumulate_attrubte,
								accumulateNames[detail]));
					}
				}
				break;

			// Fills the template with the impedance attribute name, the same value the
			// INVALID_IMPEDANCE_ATTRIBUTE case uses.
			case INVALID_DIRECTIONS_TIME_ATTRIBUTE:
				messages.add(String.format(invalid_directions_time_attribute,
						routeParams.getImpedanceAttributeName()));
				break;
			// Uses the enum constant name of the directions length unit; a null unit throws
			// NullPointerException on name().
			case INVALID_DIRECTIONS_DISTANCE_ATTRIBUTE:
				messages.add(String.format(invalid_directions_distance_attribute,
						routeParams.getDirectionsLengthUnit().name()));
				break;
			// The next five cases share the attribute parameter array and differ only in the field
			// they print: the attribute name, the parameter name, or the value.
			case INVALID_ATTRIBUTE_PARAMETERS_ATTRIBUTE_NAME:
				AttributeParameterValue[] attributeParameterValues = routeParams
						.getAttributeParameterValues();
				if (attributeParameterValues != null && mDetails != null) {
					for (int detail : mDetails) {
						messages.add(
								String.format(
										invalid_attribute_parameters_attribute_name,
										attributeParameterValues[detail]
												.getAttributeName()));
					}
				}
				break;
			case INVALID_ATRRIBUTE_PARAMETERS_PARAMETER_NAME:
				attributeParameterValues = routeParams
						.getAttributeParameterValues();
				if (attributeParameterValues != null && mDetails != null) {
					for (int detail : mDetails) {
						messages.add(
								String.format(
										invalid_attribute_parameters_parameter_value,
										attributeParameterValues[detail]
												.getParameterName()));
					}
				}
				break;
			// getValue() is passed to %s, so the value's toString() appears in the message and a
			// null value shows as "null".
			case INVALID_ATTRIBUTE_PARAMETERS_VALUE_TYPE:
				attributeParameterValues = routeParams
						.getAttributeParameterValues();
				if (attributeParameterValues != null && mDetails != null) {
					for (int detail : mDetails) {
						messages.add(String.format(
								invalid_attribute_parameters_value_type,
								attributeParameterValues[detail].getValue()));
					}
				}
				break;
			case INVALID_ATTRIBUTE_PARAMETERS_RESTRICTION_USAGE_VALUE:
				attributeParameterValues = routeParams
						.getAttributeParameterValues();
				if (attributeParameterValues != null && mDetails != null) {
					for (int detail : mDetails) {
						messages.add(
								String.format(
										invalid_attribute_parameters_restrictions_usage_value,
										attributeParameterValues[detail]
												.getValue()));
					}
				}
				break;
			case NEUTRAL_ATTRIBUTE_PARAMETERS_RESTRICTION_USAGE_VALUE:
				attributeParameterValues = routeParams
						.getAttributeParameterValues();
				if (attributeParameterValues != null && mDetails != null) {
					for (int detail : mDetails) {
						messages.add(
								String.format(
										neutral_attribute_parameters_restrictions_usage_value,
										attributeParameterValues[detail]
												.getValue()));
					}
				}
				break;
			// Details index the restriction attribute names, as in INVALID_RESTRICTION_ATTRIBUTE,
			// not the stops.
			case TRAVERSED_SOFT_RESTRICTED_ELEMENTS:
				restrictionAttributeNames = routeParams
						.getRestrictionAttributeNames();
				if (restrictionAttributeNames != null && mDetails != null) {
					for (int detail : mDetails) {
						messages.add(String.format(
								traversed_soft_restricted_elements,
								restrictionAttributeNames[detail]));
					}
				}
				break;
			// Codes from here to ROUTE_LOCAL_START_TIME_BEFORE_UNIX_EPOCH produce exactly one
			// fixed message and ignore any details.
			case NETWORK_HAS_NO_HIERARCHY_ATTRIBUTES:
				messages.add(network_has_no_hierarchy_attribute);
				break;
			case NO_PATH_FOUND_BETWEEN_STOPS:
				messages.add(no_path_found_between_stops);
				break;
			case UNDEFINED_INPUT_SPATIAL_REFERENCE:
				messages.add(undefined_input_spatial_reference);
				break;
			case UNDEFINED_OUTPUT_SPATIAL_REFERENCE:
				messages.add(undefined_output_spatial_reference);
				break;
			case INVALID_DIRECTIONS_STYLE:
				messages.add(invalid_directions_style);
				break;
			case INVALID_DIRECTIONS_LANGUAGE:
				messages.add(invalid_directions_language);
				break;
			case DIRECTIONS_TIME_AND_IMPEDANCE_ATTRIBUTE_MISMATCH:
				messages.add(directions_and_time_attribute_mismatch);
				break;
			case INVALID_DIRECTIONS_ROAD_CLASS_ATTRIBUTE:
				messages.add(invalid_directions_road_class_attribute);
				break;
			case ROUTE_LOCAL_START_TIME_BEFORE_UNIX_EPOCH:
				messages.add(route_local_start_time_before_unix_epoch);
				break;
			// The time-window cases name stops, so they share the stop lookup and its range guard.
			case ROUTE_UTC_START_TIME_AT_STOP_BEFORE_UNIX_EPOCH:
				for (int detail : mDetails) {
					messages.add(getStopRelatedMessage(
							route_utc_start_time_at_stop_before_unix_epoch,
							detail, routeParams));
				}
				break;
			case STOP_LOCAL_TIME_WINDOW_STARTS_BEFORE_UNIX_EPOCH:
				for (int detail : mDetails) {
					messages.add(getStopRelatedMessage(
							stop_local_time_window_start_before_unix_epoch,
							detail, routeParams));
				}
				break;
			case STOP_UTC_TIME_WINDOW_STARTS_BEFORE_UNIX_EPOCH:
				for (int detail : mDetails) {
					messages.add(getStopRelatedMessage(
							stop_utc_time_window_start_before_unix_epoch,
							detail, routeParams));
				}
				break;
			case STOP_TIME_WINDOW_IS_INVERTED:
				for (int detail : mDetails) {
					messages.add(getStopRelatedMessage(
							stop_time_window_is_inverted, detail, routeParams));
				}
				break;
			// An unmapped code still yields a one-element array, so callers get at least one
			// message for any non-null code.
			default:
				messages.add(default_message);
				break;
			}
			// Copies the list into an array of exactly the right size; messages appear in the same
			// order as mDetails.
			result = messages.toArray(new String[messages.size()]);
		}
		return result;
	}

}
