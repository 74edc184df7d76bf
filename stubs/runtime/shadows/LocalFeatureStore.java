package shadows;

import com.esri.android.tutorials.mymap.server.Where;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.table.TableException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Stand-in for the native engine's local feature store behind Geodatabase and its feature tables:
 * per geodatabase handle, each table's schema (the service layer's JSON it was created from) and
 * its rows in memory (object id, global id, attributes, geometry as shape bytes, attachments),
 * with the local adds, updates and deletes until the service acknowledges them. Files on disk
 * (.geodatabase, shapefile, GeoPackage) are not read.
 */
final class LocalFeatureStore {
	private static final ObjectMapper JSON = new ObjectMapper();

	private LocalFeatureStore() {
	}

	static final class Attachment {
		long id, size;
		String name, contentType;
		byte[] data;
		boolean added, updated;
	}

	static final class Row {
		long id;
		final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		byte[] shape;
		boolean added, updated;
		/** The row's attachments by id; null until their infos are fetched or one is added. */
		Map<Long, Attachment> attachments;
	}

	/** One table of a geodatabase: its schema and rows. Every access holds its lock. */
	static final class Table {
		final String schema;
		final int wkid;
		final String objectIdField, globalIdField, geometryType;
		final boolean hasAttachments;
		/** Field name to service field type. */
		final Map<String, String> fields = new LinkedHashMap<String, String>();
		final TreeMap<Long, Row> rows = new TreeMap<Long, Row>();
		final List<Row> deleted = new ArrayList<Row>();
		/** Deleted attachments, each with the id of its row. */
		final Map<Attachment, Long> deletedAttachments = new LinkedHashMap<Attachment, Long>();
		/** The id of the last row added here; new rows count down from -2, below every service id. */
		private long lastLocalId = -1, lastAttachmentId;

		Table(String schema, int wkid) throws IOException {
			this.schema = schema;
			JsonNode layer = JSON.readTree(schema);
			String oid = layer.path("objectIdField").getTextValue(), gid = layer.path("globalIdField").getTextValue();
			for (JsonNode field : layer.path("fields")) {
				String name = field.path("name").getTextValue(), type = field.path("type").getTextValue();
				fields.put(name, type);
				if (oid == null && "esriFieldTypeOID".equals(type))
					oid = name;
				if (gid == null && "esriFieldTypeGlobalID".equals(type))
					gid = name;
			}
			objectIdField = oid;
			globalIdField = gid;
			geometryType = layer.path("geometryType").getTextValue();
			hasAttachments = layer.path("hasAttachments").getBooleanValue();
			JsonNode sr = layer.path("extent").path("spatialReference");
			this.wkid = wkid > 0 ? wkid : sr.path("latestWkid").getIntValue() > 0 ? sr.path("latestWkid").getIntValue()
					: sr.path("wkid").getIntValue();
		}

		/** Loads the features of a service query answer; rows with local edits are kept. */
		synchronized void importFeatures(String path, boolean deleteExisting) throws IOException {
			if (deleteExisting)
				deleteAll(false);
			for (JsonNode feature : JSON.readTree(new File(path)).path("features")) {
				Row row = new Row();
				for (Iterator<Map.Entry<String, JsonNode>> it = feature.path("attributes").getFields(); it.hasNext();) {
					Map.Entry<String, JsonNode> a = it.next();
					row.attributes.put(a.getKey(), value(fields.get(a.getKey()), a.getValue()));
				}
				row.id = ((Number) row.attributes.get(objectIdField)).longValue();
				row.attributes.put(objectIdField, row.id);
				row.shape = shape(feature.get("geometry"));
				Row old = rows.get(row.id);
				if (old != null && (old.added || old.updated) || isDeleted(row.id))
					continue;
				if (old != null)
					row.attachments = old.attachments;
				rows.put(row.id, row);
			}
		}

		private boolean isDeleted(long id) {
			for (Row row : deleted)
				if (row.id == id)
					return true;
			return false;
		}

		synchronized void deleteAll(boolean removeLocalEdits) {
			rows.values().removeIf(row -> removeLocalEdits || !(row.added || row.updated));
			if (removeLocalEdits)
				deleted.clear();
		}

