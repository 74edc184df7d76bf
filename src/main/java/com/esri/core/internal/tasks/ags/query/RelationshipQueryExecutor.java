/*
 * Fetches the related records answer and reads it with a streaming parser in queryGroups, building
 * one FeatureSet per source object id in the order the groups arrive. execute narrows those long
 * keys to Integer, while RelationshipQueryOperation calls queryGroups directly to keep the long
 * ids.
 */
package com.esri.core.internal.tasks.ags.query;

import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Sends a layer's "/queryRelatedRecords" request; the answer maps each source object id to the
 * feature set of its related records.
 */
public class RelationshipQueryExecutor extends ServiceTask<Map<Integer, FeatureSet>> {
	private static final long serialVersionUID = 1L;

	public RelationshipQueryExecutor(RelatedQueryParams params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	@Override
	public Map<Integer, FeatureSet> execute() throws Exception {
		Map<Integer, FeatureSet> result = new LinkedHashMap<Integer, FeatureSet>();
		for (Map.Entry<Long, FeatureSet> group : queryGroups().entrySet()) {
			// The key is narrowed with intValue; the LinkedHashMap keeps the groups' order.
			result.put(Integer.valueOf(group.getKey().intValue()), group.getValue());
		}
		return result;
	}

	/**
	 * Reads {"fields":[..],"spatialReference":{..},"relatedRecordGroups":[{"objectId":n,
	 * "relatedRecords":[features]}]}; the fields and spatial reference go to every group.
	 */
	Map<Long, FeatureSet> queryGroups() throws Exception {
		JsonParser jp = RestRequestHandler.fetchJsonAuth(serviceURL + "/queryRelatedRecords",
				actionInput.generateRequestParams(), getServiceCredentials());
		Map<Long, FeatureSet> groups = new LinkedHashMap<Long, FeatureSet>();
		List<Field> fields = null;
		SpatialReference sr = null;
		try {
			// An answer that is not a JSON object yields an empty map; the finally block still
			// closes the parser.
			if (!EsriJsonUtils.atStartObject(jp)) {
				return groups;
			}
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String name = jp.getCurrentName();
				// Steps from the member name to its value, so each branch below starts on the
				// value's first token.
				jp.nextToken();
				if ("fields".equals(name) && jp.getCurrentToken() == JsonToken.START_ARRAY) {
					fields = new ArrayList<Field>();
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						fields.add(Field.fromJson(jp));
					}
				} else if ("spatialReference".equals(name)) {
					sr = SpatialReference.fromJson(jp);
				} else if ("relatedRecordGroups".equals(name) && jp.getCurrentToken() == JsonToken.START_ARRAY) {
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						// A group without objectId is stored under -1, and a repeated id replaces
						// the earlier group.
						long objectId = -1;
						List<Graphic> records = new ArrayList<Graphic>();
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							String key = jp.getCurrentName();
							jp.nextToken();
							if ("objectId".equals(key)) {
								objectId = jp.getLongValue();
							} else if ("relatedRecords".equals(key) && jp.getCurrentToken() == JsonToken.START_ARRAY) {
								while (jp.nextToken() != JsonToken.END_ARRAY) {
									records.add(EsriJsonUtils.readGraphic(jp));
								}
							} else {
								// Unknown members are skipped whole, so nested objects or arrays
								// do not throw off the loop.
								jp.skipChildren();
							}
						}
						FeatureSet set = new FeatureSet();
						set.setGraphics(records.toArray(new Graphic[records.size()]));
						groups.put(objectId, set);
					}
				} else {
					jp.skipChildren();
				}
			}
		} finally {
			jp.close();
		}
		// Fields and spatial reference are applied only after the whole answer is read, since they
		// may follow the groups in the JSON. Every group shares the same list and spatial
		// reference, and both stay null if absent.
		for (FeatureSet set : groups.values()) {
			set.setSpatialReference(sr);
			set.setFields(fields);
		}
		return groups;
	}
}
