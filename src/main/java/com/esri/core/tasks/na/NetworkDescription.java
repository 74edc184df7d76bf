package com.esri.core.tasks.na;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;

/**
 * What a network analysis layer offers: the network's cost attributes and the layer's default
 * impedance, accumulated attributes and directions time attribute.
 */
public class NetworkDescription {
	private final List<CostAttribute> costAttributes = new ArrayList<CostAttribute>();

	String mDefaultImpedance;

	List<String> mDefaultAccumulates = new ArrayList<String>();

	String mDefaultDirectionsTimeAttribute;

	NetworkDescription() {
	}

	public List<CostAttribute> getCostAttributes() {
		return costAttributes;
	}

	/**
	 * Reads a network analysis layer's description: "impedance", "accumulateAttributeNames",
	 * "directionsTimeAttribute" and the cost attributes ("usageType":"esriNAUTCost") among
	 * "networkDataset"."networkAttributes".
	 */
	public static NetworkDescription fromJson(JsonNode layer) {
		NetworkDescription description = new NetworkDescription();
		// path gives a missing node for an absent key, and getTextValue then gives null, so an
		// absent default stays null.
		description.mDefaultImpedance = layer.path("impedance").getTextValue();
		description.mDefaultDirectionsTimeAttribute = layer.path("directionsTimeAttribute").getTextValue();
		// An absent array yields no items and leaves the list empty. A non-text item is added as
		// null.
		for (JsonNode name : layer.path("accumulateAttributeNames")) {
			description.mDefaultAccumulates.add(name.getTextValue());
		}
		for (JsonNode attribute : layer.path("networkDataset").path("networkAttributes")) {
			// Only attributes with usageType esriNAUTCost are kept, and other usage types are
			// skipped.
			if ("esriNAUTCost".equals(attribute.path("usageType").getTextValue())) {
				description.costAttributes.add(new CostAttribute(attribute.path("name").getTextValue(),
						CostAttribute.Units.fromString(attribute.path("units").getTextValue())));
			}
		}
		return description;
	}
}