		/** Adds the features of a {"features": [...]} document as new rows; gives their ids. */
		synchronized long[] add(String json) throws IOException {
			JsonNode features = JSON.readTree(json).path("features");
			long[] ids = new long[features.size()];
			for (int i = 0; i < ids.length; i++) {
				Row row = new Row();
				row.id = --lastLocalId;
				row.attributes.putAll(typedMap(features.get(i)));
				row.attributes.put(objectIdField, row.id);
				if (globalIdField != null && row.attributes.get(globalIdField) == null)
					row.attributes.put(globalIdField, "{" + UUID.randomUUID().toString().toUpperCase() + "}");
				row.shape = shape(features.get(i).get("geometry"));
				row.added = true;
				row.attachments = new TreeMap<Long, Attachment>();
				rows.put(row.id, row);
				ids[i] = row.id;
			}
			return ids;
		}

		synchronized void updateAttributes(long id, String json) throws IOException, TableException {
			Row row = existing(id);
			Map<String, Object> attributes = typedMap(JSON.readTree(json).path("features").path(0));
			attributes.remove(objectIdField);
			row.attributes.putAll(attributes);
			row.updated = !row.added;
		}

		synchronized void updateGeometry(long id, byte[] shape) throws TableException {
			Row row = existing(id);
			row.shape = shape;
			row.updated = !row.added;
		}

		private Row existing(long id) throws TableException {
			Row row = rows.get(id);
			if (row == null)
				throw new TableException("Object ID " + id + " does not match a feature in the table.");
			return row;
		}

		synchronized void delete(long[] ids) {
			for (long id : ids) {
				Row row = rows.remove(id);
				if (row != null && !row.added)
					deleted.add(row);
			}
		}

		synchronized long count(String edit) {
			if (edit.equals("deleted"))
				return deleted.size();
			return rows.values().stream().filter(r -> edit.equals("added") ? r.added : r.updated).count();
		}

		/** The added, updated or deleted rows as a {"features": [...]} document. */
		synchronized String edits(String edit) {
			List<Row> list = new ArrayList<Row>(edit.equals("deleted") ? deleted : rows.values());
			if (!edit.equals("deleted"))
				list.removeIf(r -> edit.equals("added") ? !r.added : !r.updated);
			StringBuilder json = new StringBuilder("{\"features\":[");
			for (Row row : list) {
				json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"attributes\":")
						.append(EsriJsonUtils.writeTypedMap(row.attributes));
				if (row.shape != null)
					json.append(",\"geometry\":").append(GeometryEngine.geometryToJson(null,
							GeometryEngine.geometryFromEsriShape(row.shape, Geometry.Type.UNKNOWN)));
				json.append('}');
			}
			return json.append("]}").toString();
		}

		/** Applies the service's answer to an upload: local ids of the edits it took and its ids. */
		synchronized void acknowledge(long[] localIds, long[] serverIds) {
			for (int i = 0; i < localIds.length; i++) {
				long local = localIds[i];
				Row row = rows.get(local);
				if (row == null) {
					deleted.removeIf(r -> r.id == local);
				} else if (row.added) {
					rows.remove(local);
					row.id = serverIds[i];
					row.attributes.put(objectIdField, row.id);
					row.added = false;
					rows.put(row.id, row);
				} else {
					row.updated = false;
				}
			}
		}

		synchronized long[] existingIds(long[] ids) {
			return java.util.Arrays.stream(ids).filter(rows::containsKey).toArray();
		}

		synchronized String attributes(long id, String[] names) {
			Row row = rows.get(id);
			if (row == null)
				return null;
			Map<String, Object> out = new LinkedHashMap<String, Object>(row.attributes);
			if (names != null)
				out.keySet().retainAll(java.util.Arrays.asList(names));
			return EsriJsonUtils.writeTypedMap(out);
		}

		synchronized byte[] geometry(long id) {
			Row row = rows.get(id);
			return row == null || row.shape == null ? null : row.shape.clone();
		}

		synchronized double[] extent() {
			Envelope all = new Envelope(), one = new Envelope();
			for (Row row : rows.values())
				if (row.shape != null) {
					GeometryEngine.geometryFromEsriShape(row.shape, Geometry.Type.UNKNOWN).queryEnvelope(one);
					all.merge(one);
				}
			return all.isEmpty() ? null
					: new double[] { all.getXMin(), all.getYMin(), all.getXMax(), all.getYMax() };
		}

