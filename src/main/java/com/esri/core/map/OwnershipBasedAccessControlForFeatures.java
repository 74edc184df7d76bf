package com.esri.core.map;

import com.esri.core.internal.util.EsriJsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * An object that specifies the editing capabilities for individual features.
 */

public class OwnershipBasedAccessControlForFeatures
{

	/**
	 * Indicates whether users other than the owner are allowed to update
	 * editable features or attachments. The default value is false.
	 */
	private boolean allowOthersToUpdate = false;

	/**
	 * Indicates whether users other than the owner are allowed to delete an
	 * existing feature. The default value is false
	 */
	private boolean allowOthersToDelete = false;

	/**
	 * Indicates whether users other than the owner are allowed to query
	 * features. The default value is false
	 */
	private boolean allowOthersToQuery = false;

	public boolean isAllowOthersToUpdate()
	{
		return allowOthersToUpdate;
	}

	public boolean isAllowOthersToDelete()
	{
		return allowOthersToDelete;
	}

	public boolean isAllowOthersToQuery()
	{
		return allowOthersToQuery;
	}
	
	@Override
	public String toString() {
		// With all three flags false this reads "Others cannot update; cannot query; cannot
		// delete."
		StringBuilder sb = new StringBuilder("Others can");
		sb.append(allowOthersToUpdate ? " " : "not ");
		sb.append("update; ");
		sb.append("can").append(allowOthersToQuery ? " " : "not ");
		sb.append("query; ");
		sb.append("can").append(allowOthersToDelete ? " " : "not ");
		sb.append("delete.");
		
		return sb.toString();
	}

	// deserialization code
	public static OwnershipBasedAccessControlForFeatures fromJson(JsonParser jp)
			throws Exception
	{
		OwnershipBasedAccessControlForFeatures ownershipBasedControleFeatures = null;

		// Input not positioned at an object start gives null.
		if (!EsriJsonUtils.atStartObject(jp))
		{
			return null;
		}

		ownershipBasedControleFeatures = new OwnershipBasedAccessControlForFeatures();
		while (jp.nextToken() != JsonToken.END_OBJECT)
		{
			String name = jp.getCurrentName();
			// Step onto the value. Values of unknown keys are skipped whole, so the loop stays on
			// field-name boundaries.
			jp.nextToken();

			// Keys are matched case-sensitively, and any flag missing from the JSON keeps its
			// default of false.
			if (name.equals("allowOthersToDelete"))
			{
				ownershipBasedControleFeatures.allowOthersToDelete = jp
						.getBooleanValue();
			} else if (name.equals("allowOthersToUpdate"))
			{
				ownershipBasedControleFeatures.allowOthersToUpdate = jp
						.getBooleanValue();
			} else if (name.equals("allowOthersToQuery"))
			{
				ownershipBasedControleFeatures.allowOthersToQuery = jp
						.getBooleanValue();
			} else
				jp.skipChildren();
		}

		return ownershipBasedControleFeatures;
	}
}
