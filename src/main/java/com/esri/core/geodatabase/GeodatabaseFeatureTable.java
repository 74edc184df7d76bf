/*
 * Exposes one layer of a native geodatabase as a feature table, sending every read, edit,
 * attachment, query and change-tracking call to native methods keyed by the geodatabase handle and
 * this layer's index. The constructor fetches the layer's schema JSON once and parses it into
 * service info, edit-field info and relationships, and most metadata getters answer from those.
 * Edits serialize features to JSON through featuresToJson and featureToJson, while geometry
 * updates travel separately as Esri shape bytes. Queries and asynchronous attachment calls run on
 * the shared IO thread pool, return a Future and report to an optional callback. Query results
 * hold only object ids, and FeatureIterator loads each feature through loadFeature as it is
 * iterated.
 */
package com.esri.core.geodatabase;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.internal.tasks.query.AggregateResults;
import com.esri.core.internal.util.DateUtils;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.internal.util.LocalGDBUtil;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.DrawingInfo;
import com.esri.core.map.EditFieldsInfo;
import com.esri.core.map.EditInfo;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.OwnershipBasedAccessControlForFeatures;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.Symbol;
import com.esri.core.table.FeatureTable;
import com.esri.core.table.TableException;
import com.esri.core.tasks.query.QueryParameters;
import com.esri.core.tasks.query.RelatedQueryParameters;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;

public class GeodatabaseFeatureTable extends FeatureTable {
	
	/**
	 * Message of the TableException that testAllowGeometryUpdates throws when the schema forbids
	 * geometry edits.
	 */
	private static final String	GEOMETRY_UPDATE_MESSAGE	= "Table does not allow geometry updates.";

	/**
	 * Position of this layer inside the geodatabase; -1 marks an unbound table, and native-backed
	 * methods test for it before calling down.
	 */
	int									layerIndex			= -1;
	/**
	 * Owning geodatabase; getHandle reads its handle on each call, and a handle of 0 makes the
	 * guarded methods return their empty value.
	 */
	Geodatabase							geodatabase			= null;

	/**
	 * Parsed layer schema; it stays null after the no-argument constructor, which is why the
	 * metadata getters test it for null.
	 */
	LayerServiceInfo					layerServiceInfo;
	/**
	 * Edit-tracking field names taken from the schema and read by getEditInfo.
	 */
	EditFieldsInfo						editFieldsInfo;
	/**
	 * Relationships parsed from the same schema string; getRelationship searches them by id when
	 * answering related queries.
	 */
	List<Relationship>					relationships;
	
	/**
	 * Leaves layerIndex at -1 and all schema-derived fields null.
	 */
	GeodatabaseFeatureTable() {
		super();
	}

	/**
	 * Binds the table to one layer, then derives service info, edit-field info and relationships
	 * from the layer's schema JSON.
	 */
	GeodatabaseFeatureTable(int layerIndex, Geodatabase geodatabase) {
		super();
		this.layerIndex = layerIndex;
		this.geodatabase = geodatabase;
		
		// The schema must be read before anything else, because all three schema-derived fields
		// come from this one string.
		String schema = nativeGetSchema(getHandle(), this.layerIndex);
		
		// Create the layer service info 
		JsonFactory factory = new JsonFactory();
		try { 
			JsonParser parser = factory.createJsonParser(schema);
			// LayerServiceInfo.fromJson consumes this parser, so it is closed once the service
			// info is built.
			this.layerServiceInfo = LayerServiceInfo.fromJson(parser);
			parser.close();
			
			// Edit-field info is copied out here so getEditInfo does not have to go back through
			// the service info.
			this.editFieldsInfo = layerServiceInfo.getEditFieldsInfo();
			
			// A fresh parser over the same string is needed because the first one has already been
			// consumed; Relationship.listFromJson must read from the start of the document.
			parser = factory.createJsonParser(schema);
			this.relationships = Relationship.listFromJson(parser, geodatabase);
			parser.close();
		} catch (Exception e) { 
			// Any parse failure is wrapped unchecked, so a bad schema makes construction fail
			// rather than leaving the table half built.
			throw new RuntimeException(e);
		}
	}

	@Override
	public long addFeature(Feature feature) throws TableException {
		// A null feature or an unbound table yields -1 instead of an exception.
		if (feature == null || getHandle() == 0 || layerIndex == -1) {
			return -1;
		} else {
			String json;
			try {
				// The feature is sent with its geometry inside a features wrapper, for example {
				// "features": [{"attributes":{...},"geometry":{...}}]}.
				json = featuresToJson(new Feature[] {feature}, true, true);
			} catch (Exception e) {
				throw new RuntimeException(e);				
			}
			long[] results = nativeAddFeature(getHandle(), this.layerIndex, json);
			// The native insert returns the new ids; only the first is used here, and -1 is
			// returned when nothing came back.
			return results == null ? -1 : results[0];
		}
	}