		/**
		 * The ids of the rows a query selects: its where clause over the attributes, its object ids
		 * and the rows whose extent meets the extent of its geometry.
		 */
		synchronized long[] query(String queryJson) throws IOException {
			// The query's spatialRel is never read, and each row is matched by comparing its
			// envelope with the envelope of the query geometry. A row can therefore be returned
			// when only its bounding box meets the query shape, unlike the ArcGIS Runtime, which
			// applies the requested spatial relationship to the actual geometries.
			JsonNode query = JSON.readTree(queryJson);
			String where = query.path("where").getTextValue(), objectIds = query.path("objectIds").getTextValue();
			Envelope extent = null;
			if (query.has("geometry")) {
				MapGeometry g = GeometryEngine.jsonToGeometry(EsriJsonUtils.createParser(query.get("geometry").toString()));
				Geometry geometry = g.getGeometry();
				int inWkid = query.path("inSR").path("wkid").getIntValue();
				if (inWkid > 0 && wkid > 0 && inWkid != wkid)
					geometry = GeometryEngine.project(geometry, SpatialReference.create(inWkid),
							SpatialReference.create(wkid));
				extent = new Envelope();
				geometry.queryEnvelope(extent);
			}
			List<String> ids = objectIds == null ? null : java.util.Arrays.asList(objectIds.split(","));
			List<Long> out = new ArrayList<Long>();
			for (Row row : rows.values()) {
				if (ids != null && !ids.contains(String.valueOf(row.id)))
					continue;
				if (extent != null) {
					Envelope own = new Envelope();
					if (row.shape != null)
						GeometryEngine.geometryFromEsriShape(row.shape, Geometry.Type.UNKNOWN).queryEnvelope(own);
					if (!own.intersect(extent))
						continue;
				}
				if (Where.matches(where, row.attributes, fields.keySet()))
					out.add(row.id);
			}
			return out.stream().mapToLong(Long::longValue).toArray();
		}

		/** Keeps the attachment infos of a service answer for a row. */
		synchronized void importAttachmentInfos(long id, String path) throws IOException {
			Row row = rows.get(id);
			if (row == null)
				return;
			if (row.attachments == null)
				row.attachments = new TreeMap<Long, Attachment>();
			for (JsonNode info : JSON.readTree(new File(path)).path("attachmentInfos")) {
				Attachment a = row.attachments.get(info.path("id").getLongValue());
				if (a == null) {
					a = new Attachment();
					a.id = info.path("id").getLongValue();
					row.attachments.put(a.id, a);
				}
				a.name = info.path("name").getTextValue();
				a.contentType = info.path("contentType").getTextValue();
				a.size = info.path("size").getLongValue();
				lastAttachmentId = Math.max(lastAttachmentId, a.id);
			}
		}

		/** The attachment infos of a row as a JSON array, or null when they were never fetched. */
		synchronized String attachmentInfos(long id) {
			Row row = rows.get(id);
			if (row == null || row.attachments == null)
				return null;
			ArrayNode infos = JSON.createArrayNode();
			for (Attachment a : row.attachments.values()) {
				ObjectNode info = infos.addObject();
				info.put("id", a.id);
				info.put("contentType", a.contentType);
				info.put("size", a.data == null ? a.size : a.data.length);
				info.put("name", a.name);
			}
			return infos.toString();
		}

		synchronized boolean hasNoAttachments(long id) {
			Row row = rows.get(id);
			return row != null && row.attachments != null && row.attachments.isEmpty();
		}

		private Attachment attachment(long id, long attachmentId) {
			Row row = rows.get(id);
			return row == null || row.attachments == null ? null : row.attachments.get(attachmentId);
		}

		synchronized byte[] attachmentData(long id, long attachmentId) {
			Attachment a = attachment(id, attachmentId);
			return a == null || a.data == null ? null : a.data.clone();
		}

		synchronized void importAttachment(long id, long attachmentId, String path) throws IOException {
			Attachment a = attachment(id, attachmentId);
			if (a != null)
				a.data = Files.readAllBytes(new File(path).toPath());
		}

		synchronized long addAttachment(long id, String path, String contentType, String name) throws IOException {
			Row row = rows.get(id);
			if (row == null)
				throw new IllegalArgumentException("Object ID " + id + " does not match a feature in the table.");
			if (row.attachments == null)
				row.attachments = new TreeMap<Long, Attachment>();
			Attachment a = new Attachment();
			a.id = ++lastAttachmentId;
			a.data = Files.readAllBytes(new File(path).toPath());
			a.contentType = contentType;
			a.name = name;
			a.added = true;
			row.attachments.put(a.id, a);
			return a.id;
		}

		synchronized void updateAttachment(long id, long attachmentId, String path, String contentType, String name)
				throws IOException {
			Attachment a = attachment(id, attachmentId);
			if (a == null)
				throw new IllegalArgumentException("Attachment " + attachmentId + " does not exist.");
			if (path != null)
				a.data = Files.readAllBytes(new File(path).toPath());
			a.contentType = contentType != null ? contentType : a.contentType;
			a.name = name != null ? name : a.name;
			a.updated = !a.added;
		}

