package com.esri.core.tasks.geocode;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A class for holding the server locator service information.
 */
public class LocatorServiceInfo {

	private String serviceDescription;

	private List<LocatorFieldInfo> addressFields = new ArrayList<LocatorFieldInfo>();

	private List<LocatorFieldInfo> candidateFields = new ArrayList<LocatorFieldInfo>();

	private List<LocatorFieldInfo> intersectionCandidateFields = new ArrayList<LocatorFieldInfo>();

	private LocatorFieldInfo singleLineAddressField = null;

	private Map<String, String> locatorProperties = new HashMap<String, String>();

	private SpatialReference spatialReference;

	/**
	 * Gets the geocoding service description info.
	 * 
	 * @return the serviceDescription
	 */
	public String getServiceDescription() {
		return serviceDescription;
	}

	/**
	 * Gets information about the input address fields used to geocode an
	 * address.
	 * 
	 * @return the addressFields
	 */
	public List<LocatorFieldInfo> getAddressFields() {
		return addressFields;
	}

	/**
	 * Gets information for the single line address field for the geocoding
	 * service. This will return <code>null</code> if it was not present in the
	 * service information.
	 * 
	 * @return the singleLineAddressField
	 */
	public LocatorFieldInfo getSingleLineAddressField() {
		return singleLineAddressField;
	}

	/**
	 * Gets the candidate fields of the service.
	 * 
	 * @return the candidateFields
	 */
	public List<LocatorFieldInfo> getCandidateFields() {
		return candidateFields;
	}

	/**
	 * Gets the intersection candidate fields of the service.
	 * 
	 * @return the intersectionCandidateFields
	 */
	public List<LocatorFieldInfo> getIntersectionCandidateFields() {
		return intersectionCandidateFields;
	}

	/**
	 * Gets the spatial reference of the service.
	 *
	 * @return the spatialReference
	 */
	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	/**
	 * Gets the map of additional service info properties.
	 * @return the locatorProperties
	 */
	public Map<String, String> getLocatorProperties() {
		return locatorProperties;
	}

	/**
	 * Reads the locator service description; the parser must be at its opening brace. Fields not
	 * listed here are skipped whole.
	 */
	public static LocatorServiceInfo fromJson(JsonParser parser) throws Exception {
		if (!EsriJsonUtils.atStartObject(parser))
			throw new EsriServiceException("This response cannot be parsed.");

		LocatorServiceInfo result = new LocatorServiceInfo();

		while (parser.nextToken() != JsonToken.END_OBJECT) {

			String fieldName = parser.getCurrentName();

			parser.nextToken();

			if ("addressFields".equals(fieldName)) {
				// Each array element is read from its START_OBJECT token, which nextToken leaves
				// current before fromJson runs.
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					result.addressFields.add(LocatorFieldInfo
							.fromJson(parser));
				}
			} else if ("singleLineAddressField".equals(fieldName)) {
				// This stays null when the field is absent from the response.
				result.singleLineAddressField = LocatorFieldInfo
						.fromJson(parser);
			} else if ("candidateFields".equals(fieldName)) {
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					result.candidateFields
					.add(LocatorFieldInfo.fromJson(parser));
				}

			} else if ("intersectionCandidateFields".equals(fieldName)) {
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					result.intersectionCandidateFields
					.add(LocatorFieldInfo.fromJson(parser));
				}
			} else if ("serviceDescription".equals(fieldName)) {
				result.serviceDescription = parser.getText();
			} else if ("spatialReference".equals(fieldName)) {
				result.spatialReference = SpatialReference.fromJson(parser);
			} else if ("locatorProperties".equals(fieldName)) {
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					fieldName = parser.getCurrentName();

					parser.nextToken();

					result.locatorProperties.put(fieldName, parser.getText());
				}
			} else
				parser.skipChildren();
		}

		return result;
	}

	/**
	 * singleLineAddressField is left out of this text.
	 */
	@Override
	public String toString() {
		return "GeocodeServiceInfo [addressFields=" + addressFields
				+ ", candidateFields=" + candidateFields
				+ ", intersectionCandidateFields="
				+ intersectionCandidateFields + ", locatorProperties="
				+ locatorProperties + ", serviceDescription="
				+ serviceDescription + ", spatialReference=" + spatialReference
				+ "]";
	}

	void setServiceDescription(String serviceDescription) {
		this.serviceDescription = serviceDescription;
	}

	/**
	 * These setters store the given list itself, replacing the empty default; passing null makes
	 * the getter return null.
	 */
	void setAddressFields(List<LocatorFieldInfo> addressFields) {
		this.addressFields = addressFields;
	}

	void setSingleLineAddressField(LocatorFieldInfo singleLineAddressField) {
		this.singleLineAddressField = singleLineAddressField;
	}

	void setCandidateFields(List<LocatorFieldInfo> candidateFields) {
		this.candidateFields = candidateFields;
	}

	void setIntersectionCandidateFields(
			List<LocatorFieldInfo> intersectionCandidateFields) {
		this.intersectionCandidateFields = intersectionCandidateFields;
	}

	void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
	}

}