	@Override
	public long[] addFeatures(List<Feature> features) throws TableException {
		// An unbound table returns null rather than an empty array.
		if (getHandle() == 0 || layerIndex == -1) {
			return null;
		} else {
			String json;
			try {
				// The whole list becomes a single JSON document, so the native side receives every
				// feature in one call; featuresToJson drops null entries before sending.
				json = featuresToJson(features.toArray(new Feature[] {}), true, true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			long[] results = nativeAddFeature(getHandle(), this.layerIndex, json);
			return results == null ? null : results;
		}
	}

	@Override
	public void deleteFeature(long globalFeatureId) throws TableException {
		if (getHandle() == 0 || layerIndex == -1) {
			return;
		} else {
			// The single id is wrapped in an array so the batch delete can be reused.
			nativeDeleteRows(getHandle(), this.layerIndex, new long[] { globalFeatureId });
		}
	}

	@Override
	public void deleteFeatures(long[] globalFeatureId) throws TableException {
		if (getHandle() == 0 || layerIndex == -1) {
			return;
		} else {
			nativeDeleteRows(getHandle(), this.layerIndex, globalFeatureId);
		}
	}


	/**
	 * Wraps the attributes in a feature with no geometry, so only attributes are written.
	 */
	public void updateFeature(long oid, Map<String, Object> attributes) throws TableException {
		updateFeature(oid, new GeodatabaseFeature(attributes, null, this));
	}
	
	/**
	 * Wraps the geometry in a feature with null attributes and routes it through the feature-based
	 * update.
	 */
	public void updateFeature(long oid, Geometry geometry) throws TableException {
		updateFeature(oid, new GeodatabaseFeature(null, geometry, this));
	}
	/**
	 * Wraps both parts in one GeodatabaseFeature bound to this table and hands it to the
	 * feature-based update.
	 */
	public void updateFeature(long oid, Map<String, Object> attributes, Geometry geometry) throws TableException {
		updateFeature(oid, new GeodatabaseFeature(attributes, geometry, this));
	}
	
	@Override
	public void updateFeature(long oid, Feature feature) throws TableException {
		if (getHandle() == 0 || layerIndex == -1) {
			return;
		} else {
			// Geometry and attributes are written by separate native calls, geometry first, so a
			// table that forbids geometry updates throws TableException before any attribute
			// changes.
			if (feature.getGeometry() != null) {
				testAllowGeometryUpdates();
				// Geometry reaches the native layer as Esri shape bytes, not as JSON.
				byte[] shape = GeometryEngine.geometryToEsriShape(feature.getGeometry());
				nativeUpdateGeometry(getHandle(), this.layerIndex,  oid, shape);
			}
			String json;
			try {
				// With useSR false the geometry is left out of the JSON because it was written
				// above; the features wrapper is still included.
				json = featuresToJson(new Feature[] {feature}, false, true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// Attributes are written on every update, including one that carries only geometry.
			nativeUpdateAttributes(getHandle(), this.layerIndex, oid, json);
		}
	}

	@Override
	public void updateFeatures(long[] oids, List<Feature> features) throws TableException {
		if (getHandle() == 0 || layerIndex == -1) {
			return;
		} else {
			// Ids and features are paired by position, and the loop runs over oids.length, so the
			// list needs at least that many entries. Each pair is written on its own, so an
			// exception part way through leaves the earlier pairs already changed.
			for (int x=0; x != oids.length; x++) {
				long oid = oids[x];
				Geometry geometry = features.get(x).getGeometry();
				if (geometry != null) {
					testAllowGeometryUpdates();
					byte[] shape = GeometryEngine.geometryToEsriShape(geometry);
					nativeUpdateGeometry(getHandle(), this.layerIndex, oid, shape);
				}
				String json;
				try {
					json = featuresToJson(new Feature[] {features.get(x)}, false, true);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				nativeUpdateAttributes(getHandle(), this.layerIndex, oid, json);
			}
		}
	}

	@Override
	public Feature getFeature(long oid) throws TableException {
		// Loads the feature in the table's own spatial reference, with every field.
		return  getFeature(oid, null);
	}

	/**
	 * A non-null spatial reference makes loadFeature project the geometry into it.
	 */
	public Feature getFeature(long oid, SpatialReference sr) throws TableException {	
		return loadFeature(oid, sr, null);
	}

	/**
	 * Fetches a feature's shape and attributes by object id in two native calls, optionally
	 * projects the geometry and limits the attributes to the given fields. Returns null on an
	 * unbound table.
	 */
	private Feature loadFeature(long oid, SpatialReference sr, List<Field> fields) throws TableException{
		Feature result = null;
		if (getHandle() == 0 || layerIndex == -1) {
			result = null;
		} else {
			byte[] shape =  nativeGetGeometry(getHandle(), this.layerIndex, oid);
			// The shape is decoded with Geometry.Type.UNKNOWN, so the geometry type is taken from
			// the shape bytes.
			Geometry geometry = shape != null ? GeometryEngine.geometryFromEsriShape(shape, Geometry.Type.UNKNOWN) : null;
			if (shape != null && sr != null) {
				// The source reference is the layer's own, read natively; projection happens only
				// when a target was requested and a shape exists.
				geometry = GeometryEngine.project(geometry, getSpatialReference(), sr);
			}
			List<String> fieldNames = new ArrayList<String>();
			if (fields != null) {
				for (Field field: fields) {
					fieldNames.add(field.getName());
				}
			}
			// A null or empty field list is sent as a null array rather than an empty one.
			String[] out = fieldNames.isEmpty() ? null : fieldNames.toArray(new String[fieldNames.size()]);
			String attributes =  nativeGetAttributes(getHandle(), this.layerIndex, oid, out);
			// Attribute JSON is read into a typed map so values keep the types recorded in the
			// JSON.
			Map<String, Object> attributeMap = EsriJsonUtils.readTypedMap(attributes);
			// An id with neither attributes nor geometry yields null, which callers treat as a
			// missing row.
			result = attributeMap.isEmpty() && geometry == null ? null : new GeodatabaseFeature(oid, attributeMap, geometry, this);
		}
		return result;
	}


	public boolean checkFeatureExists(long oid) {
		// Builds a one-id result; its iterator keeps only the ids that nativeCheckIDs returns, so
		// hasNext is true only when this id passes that check.
		Iterator<Object> iterator = getFeatures(new long[]{oid}).iterator();
		return(iterator.hasNext());
	}

	@Override
	public FeatureResult getFeatures(long[] globalFeatureIds) {
		if (getHandle() == 0 || layerIndex == -1) {
			return null;
		} else {
			// Nothing is read here: the result keeps only the ids and loads features with all
			// fields when iterated.
			return new FeatureIdResult(this, globalFeatureIds, null, getDisplayField(), getObjectIdField(), getFields());
		}
	}

	/**
	 * Adds a file as an attachment of a feature on the calling thread and returns the native
	 * attachment id, or -1 when the table is unbound.
	 */
	public long addAttachment(long featureId, File attachmentFile,
			String attachmentContentType, String attachmentFileName)
			throws FileNotFoundException, IOException {
		long oid = -1;
		if (getHandle() == 0 || layerIndex == -1) {
			oid = -1;
		} else {
			// Unlike updateAttachment, adding requires a non-blank content type and an existing
			// file.
			if (attachmentContentType == null || attachmentContentType.trim().isEmpty())
				throw new IllegalArgumentException("Content type cannot be null or empty.");
			if (attachmentFile == null)
				throw new IllegalArgumentException("File cannot be null.");
			if (!attachmentFile.exists())
				throw new FileNotFoundException("File cannot be found.");
			
			try {
				// The native side receives the file's absolute path, and the stored name falls
				// back to the file's own name when none is given.
				oid = nativeAddAttachment(getGeodatabase().getHandle(), layerIndex, featureId, attachmentFile.getAbsolutePath(), 
						attachmentContentType, attachmentFileName != null ? attachmentFileName : attachmentFile.getName());
			} catch (Exception e){
				// Any native failure is rethrown unchecked instead of being turned into -1.
				throw new RuntimeException(e);
			}
		}
		
		return oid;
	}

	/**
	 * Asynchronous add: arguments are checked on the calling thread, so bad input throws before
	 * anything is submitted, and an unbound table returns a null Future.
	 */
	public Future<Long> addAttachment(final long featureId,
			final File attachmentFile, final String attachmentContentType,
			final String attachmentFileName,
			final CallbackListener<Long> callback)
			throws FileNotFoundException {
		Future<Long> result = null;
		if (getHandle() == 0 || layerIndex == -1) {
			result = null;
		} else {
			if (attachmentContentType == null || attachmentContentType.trim().isEmpty())
				throw new IllegalArgumentException("Content type cannot be null or empty.");
			if (attachmentFile == null)
				throw new IllegalArgumentException("File cannot be null.");
			if (!attachmentFile.exists())
				throw new FileNotFoundException("File cannot be found.");
			// The work runs on the shared IO pool, so the callback fires on a pool thread.
			result = ThreadPools.ioPool.submit(new Callable<Long>() {
				@Override
				public Long call() throws Exception {
					return addAttachmentTask();
				}

				public Long addAttachmentTask() throws Exception {
					long oid = -1;
					try {
						oid = nativeAddAttachment(getGeodatabase().getHandle(), layerIndex, featureId, attachmentFile.getAbsolutePath(), 
								attachmentContentType, attachmentFileName != null ? attachmentFileName : attachmentFile.getName());
					}
					catch (Exception e) {
						// On failure the id becomes -1, onError is called and onCallback(-1) still
						// follows; the Future then completes normally with -1 instead of failing.
						oid = -1;
						if (callback != null) callback.onError(e);
					}
					Long r = oid;
					if (callback != null) callback.onCallback(r);
					return r;
				}
			});
		}
		return result;
	}

	/**
	 * Null file, content type or name are allowed and passed through; only blank strings or a file
	 * that does not exist are rejected.
	 */
	public void updateAttachment(long featureId, long attachmentId,
			File attachmentFile, String attachmentContentType,
			String attachmentFileName) throws FileNotFoundException,
			IOException {
		if (getHandle() == 0 || layerIndex == -1) {
			return;
		} else {
			if (attachmentContentType != null && attachmentContentType.trim().isEmpty())
				throw new IllegalArgumentException("Content type cannot be empty.");
			if (attachmentFileName != null && attachmentFileName.trim().isEmpty())
				throw new IllegalArgumentException("File name cannot be empty.");
			if (attachmentFile != null && !attachmentFile.exists())
				throw new FileNotFoundException("File cannot be found.");
			
			// With no replacement file, a null path is passed.
			nativeUpdateAttachment(getGeodatabase().getHandle(), layerIndex, featureId, attachmentId, 
					attachmentFile == null ? null : attachmentFile.getAbsolutePath(), 
							attachmentContentType, attachmentFileName);
		}
	}

	/**
	 * Asynchronous update with the same argument checks, done on the calling thread before
	 * submission; returns null on an unbound table.
	 */
	public Future<Void> updateAttachment(final long featureId,
			final long attachmentId, final File attachmentFile, final String attachmentContentType,
			final String attachmentFileName, final CallbackListener<Void> callback)
			throws FileNotFoundException, IOException {
		Future<Void> result;
		if (getHandle() == 0 || layerIndex == -1) {
			result = null;
		} else {
			if (attachmentContentType != null && attachmentContentType.trim().isEmpty())
				throw new IllegalArgumentException("Content type cannot be empty.");
			if (attachmentFileName != null && attachmentFileName.trim().isEmpty())
				throw new IllegalArgumentException("File name cannot be empty.");
			if (attachmentFile != null && !attachmentFile.exists())
				throw new FileNotFoundException("File cannot be found.");
			
			result = ThreadPools.ioPool.submit(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					return updateAttachmentTask();
				}

				public Void updateAttachmentTask() throws Exception {
					try {
						// Runs the same native update as the synchronous version, now on a pool
						// thread.
						nativeUpdateAttachment(getGeodatabase().getHandle(), layerIndex, featureId, attachmentId, 
								attachmentFile == null ? null : attachmentFile.getAbsolutePath(), 
										attachmentContentType, attachmentFileName);
					}
					catch (Exception e) {
						// With a callback, the error goes to onError, onCallback(null) still
						// follows, and the Future completes normally. Without one, it propagates.
						if (callback != null) callback.onError(e);
						else throw e;
					}
					if (callback != null) callback.onCallback(null);
					return null;
				}
			});
		}
		return result;
	}

	/**
	 * Deletes one attachment on the calling thread; an unbound table returns silently.
	 */
	public void deleteAttachment(long featureId, long attachmentId) {
		if (getHandle() == 0 || layerIndex == -1) return;
		nativeDeleteAttachment(getGeodatabase().getHandle(), layerIndex, featureId, attachmentId);
	}

	/**
	 * Asynchronous single delete; an unbound table returns a null Future.
	 */
	public Future<Void> deleteAttachment(final long featureId,
			final long attachmentId, final CallbackListener<Void> callback) {
		Future<Void> result = null;
		if (getHandle() == 0 || layerIndex == -1) {
			result = null;
		} else {
			result = ThreadPools.ioPool.submit(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					return deleteAttachmentTask();
				}

				public Void deleteAttachmentTask() throws Exception {
					try {
						nativeDeleteAttachment(getGeodatabase().getHandle(), layerIndex, featureId, attachmentId);
					}
					catch (Exception e) {
						// With a callback, the error goes to onError, onCallback(null) still
						// follows, and the Future completes normally. Without one, it propagates.
						if (callback != null) callback.onError(e);
						else throw e;
					}
					if (callback != null) callback.onCallback(null);
					return null;
				}
			});
		}
		return result;
	}

	/**
	 * Deletes several attachments of one feature in a single pool task, one native call per id.
	 */
	public Future<Void> deleteAttachments(final long featureId,
			final long[] attachmentIds, final CallbackListener<Void> callback) {
		Future<Void> result = null;
		if (getHandle() == 0 || layerIndex == -1) {
			result = null;
		} else {
		
			result = ThreadPools.ioPool.submit(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					return deleteAttachmentsTask();
				}
				public Void deleteAttachmentsTask() throws Exception {
					try {
						for (long attachmentId : attachmentIds) {
							// Interruption is checked between deletes: cancelling with
							// interruption after two of five ids stops before the third, those
							// three remain, and onCallback(null) still fires.
							if (Thread.currentThread().isInterrupted()) {
								break;
							}
							nativeDeleteAttachment(getGeodatabase().getHandle(), layerIndex, featureId, attachmentId);
						}
					}
					catch (Exception e) {
						// A failing delete ends the loop; attachments deleted before it stay
						// deleted.
						if(callback != null) callback.onError(e);
						else throw e;
					}
					if(callback != null) callback.onCallback(null);
					return null;
				}
			});
		}
		return result;
	}

	/**
	 * Asynchronous read of one attachment; the stream holds the whole attachment in memory.
	 */
	public Future<InputStream> retrieveAttachment(final long featureId,
			final long attachmentId, final CallbackListener<InputStream> callback) {
		Future<InputStream> result = null;
		if (getHandle() == 0 || layerIndex == -1) {
			result = null;
		} else {		
			result = ThreadPools.ioPool.submit(new Callable<InputStream>() {
				@Override
				public InputStream call() throws Exception {
					return retrieveAttachmentTask();
				}

				public InputStream retrieveAttachmentTask() throws Exception {
					InputStream stream = null;
					try {
						stream = retrieveAttachment(featureId, attachmentId);
						// The callback gets the stream as read, which may be null when the native
						// layer returns no bytes.
						if(callback != null) callback.onCallback(stream);
					}
					catch (Exception e) {
						// With a callback the error goes to onError only, with no onCallback, and
						// the Future completes with null; without one the exception fails the
						// Future.
						if(callback != null) {
							callback.onError(e);
							stream = null;
						}
						else throw e;
					}
					return stream;
				}
			});
		}
		return result;
	}

	/**
	 * Reads the whole attachment into a byte array in one native call; null bytes give a null
	 * stream.
	 */
	protected ByteArrayInputStream retrieveAttachment(final long featureId, final long attachmentId) {
		byte[] result = nativeRetrieveAttachment(getGeodatabase().getHandle(), layerIndex, featureId, attachmentId);
		return result == null ? null : new ByteArrayInputStream(result);
	}

	/**
	 * Returns null when the template or its prototype is null; otherwise the prototype seeds the
	 * new feature's attributes.
	 */
	public GeodatabaseFeature createFeatureWithTemplate(FeatureTemplate template, Geometry geometry) throws TableException {
		return template == null || template.getPrototype() == null
				? null : new GeodatabaseFeature(template.getPrototype(), geometry, this);
	}

	/**
	 * Uses the prototype of the type's first template; a type with no templates gives null.
	 */
	public GeodatabaseFeature createFeatureWithType(FeatureType featureType, Geometry geometry)
			throws TableException {
		return featureType.getTemplates().length <= 0
				? null : new GeodatabaseFeature(featureType.getTemplates()[0].getPrototype(), geometry, this);
	}

	/**
	 * The new feature has neither attributes nor geometry and is bound to this table.
	 */
	public GeodatabaseFeature createNewFeature() throws TableException {
		return new GeodatabaseFeature(null, null ,this);
	}

	public GeodatabaseFeature createNewFeature(Map<String, Object> attributes, Geometry geometry) throws TableException {
		return new GeodatabaseFeature(attributes, geometry, this);
	}

	public String getCapabilities() {
		// Capabilities are returned in their string form.
		return this.layerServiceInfo == null ? null : this.layerServiceInfo.getCapabilities().toString();
	}

	public String getDefaultDefinitionExpression() {
		return this.layerServiceInfo == null ? null : this.layerServiceInfo.getDefinitionExpression();
	}

	public String getDisplayField() {
		return this.layerServiceInfo == null ? null : this.layerServiceInfo.getDisplayField();
	}

	/**
	 * Keeps the schema fields whose isEditable is true, in schema order; returns null without a
	 * schema and an empty list when none are editable.
	 */
	public List<Field> getEditableAttributeFields() {
		List<Field> result = null;
		if (this.layerServiceInfo != null) {
			result = new ArrayList<Field>();
			for (Field field: this.layerServiceInfo.getFields()) {
				if (field.isEditable()) {
					result.add(field);
				}
			}
		}
		return result;
	}

	@Override
	public String getCopyright() {
		return this.layerServiceInfo == null ? null : this.layerServiceInfo.getCopyrightText();
	}

	public String getDescription() { 
		return this.layerServiceInfo == null ? null : this.layerServiceInfo.getDescription();
	}

	public EditFieldsInfo getEditFieldsInfo() {
		return this.layerServiceInfo == null ? null : this.layerServiceInfo.getEditFieldsInfo();
	}

	/**
	 * For EDIT, reads the editor and edit-date fields from the feature; any other action reads the
	 * creator and creation-date fields. Returns null without a schema or edit-field info.
	 */
	public EditInfo getEditInfo(GeodatabaseFeature geodatabaseFeature, EditInfo.ACTION_TYPE actionType) {
		EditInfo result = null;
		if (this.layerServiceInfo != null && this.editFieldsInfo != null) {
			String editorName;
			long editDate;
			switch (actionType) {
			case EDIT:
				if (this.editFieldsInfo.getEditorField() != null) {
					editorName = (String)geodatabaseFeature.getAttributeValue(this.editFieldsInfo.getEditorField());
				} else {
					editorName = null;
				}
				if (this.editFieldsInfo.getEditDateField() != null) {
					// DateUtils.toMillis converts whatever value the date field holds into epoch
					// milliseconds.
					editDate = DateUtils.toMillis(geodatabaseFeature.getAttributeValue(this.editFieldsInfo.getEditDateField()));
				} else {
					// Long.MIN_VALUE stands for no date when the schema names no date field.
					editDate = Long.MIN_VALUE;
				}
				break;
			default:
				if (this.editFieldsInfo.getCreatorField() != null) {
					editorName = (String)geodatabaseFeature.getAttributeValue(this.editFieldsInfo.getCreatorField());
				} else {
					editorName = null;
				}
				if (this.editFieldsInfo.getCreationDateField() != null) {
					editDate = DateUtils.toMillis(geodatabaseFeature.getAttributeValue(this.editFieldsInfo.getCreationDateField()));
				} else {
					editDate = Long.MIN_VALUE;
				}
				break;
			}
			// An EditInfo is made only when a non-empty name or a date exists; for example, an
			// empty creator name with no creation-date field gives null.
			if ((editorName != null && editorName.length() != 0) || editDate != Long.MIN_VALUE) {
				result = new EditInfo(editorName, editDate, actionType);
			} 
		} 
		return result;
	}

	public String getGlobalIdField() {
		// The global-id field name comes from the native layer, not the schema.
		return getHandle() == 0 || 	layerIndex == -1 ? null : nativeGetGlobalId(getGeodatabase().getHandle(), this.layerIndex);
	}

	public int getFeatureServiceLayerId() {
		// -1 stands for no layer id when the schema is missing.
		return this.layerServiceInfo == null ? -1 : this.layerServiceInfo.getId();
	}

	public String getFeatureServiceLayerName() {
		return this.layerServiceInfo == null ? null : this.layerServiceInfo.getName();
	}

	public Geometry.Type getGeometryType() {
		return this.layerServiceInfo == null ? Geometry.Type.UNKNOWN : this.layerServiceInfo.getGeometryType();
	}

	@Override
	public long getNumberOfFeatures() {
		// The count is fetched natively on each call; -1 means the table is unbound.
		return getHandle() == 0 || layerIndex == -1 ? -1 : nativeGetRowCount(getGeodatabase().getHandle(), layerIndex);
	}

	public String getObjectIdField() {
		// The object-id field name comes from the native layer; checkOutFields and parseFeature
		// depend on it.
		return getHandle() == 0 || layerIndex == -1 ? null : nativeGetRowId(getGeodatabase().getHandle(), this.layerIndex);
	}

	public OwnershipBasedAccessControlForFeatures getOwnershipBasedAccessControlForFeatures() {
		return this.layerServiceInfo == null ? null : this.layerServiceInfo.getOwnershipBasedAccessControlForFeatures();
	}

	@Override
	public SpatialReference getSpatialReference() {
		SpatialReference result = null;
		// The wkid is read natively on each call, and a wkid that is not positive gives null.
		if (getHandle() != 0) {
			int wkid = nativeGetSpatialReference(getHandle(), this.layerIndex);
			if (wkid > 0) {
				result = SpatialReference.create(wkid);
			}
		}
		return result;
	}
	
	public List<Relationship> getRelationships() {
		// Returns the list parsed in the constructor itself, not a copy.
		return this.relationships;
	}

	public List<FeatureTemplate> getFeatureTemplates() {
		return this.layerServiceInfo == null ? null : this.layerServiceInfo.getTemplates();
	}

	public FeatureType getFeatureType(String featureTypeID) {
		return this.layerServiceInfo == null ? null : this.layerServiceInfo.getSubType(featureTypeID);
	}

	public String getTypeIdField() {
		return this.layerServiceInfo == null ? null : this.layerServiceInfo.getTypeIdField();
	}

	public List<FeatureType> getFeatureTypes() {
		// Arrays.asList gives a fixed-size list view over the schema's subtype array.
		return this.layerServiceInfo == null ? null : Arrays.asList(this.layerServiceInfo.getSubTypes());
	}

	public boolean hasAttachments() {
		// Whether attachments are enabled is asked of the native layer; an unbound table reports
		// false.
		return getHandle() == 0 || layerIndex == -1 ? false : nativeAttachmentsEnabled(getHandle(), this.layerIndex);
	}

	public boolean isAllowGeometryUpdates() {
		return canUpdateGeometry();
	}

	@Override
	public boolean isEditable() {
		// Editability is a case-insensitive search for "editing" in the capabilities string, while
		// canCreate, canUpdate and canDelete use the capability flags.
		return this.layerServiceInfo == null 
				? false : this.layerServiceInfo.getCapabilities().toString().toLowerCase().contains("editing");
	}

	public boolean canCreate() {
		return this.layerServiceInfo == null 
				? false : this.layerServiceInfo.getCapabilities().isCreateSupported();
	}

	public boolean canUpdate(long globalId) {
		// Both the schema's update capability and the native per-row check must pass; the schema
		// check comes first and skips the native call when it fails.
		return getHandle() == 0 || layerIndex == -1 || !canUpdate()
				? false : nativeCanUpdate(getHandle(), this.layerIndex, globalId);
	}

	public boolean canUpdate() {
		return this.layerServiceInfo == null 
				? false : this.layerServiceInfo.getCapabilities().isUpdateSupported();
	}

	public boolean canDelete(long globalId) {
		// Same two-step test as canUpdate(long): schema delete capability first, then the native
		// per-row check.
		return getHandle() == 0 || layerIndex == -1 || !canDelete()
				? false : nativeCanDelete(getHandle(), this.layerIndex, globalId);
	}

	public boolean canDelete() {
		return this.layerServiceInfo == null 
				? false : this.layerServiceInfo.getCapabilities().isDeleteSupported();
	}

	public boolean canUpdateGeometry() {
		// Geometry-update permission comes from the schema; testAllowGeometryUpdates relies on
		// this.
		return this.layerServiceInfo == null 
				? false : this.layerServiceInfo.isAllowGeometryUpdates();
	}

	/**
	 * Asynchronous attachment listing; an unbound table returns a null Future.
	 */
	public Future<List<AttachmentInfo>> queryAttachmentInfos(final long featureId,
			final CallbackListener<List<AttachmentInfo>> callback) {
		Future<List<AttachmentInfo>> result = null;
		if (getHandle() == 0 || layerIndex == -1) {
			result = null;
		} else {
			result = ThreadPools.ioPool.submit(new Callable<List<AttachmentInfo>>() {
				@Override
				public List<AttachmentInfo> call() throws Exception {
					return queryAttachmentInfosTask();
				}

				public List<AttachmentInfo> queryAttachmentInfosTask() throws Exception {
					List<AttachmentInfo> result = new ArrayList<AttachmentInfo>();
					List<AttachmentInfo> tmp;
					try {
						tmp = queryAttachmentInfos(featureId);
						// A null list from the synchronous query becomes an empty list, so the
						// callback and the Future get a non-null list.
						result = tmp != null ? tmp : result;
						if(callback != null) callback.onCallback(result);
					}
					catch (Exception e) {
						// With a callback, a failure produces onError followed by onCallback with
						// an empty list, and the Future completes with that empty list; without
						// one the exception fails the Future.
						tmp = result;
						if(callback != null){
							callback.onError(e);
							callback.onCallback(result);							
						}
						else throw e;
					}
					return tmp;
				}
			});
		}
		return result;
	}

	/**
	 * Parses the native JSON into attachment infos; returns null when the native call returns null
	 * or the top-level value is not an array.
	 */
	protected List<AttachmentInfo> queryAttachmentInfos(long featureId) throws
			JsonParseException, IOException, Exception {
		List<AttachmentInfo> result = null;
		String response = nativeQueryAttachmentInfos(getGeodatabase().getHandle(), layerIndex, featureId);
		if (response == null) {
			result = null;
		} else {

			JsonParser parser = EsriJsonUtils.createParser(response);
			// The parser may already be on a token; if it is not, it is advanced once so a leading
			// array is found in either case.
			boolean needsNextToken = parser.getCurrentToken() == null;
			if ((needsNextToken && parser.nextToken() == JsonToken.START_ARRAY)
					|| parser.getCurrentToken() == JsonToken.START_ARRAY) {
				result = new ArrayList<AttachmentInfo>();
				// Each element is handed to AttachmentInfo.fromJson at its start, and the loop
				// ends on the array's closing token.
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					result.add(AttachmentInfo.fromJson(parser));
				}
			}
		}
		return result;
	}

	@Override
	public String getTableName() {
		return layerServiceInfo != null ? layerServiceInfo.getName() : null;
	}

	/**
	 * Joins per-feature JSON into an array, optionally wrapped as { "features": [...]}; null
	 * features and null results are skipped, and the first flag puts commas only between entries
	 * actually written, for example [{a},{b}].
	 */
	private String featuresToJson(Feature[] features, boolean useSR,
			boolean useFeaturesWrapper) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (useFeaturesWrapper) {
			sb.append("{ \"features\": ");
		}
		sb.append('[');
		boolean first = true;
		for (Feature feature : features) {
			if (feature == null)
				continue;
			if (first) {
				// The spatial reference is read natively for each feature.
				String r = featureToJson(feature, getSpatialReference(), useSR);
				if (r != null) {
					sb.append(r);
					first = false;
				}
			} else {
				String r = featureToJson(feature, getSpatialReference(), useSR);
				if (r != null) {
					sb.append(',');
					sb.append(r);
				}
			}
		}
		sb.append(']');
		if (useFeaturesWrapper) {
			sb.append("}");
		}
		return sb.toString();
	}

	/**
	 * Writes one feature as an object whose "attributes" key appears only for a non-empty map and
	 * whose "geometry" key appears only when geometry exists and useSr is true; both are inserted
	 * as preformatted raw JSON.
	 */
	private static String featureToJson(Feature feature, SpatialReference sr,
			boolean useSr) throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator jsonGenerator = new MappingJsonFactory()
				.createJsonGenerator(writer);
		jsonGenerator.writeStartObject();
		if (!feature.getAttributes().isEmpty()) {
			Map<String, Object> attributes = feature.getAttributes();
			jsonGenerator.writeFieldName("attributes");
			jsonGenerator.writeRawValue(EsriJsonUtils.writeTypedMap(attributes));
		}
		if (feature.getGeometry() != null && useSr) {
			jsonGenerator.writeFieldName("geometry");
			// Geometry is serialized with the table's spatial reference attached.
			jsonGenerator
					.writeRawValue(GeometryEngine.geometryToJson(sr,
							feature.getGeometry()));
		}
		jsonGenerator.writeEndObject();
		jsonGenerator.close();
		return writer.getBuffer().toString();
	}

	/**
	 * The handle is read from the geodatabase each time rather than cached, so the guards see its
	 * current value.
	 */
	protected long getHandle() {
		return geodatabase.getHandle();
	}

	public void clearEdits() {
		if(getHandle() == 0 || layerIndex == -1) return;
			// Reverts this layer's pending edits in the native store.
			nativeRevertChanges(getGeodatabase().getHandle(), layerIndex);
	}

	/**
	 * Returns this layer's inserted rows as features parsed from native JSON; null when the table
	 * is unbound or the native call returns nothing.
	 */
	public List<Feature> getAddedFeatures() {
		List<Feature> addedFeatures = null;
		if (getHandle() != 0 && layerIndex != -1) {
			// true and the constant from getUnsetRowId are passed through as the change query's
			// revert flag and floor.
			String response = nativeGetInsertedRows(getHandle(), layerIndex, true, getUnsetRowId());

			if (response != null) {
				addedFeatures = parseFeatures(response);
			}
		}

		return addedFeatures;
	}

	/**
	 * Returns this layer's deleted rows as features, following the same native-JSON path and null
	 * cases as getAddedFeatures.
	 */
	public List<Feature> getDeletedFeatures() {
		List<Feature> deletedFeatures = null;
		if (getHandle() != 0 && layerIndex != -1) {
			String response = nativeGetDeletedRows(getHandle(), layerIndex, true, getUnsetRowId());

			if (response != null) {
				deletedFeatures = parseFeatures(response);
			}
		}

		return deletedFeatures;
	}

	/**
	 * Returns this layer's changed rows as features, following the same native-JSON path and null
	 * cases as getAddedFeatures.
	 */
	public List<Feature> getUpdatedFeatures() {
		List<Feature> changedFeatures = null;
		if (getHandle() != 0 && layerIndex != -1) {	
			String response = nativeGetChangedRows(getHandle(), layerIndex, true, getUnsetRowId());

			if (response != null) {
				changedFeatures = parseFeatures(response);
			}
		}
		return changedFeatures;
	}

	public long getAddedFeaturesCount() {
		// Unlike the list getters, the count getters call native code without the unbound-table
		// guard.
		return nativeGetAddCount(getHandle(), layerIndex);
	}

	public long getUpdatedFeaturesCount() {
		return nativeGetUpdateCount(getHandle(), layerIndex);
	}

	public long getDeletedFeaturesCount() {
		return nativeGetDeleteCount(getHandle(), layerIndex);
	}
	
	/**
	 * Fixed -1 passed as the floor argument of the three change queries.
	 */
	private long getUnsetRowId() {
		return -1;
	}

	@Override
	public Field getField(String name) {
		// The name is lowercased before the schema lookup.
		return this.layerServiceInfo == null ? null : layerServiceInfo.getField(name.toLowerCase());
	}

	@Override
	public List<Field> getFields() {
		// Fixed-size list view over the schema's field array, in schema order.
		return this.layerServiceInfo == null ? null : Arrays.asList(layerServiceInfo.getFields());
	}

	@Override
	public boolean hasGeometry() {
		// A layer that the native side reports as a plain table has no geometry.
		return !nativeIsTable(getHandle(), layerIndex);
	}
	
	public Geodatabase getGeodatabase() {
		return geodatabase;
	}

	@Override
	public Envelope getExtent() {
		Envelope result = null;
		if (getHandle() != 0 && layerIndex != -1) {
			// The native array is ordered xmin, ymin, xmax, ymax; an array of any other length
			// gives null.
			double[] extent = nativeGetExtent(getHandle(), this.layerIndex);
			if (extent != null && extent.length == 4) {
				result = new Envelope(extent[0], extent[1], extent[2], extent[3]);
			}
		}
		return result;
	}
	
	@Override
	public Future<FeatureResult> queryFeatures(final QueryParameters query, final CallbackListener<FeatureResult> callback) {
		// Out-field normalization runs on the calling thread and changes the caller's query object
		// before the task is submitted.
		checkOutFields(query);
		Future<FeatureResult> result = ThreadPools.ioPool.submit(new Callable<FeatureResult>() {
			@Override
			public FeatureResult call() throws Exception {
				return queryFeaturesTask();
			}

			public FeatureResult queryFeaturesTask() throws Exception {
				FeatureResult result = null;
				
				try {
					// A pool thread already interrupted when the task starts fails with
					// InterruptedException before any native call.
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException();
					}

					result = GeodatabaseFeatureTable.this.queryFeaturesInner(query);					
				} catch (Exception e) {
					// On failure onError is followed by onCallback(null) from the finally block,
					// and the rethrow still fails the Future; on success onCallback receives the
					// result.
					if(callback != null) callback.onError(e);
					throw e;
				} finally {
					if(callback != null) callback.onCallback(result);
				}
				return result;
			}
		});
		
		return result;
	}
	
	protected FeatureResult queryFeaturesInner(QueryParameters query) throws Exception {
	    // A query with at least one out-statistic is answered as an aggregate; everything else
	    // goes through the id-based local path.
	    if (isAggregateQuery(query)) {
	        return queryAggregate(query);
	    } else {
	        return queryFeaturesLocal(query);
	    }
	}

	protected boolean isAggregateQuery(QueryParameters query) {
	    return query != null && query.getOutStatistics() != null && query.getOutStatistics().length > 0;
	}
	
	private FeatureResult queryAggregate(QueryParameters query) throws Exception {
	    // The query goes down as JSON and the native aggregate response is turned into a
	    // FeatureResult by AggregateResults.parse.
	    FeatureResult result = AggregateResults.parse(LocalGDBUtil.nativeQueryAggregate(getHandle(), this.layerIndex, query.toJSON()));
		return result;
	}

	private FeatureResult queryFeaturesLocal(QueryParameters query) {
		// Only ids are fetched here; features are loaded later in the requested output reference
		// with the chosen fields.
		long[] ids = LocalGDBUtil.nativeQueryIds(getHandle(), this.layerIndex, query.toJSON());
		List<Field> outFields = getOutFieldList(query.getOutFields());
		FeatureResult result = new FeatureIdResult(this, ids, query.getOutSpatialReference(), getDisplayField(), getObjectIdField(), outFields);
		return result;
	}

	/**
	 * Keeps schema fields named in the out list, in schema order, for example fields [OBJECTID,
	 * NAME, AREA] with out ["NAME","OBJECTID"] give [OBJECTID, NAME]. An empty out list or a "*"
	 * entry keeps all fields, and matching is case-sensitive.
	 */
	private List<Field> getOutFieldList(String[] outFields) {
		List<Field> fields = getFields();
		if (fields != null && !fields.isEmpty() && outFields != null && outFields.length != 0) {
			List<String> out = Arrays.asList(outFields);
			if (!out.contains("*")) {
				List<Field> filtered = new ArrayList<Field>();
				for (Field field : fields) {
					if (out.contains(field.getName())) {
						filtered.add(field);
					}
				}
				fields = filtered;
			}
		}
		return fields;
	}
	
	/**
	 * Normalizes out fields in place: a null or empty list becomes ["*"]; otherwise entries are
	 * trimmed and the object-id field is appended unless already listed or "*" is present, for
	 * example [" NAME "] with id field OBJECTID becomes ["NAME","OBJECTID"].
	 */
	protected void checkOutFields(QueryParameters query) {
		if (query != null) {
			String[] outFields = query.getOutFields();
			if (outFields == null || outFields.length == 0) {
				query.setOutFields(new String[] { "*" });
			} else {
				List<String> list = new ArrayList<String>();
				for (String out : outFields) {
					list.add(out.trim());
				}
				
				String oidField = getObjectIdField();
				// The object-id field is added so the returned features can be identified by id.
				if (StringUtil.isNotEmpty(oidField) && !list.contains(oidField) && !list.contains("*")) {
					list.add(oidField);
				}
				query.setOutFields(list.toArray(new String[0]));
			}
		}
	}

	@Override
	public Future<long[]> queryIds(final QueryParameters query, final CallbackListener<long[]> callback) {
		// Unlike queryFeatures, out fields are left as given, since only ids are returned.
		return ThreadPools.ioPool.submit(new Callable<long[]>() {
			@Override
			public long[] call() throws Exception {
				return queryIdsTask();
			}

			public long[] queryIdsTask() throws Exception {
				long[] ids = null;
				try {
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException();
					}
					ids = LocalGDBUtil.nativeQueryIds(getHandle(), layerIndex, query.toJSON());
				} catch (Exception e) {
					if(callback != null) callback.onError(e);
					throw e;
				} finally {
					// The callback always gets onCallback, with null ids when the query failed.
					if(callback != null) callback.onCallback(ids);
				}
				return ids;
			}

		});
	}

	/**
	 * Runs a related-records query on the IO pool and maps each source object id to a result over
	 * its related ids.
	 */
	public Future<Map<Long, FeatureResult>> queryRelated(final RelatedQueryParameters relatedQuery,
			final CallbackListener<Map<Long, FeatureResult>> callback) {
		Future<Map<Long, FeatureResult>> result = ThreadPools.ioPool
			.submit(new Callable<Map<Long, FeatureResult>>() {
				@Override
				public Map<Long, FeatureResult> call() throws Exception {
					return queryRelatedTask();
				}

				public Map<Long, FeatureResult> queryRelatedTask() throws Exception {
					Map<Long, FeatureResult> result = null;
					try {
						result = queryRelatedLocal(relatedQuery);
					} catch (Exception e) {
						// On failure the callback sees onError and then onCallback with an empty
						// map, while the rethrow still fails the Future.
						result = Collections.emptyMap();
						if(callback != null) callback.onError(e);
						throw e;
					} finally {
						if(callback != null) callback.onCallback(result);
					}
					return result;
				}
			});
		return result;
	}
	
	/**
	 * Linear search by id over the parsed relationships; null when there are none or none match.
	 */
	protected Relationship getRelationship(int id) {
		if (getRelationships() != null) {
			for (Relationship relationship: getRelationships()) {
				if (relationship.getId() == id) {
					return relationship;
				}
			}
		}
		return null;
	}
	
	protected Map<Long, FeatureResult> queryRelatedLocal(RelatedQueryParameters relatedQuery) {
		Relationship relationship = getRelationship(relatedQuery.getRelationshipId());
		// An unknown relationship id fails before any native call.
		if (relationship == null) {
			throw new RuntimeException("Relationship ID does not exist.");
		}
		
		String result = LocalGDBUtil.nativeRelatedQueryIds(getHandle(), layerIndex, relatedQuery.toJSON());
		
		// Related ids are bound to the relationship's related table, so iterating them loads
		// features from that table.
		Map<Long, FeatureResult> returnVal = parseRelatedRecords(result, relationship.getRelatedTable(), relatedQuery.getOutSpatialReference());
		
		// A null parse result, from a response that is not an object, becomes an empty map.
		return returnVal == null ? Collections.<Long, FeatureResult>emptyMap() : returnVal;
	}

	@Override
	public String toString() {
		return "GeodatabaseFeatureTable [Name=" + getTableName() + ", ID=" + getFeatureServiceLayerId()
				+ ", geodatabase=" + geodatabase + "]";
	}

	@Override
	public int hashCode() {
		// Built from the same two fields that equals compares, so equal tables hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((geodatabase == null) ? 0 : geodatabase.hashCode());
		result = prime * result + layerIndex;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GeodatabaseFeatureTable other = (GeodatabaseFeatureTable) obj;
		if (geodatabase == null) {
			if (other.geodatabase != null)
				return false;
		} else if (!geodatabase.equals(other.geodatabase))
			return false;
		// Two tables are equal when their geodatabases are equal and they have the same layer
		// index, whatever their schema objects hold.
		if (layerIndex != other.layerIndex)
			return false;
		return true;
	}

	public LayerServiceInfo getLayerServiceInfo() {
		return layerServiceInfo;
	}

	/**
	 * Looks the symbol up through the schema's renderer; null when there is no drawing info or no
	 * renderer.
	 */
	Symbol getSymbol(Feature feature) {
		Symbol symbol = null;
		DrawingInfo drawingInfo = this.layerServiceInfo.getDrawingInfo();
		if (drawingInfo != null) {
			Renderer renderer = drawingInfo.getRenderer();
			if (renderer != null) {
				symbol = renderer.getSymbol(feature);
			}
		}
		return symbol;
	}
	
	/**
	 * Reads a {"features":[...]} document into features; a document that does not start with an
	 * object gives null, and parse errors are rethrown unchecked.
	 */
	private List<Feature> parseFeatures(String featuresJson) {
		List<Feature> features = new ArrayList<Feature>();

		try {
			JsonParser parser = EsriJsonUtils.createParser(featuresJson);

			if (!EsriJsonUtils.atStartObject(parser)) {
				return null;
			}

			while (parser.getCurrentToken() != JsonToken.END_OBJECT) {
				String key = parser.getCurrentName();
				parser.nextToken();

				if ("features" == key && parser.getCurrentToken() == JsonToken.START_ARRAY) {
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						// Entries that parseFeature turns into null, such as ones without
						// attributes, are left out of the list.
						Feature feature = parseFeature(parser);
						if (feature != null) {
							features.add(feature);
						}
					}
				}

			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return features;
	}
	
	
	/**
	 * Reads one feature object, keeping geometry and attributes and skipping other keys; a feature
	 * is built only when attributes exist.
	 */
	private Feature parseFeature(JsonParser parser) {
		Feature feature = null;
		
		if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
			try {
				Map<String, Object> attrMap = null;
				Geometry geometry = null; 
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String name = parser.getCurrentName();
					// Moves from the key to its value so the readers below start on the value
					// token.
					parser.nextToken();
					if ("geometry".equals(name)) {
						geometry = EsriJsonUtils.readGeometry(parser);
					} else if ("attributes".equals(name)) {
						attrMap = EsriJsonUtils.readTypedMap(parser);
					} else {
						parser.skipChildren();
					}
				}

				if (attrMap != null) {
					long oid = -1;
					// The object id is taken from the attribute named by the object-id field,
					// Integer or Long, else -1; for example {"attributes":{"OBJECTID":7}} gives id
					// 7.
					Object oidObject = attrMap.get(getObjectIdField());
					if (oidObject != null) {
						if (oidObject instanceof Integer) {
							oid = (int)oidObject;
						} else if (oidObject instanceof Long) {
							oid = (long)oidObject;
						}
					}
					feature = new GeodatabaseFeature(oid, attrMap, geometry, this);
				} 
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		return feature;
	}
	
	
	/**
	 * Reads {"relatedRecordGroups":[{"objectId":5,"relatedRecords":[11,12]}]} into a map from 5 to
	 * an id result over [11,12] on the related table; returns null when the document does not
	 * start with an object.
	 */
	private Map<Long, FeatureResult> parseRelatedRecords(String featuresJson, GeodatabaseFeatureTable relatedTable, SpatialReference sr) {
		Map<Long, FeatureResult> resultSet = new HashMap<Long, FeatureResult>();

		try {
			JsonParser parser = EsriJsonUtils.createParser(featuresJson);

			if (!EsriJsonUtils.atStartObject(parser)) {
				return null;
			}

			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String key = parser.getCurrentName();
				parser.nextToken();
				
				if ("relatedRecordGroups".equals(key)) {
					if (parser.getCurrentToken() == JsonToken.START_ARRAY) {

						while (parser.nextToken() != JsonToken.END_ARRAY) {
							long id = -1; 
							List<Long> oids = new ArrayList<Long>();
							
							while (parser.nextToken() != JsonToken.END_OBJECT) {
								String name = parser.getCurrentName();
								parser.nextToken();
								if ("objectId".equals(name)) {
									// Each group's source id; it stays -1 when the group has no
									// objectId key.
									id = parser.getLongValue();
								} else if ("relatedRecords".equals(name)) {
									if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
										while (parser.nextToken() != JsonToken.END_ARRAY) {
											oids.add(parser.getLongValue());
										}
									} else{
										// A relatedRecords value that is not an array is skipped
										// whole.
										parser.skipChildren();
									}
								}
							}
							// Groups without an objectId are dropped, and a later group with the
							// same id replaces an earlier one in the map.
							if (id != -1) {
								long[] relatedOids = new long[oids.size()];
								int x = 0;
								for (Long relatedId: oids) {
									relatedOids[x++] = relatedId;
								}
								resultSet.put(id, new FeatureIdResult(relatedTable, relatedOids, sr, relatedTable.getDisplayField(), relatedTable.getObjectIdField(), relatedTable.getFields()));
							}
						}

					} else {
						parser.skipChildren();
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return resultSet;
	}
	
	/**
	 * Called before each native geometry write so a forbidden geometry edit throws TableException.
	 */
	protected void testAllowGeometryUpdates() throws TableException {
		if (!isAllowGeometryUpdates()) {
			throw new TableException(GEOMETRY_UPDATE_MESSAGE);
		}
	}

	/**
	 * Every native method takes a handle and a layer index.
	 */
	native long[] nativeAddFeature(long handle, int layer, String json) throws TableException;
	native void nativeDeleteRows(long handle, int layerIndex, long[] oids);
	/**
	 * Returns the subset of the given ids that the native layer reports back; FeatureIterator
	 * iterates only these.
	 */
	native long[] nativeCheckIDs(long handle, int layerIndex, long[] oids);
	
	/**
	 * Return JSON feature documents that parseFeatures reads; the last two arguments receive true
	 * and getUnsetRowId.
	 */
	native String nativeGetChangedRows(long handle, int layer, boolean autoRevert, long autoRevertFloor);
	native String nativeGetDeletedRows(long handle, int layer, boolean autoRevert, long autoRevertFloor);
	native String nativeGetInsertedRows(long handle, int layer, boolean autoRevert, long autoRevertFloor);
	native long nativeGetAddCount(long handle, int layer);
	native long nativeGetDeleteCount(long handle, int layer);
	native long nativeGetUpdateCount(long handle, int layer);
	native long nativeGetRowCount(long handle, int layer);
	native String nativeGetRowId(long handle, int layer);
	native String nativeGetGlobalId(long handle, int layer);
	native double[] nativeGetExtent(long handle, int layer); // xmin, ymin, xmax, ymax
	
	native void nativeRevertChanges(long handle, int layer);
	
	native boolean nativeCanUpdate(long handle, int layer, long objectId);
	native boolean nativeCanDelete(long handle, int layer, long objectId);
	
	/**
	 * A null field array is what loadFeature passes when no fields are named.
	 */
	native String nativeGetAttributes(long handle, int layerIndex, long objectId, String[] fields);
	native void nativeUpdateAttributes(long handle, int layerIndex, long objectId, String json) throws TableException;
	
	native int nativeGetSpatialReference(long handle, int layerIndex);
	native boolean nativeIsTable(long handle, int layerIndex);
	native String nativeGetSchema(long handle, int layerIndex);
	native byte[] nativeGetGeometry(long handle, int layerIndex, long objectId);
	native void nativeUpdateGeometry(long handle, int layerIndex, long objectId, byte[] shape) throws TableException;
	
	native long nativeAddAttachment(long handle, int layerIndex, long objectId, String path, String attachmentContentType, String attachmentFileName);
	native void nativeUpdateAttachment(long handle, int layerIndex, long objectId, long attachmentId, String path, String attachmentContentType, String attachmentFileName);
	native void nativeDeleteAttachment(long handle, int layerIndex, long objectId, long attachmentId);
	native boolean nativeAttachmentsEnabled(long handle, int layerIndex);
	native String nativeQueryAttachmentInfos(long handle, int layerIndex, long objectId);
	native byte[] nativeRetrieveAttachment(long handle, int layerIndex, long objectId, long attachmentId);
	
	/**
	 * Keeps only object ids and how to load them; a null id array becomes empty. featureCount
	 * counts the ids as given, which may differ from what the iterator yields after its id check.
	 */
	class FeatureIdResult extends FeatureResult {
		long[] featureIds = null;
		SpatialReference outSpatialReference = null;
		GeodatabaseFeatureTable table = null;
		
		FeatureIdResult(GeodatabaseFeatureTable table, long[] ids, SpatialReference outSpatialReference, String displayFieldName, String oidFieldName, List<Field> fields) {
			this.featureIds = ids == null ? new long[] {} : ids;
			this.outSpatialReference = outSpatialReference;
			this.table = table;
			setDisplayFieldName(displayFieldName);
			setObjectIdFieldName(oidFieldName);
			setFields(fields);
		}

		@Override
		public Iterator<Object> iterator() {
			// Each call builds a new iterator, so every pass rechecks the ids and reloads the
			// features.
			return new FeatureIterator(this.table, featureIds, this.outSpatialReference, getFields());
		}
		
		@Override
		public long featureCount() {
			return featureIds.length;
		}
	}
	
	/**
	 * Yields features one at a time by loading each checked id through the table's loadFeature.
	 */
	class FeatureIterator implements Iterator<Object> {
		/**
		 * Index of the next id to load; it advances only after a successful load.
		 */
		private final AtomicInteger position = new AtomicInteger(0);
		private final long[] oids;
		private final SpatialReference spatialReference;
		private final GeodatabaseFeatureTable table;
		private final List<Field> fields;
		
		public FeatureIterator(GeodatabaseFeatureTable table, long[] oids, SpatialReference spatialReference, List<Field> fields){
			if (table == null) throw new RuntimeException("table cannot be null");
			if (oids == null) throw new RuntimeException("oids cannot be null");
			// The stored ids are those returned by nativeCheckIDs, and size and hasNext work on
			// that array.
			this.oids = nativeCheckIDs(getHandle(), table.layerIndex, oids);
			this.table = table;
			this.spatialReference = spatialReference;
			this.fields = fields;
		}
		
		public int size() {
			return this.oids.length;
		}
		
		@Override
		public boolean hasNext() {
			return this.position.get() < size();
		}

		public Feature nextFeature() {
			Feature f = null;
			try {
				// A failed load leaves the position unchanged, so the next call retries the same
				// id; loadFeature may return null for an id with no data.
				f = this.table.loadFeature(this.oids[this.position.get()], this.spatialReference, this.fields);
				this.position.incrementAndGet();
			} catch (TableException e) {
				throw new RuntimeException(e);
			} catch (ArrayIndexOutOfBoundsException e) {
				// Reading past the end maps to NoSuchElementException, as the Iterator contract
				// requires.
				throw new NoSuchElementException();
			}
			return f;
		}

		@Override
		public Object next() {
			return nextFeature();
		}

		@Override
		public void remove() {
			// Features cannot be deleted through the iterator.
			throw new UnsupportedOperationException();
		}
	}
}