		synchronized void deleteAttachment(long id, long attachmentId) {
			Attachment a = attachment(id, attachmentId);
			if (a == null)
				return;
			rows.get(id).attachments.remove(attachmentId);
			if (!a.added)
				deletedAttachments.put(a, id);
		}

		/** The added, updated or deleted attachments, as {"attachmentattributes": [{"attachment": map}]}. */
		synchronized String attachmentEdits(String edit) {
			Map<Attachment, Long> list = new LinkedHashMap<Attachment, Long>();
			if (edit.equals("deleted"))
				list.putAll(deletedAttachments);
			else
				for (Row row : rows.values())
					if (row.attachments != null)
						for (Attachment a : row.attachments.values())
							if (edit.equals("added") ? a.added : a.updated)
								list.put(a, row.id);
			StringBuilder json = new StringBuilder("{\"attachmentattributes\":[");
			for (Map.Entry<Attachment, Long> e : list.entrySet()) {
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				map.put("ATTACHMENTID", e.getKey().id);
				map.put("REL_OBJECTID", e.getValue());
				map.put("CONTENT_TYPE", e.getKey().contentType);
				map.put("ATT_NAME", e.getKey().name);
				if (globalIdField != null)
					map.put("REL_GLOBALID", rows.containsKey(e.getValue())
							? rows.get(e.getValue()).attributes.get(globalIdField) : null);
				json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"attachment\":")
						.append(EsriJsonUtils.writeTypedMap(map)).append('}');
			}
			return json.append("]}").toString();
		}

		/** Applies the service's answer to an attachment upload. */
		synchronized void acknowledgeAttachments(long[] localIds, long[] serverIds) {
			for (int i = 0; i < localIds.length; i++) {
				long local = localIds[i];
				deletedAttachments.keySet().removeIf(a -> a.id == local);
				for (Row row : rows.values()) {
					Attachment a = row.attachments == null ? null : row.attachments.get(local);
					if (a != null && (a.added || a.updated)) {
						row.attachments.remove(local);
						a.id = serverIds[i];
						a.added = a.updated = false;
						row.attachments.put(a.id, a);
						lastAttachmentId = Math.max(lastAttachmentId, a.id);
					}
				}
			}
		}

		private static Map<String, Object> typedMap(JsonNode feature) {
			Map<String, Object> map = EsriJsonUtils.readTypedMap(feature.path("attributes").toString());
			return map == null ? new LinkedHashMap<String, Object>() : map;
		}
	}

	/** A service attribute value as the Java type its field type stands for. */
	private static Object value(String type, JsonNode v) {
		if (v == null || v.isNull())
			return null;
		switch (type == null ? "" : type) {
		case "esriFieldTypeOID":
			return v.getLongValue();
		case "esriFieldTypeInteger":
			return v.getIntValue();
		case "esriFieldTypeSmallInteger":
			return (short) v.getIntValue();
		case "esriFieldTypeDouble":
			return v.getDoubleValue();
		case "esriFieldTypeSingle":
			return (float) v.getDoubleValue();
		case "esriFieldTypeDate":
			Calendar date = Calendar.getInstance();
			date.setTimeInMillis(v.getLongValue());
			return date;
		default:
			return v.isNumber() ? v.getNumberValue() : v.asText();
		}
	}

	/** The shape bytes of a JSON geometry, or null. */
	private static byte[] shape(JsonNode geometry) throws IOException {
		if (geometry == null || geometry.isNull())
			return null;
		MapGeometry g = GeometryEngine.jsonToGeometry(EsriJsonUtils.createParser(geometry.toString()));
		return g == null || g.getGeometry() == null ? null : GeometryEngine.geometryToEsriShape(g.getGeometry());
	}

	/** The tables of a geodatabase by layer id. */
	static Map<Integer, Table> tables(long geodatabase) {
		return NativeObjects.part(geodatabase, "tables", java.util.concurrent.ConcurrentSkipListMap::new);
	}

	static Table table(long geodatabase, int layerId) {
		return tables(geodatabase).get(layerId);
	}

	/** Adds the table a service layer's JSON describes, under its id. */
	static void addTable(long geodatabase, String layerJson, int wkid) {
		try {
			tables(geodatabase).put(JSON.readTree(layerJson).path("id").getIntValue(), new Table(layerJson, wkid));
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
