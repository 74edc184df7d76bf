package com.esri.core.map;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.ArrayUtils;
import com.esri.core.internal.util.StringUtil;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;

/**
 * The Mosaic rule defines how individual images should be mosaicked
 * (combined into a single image) when exporting an ImageServiceLayer or when
 * displying an image.
 * 
 */
public class MosaicRule implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int METHOD_NONE = 0;
	public static final int METHOD_ATTRIBUTE = 1;
	public static final int METHOD_CENTER = 2;
	public static final int METHOD_LOCKRASTER = 3;
	public static final int METHOD_NADIR = 4;
	public static final int METHOD_NORTHWEST = 5;
	public static final int METHOD_SEAMLINE = 6;
	public static final int METHOD_VIEWPOINT = 7;
	public static final int OPERATION_BLEND = 1;
	public static final int OPERATION_FIRST = 2;
	public static final int OPERATION_LAST = 3;
	public static final int OPERATION_MAX = 4;
	public static final int OPERATION_MEAN = 5;
	public static final int OPERATION_MIN = 6;
	public static final int OPERATION_SUM = 7;
	
	private static final String MOSAIC_METHOD_KEY = "mosaicMethod";
	private static final String MOSAIC_OPERATION_KEY = "mosaicOperation";
	private static final String ATTRIBUTE_METHOD_KEY = "esriMosaicAttribute";
	private static final String CENTER_METHOD_KEY = "esriMosaicCenter";
	private static final String NONE_METHOD_KEY = "esriMosaicNone";
	private static final String LOCK_RASTER_METHOD_KEY = "esriMosaicLockRaster";
	private static final String NADIR_METHOD_KEY = "esriMosaicNadir";
	private static final String NORTHWEST_METHOD_KEY = "esriMosaicNorthwest";
	private static final String SEAMLINE_METHOD_KEY = "esriMosaicSeamline";
	private static final String VIEWPOINT_METHOD_KEY = "esriMosaicViewpoint";
	private static final String BLEND_OPERATION_KEY = "MT_BLEND";
	private static final String FIRST_OPERATION_KEY = "MT_FIRST";
	private static final String LAST_OPERATION_KEY = "MT_LAST";
	private static final String MAX_OPERATION_KEY = "MT_MAX";
	private static final String MEAN_OPERATION_KEY = "MT_MEAN";
	private static final String MIN_OPERATION_KEY = "MT_MIN";
	private static final String SUM_OPERATION_KEY = "MT_SUM";
	private static final String WHERE_KEY = "where";
	private static final String SORT_FIELD_KEY = "sortField";
	private static final String SORT_VALUE_KEY = "sortValue";
	private static final String ASCENDING_KEY = "ascending";
	private static final String LOCK_RASTER_IDS_KEY = "lockRasterIds";
	private static final String VIEWPOINT_KEY = "viewpoint";
	private static final String OBJECT_IDS_KEY = "fids";
	private static final String ITEM_RENDERING_RULE_KEY = "itemRenderingRule";

	private boolean ascending;
	private int[] lockRasterIds;
	/**
	 * -1 means no method is set. toJson leaves "mosaicMethod" out while it is negative, and
	 * parseMethod gives -1 for any name it does not know.
	 */
	private int method = -1;
	private int[] objectIds;
	/**
	 * -1 means no operation is set. toJson leaves "mosaicOperation" out while it is negative, and
	 * parseOperation gives -1 for any name it does not know.
	 */
	private int operation = -1;
	private String sortField;
	private String sortValue;
	private Point viewpoint;
	private String where;
	private SpatialReference viewpointSpatialReference;
	private RasterFunction itemRenderingRule;

	/**
	 * Creates an empty <code>MosaicRule</code>
	 */
	public MosaicRule() {
	}

	/**
	 * Creates a copy of a <code>MosaicRule</code>
	 * 
	 * @param params
	 *            The rule to copy
	 */
	public MosaicRule(MosaicRule params) {
		// A null rule leaves every field at its default: method and operation stay -1, and the
		// arrays, strings and viewpoint stay null.
		if (params != null) {
			this.ascending = params.ascending;
			// The id arrays are copied element by element, so later writes to the source's arrays
			// do not reach this copy.
			if (params.lockRasterIds != null) {
				this.lockRasterIds = new int[params.lockRasterIds.length];
				System.arraycopy(params.lockRasterIds, 0, this.lockRasterIds,
						0, this.lockRasterIds.length);
			} else
				this.lockRasterIds = null;
			this.method = params.method;
			if (params.objectIds != null) {
				this.objectIds = new int[params.objectIds.length];
				System.arraycopy(params.objectIds, 0, this.objectIds, 0,
						this.objectIds.length);
			} else
				this.objectIds = null;
			this.operation = params.operation;
			this.sortField = params.sortField;
			this.sortValue = params.sortValue;
			// An empty viewpoint is dropped to null here, so a copy of a rule holding an empty
			// point may not equal its source.
			if (params.viewpoint != null && !params.viewpoint.isEmpty())
				this.viewpoint = params.viewpoint.copy();
			else
				this.viewpoint = null;
			this.where = params.where;
			// The spatial reference is shared with the source, not copied.
			this.viewpointSpatialReference = params.viewpointSpatialReference;
			// When the source has no item rendering rule, this field keeps its default of null.
			if (params.itemRenderingRule != null)
				this.itemRenderingRule = new RasterFunction(
						params.itemRenderingRule);
		}
	}

	/**
	 * Returns the sorting order.
	 * 
	 * <p>
	 * Works only when {@link #getMethod()} is {@link #METHOD_ATTRIBUTE}.
	 * 
	 * @return {@code true} if sort order is ascending, {@code false} if
	 *         descending
	 */
	public boolean isAscending() {
		return ascending;
	}

	/**
	 * Set the sorting order.
	 * 
	 * <p>
	 * Works only when {@link #getMethod()} is {@link #METHOD_ATTRIBUTE}.
	 * 
	 * @param ascending
	 *            A {code true} to use ascending order or {@code false} to use
	 *            descending order.
	 */
	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}

	/**
	 * Returns the lock raster ids.
	 * 
	 * <p>
	 * Works only when {@link #getMethod()} is {@link #METHOD_LOCKRASTER}.
	 * 
	 * @return The array of locked raster ids.
	 */
	public int[] getLockRasterIds() {
		return lockRasterIds;
	}

	/**
	 * Set the lock raster ids.
	 * 
	 * <p>
	 * The mosaic method must be {@link #METHOD_LOCKRASTER} in order for the
	 * setting to have an affect.
	 * 
	 * @param lockRasterIds
	 *            An array of raster ids to lock.
	 */
	public void setLockRasterIds(int[] lockRasterIds) {
		this.lockRasterIds = lockRasterIds;
	}

	/**
	 * Returns the mosaic method.
	 * 
	 * @return the mosaic method
	 * 
	 */
	public int getMethod() {
		return method;
	}

	/**
	 * Set the mosaic method.
	 * 
	 * <p>
	 * This setting determines the mosaic sort order.{@code MosaicRule} may have
	 * additional settings associated with specific mosaic methods, such as
	 * {@link #isAscending ascending} for {@link #METHOD_ATTRIBUTE}, where =
	 * "Field = value", ByViewPointSpatialReference, ViewingMode, LockRasterIDs,
	 * and so on. The available mosaic methods are:
	 * <ul>
	 * <li>METHOD_ATTRIBUTE (1): Order by a certain field.</li>
	 * <li>METHOD_NONE (0): Sort by OBJECTID.</li>
	 * <li>METHOD_NORTHWEST(5): Distance to northwest corner of full image
	 * extent.</li>
	 * <li>METHOD_LOCKRASTER (3): Order by a list of raster IDs.</li>
	 * <li>METHOD_CENTER (2): Distance to the center of full image extent.</li>
	 * </ul>
	 * 
	 * @param method
	 *            One of the int constants.
	 * 
	 */
	public void setMethod(int method) {
		this.method = method;
	}

	/**
	 * Returns the object IDs.
	 * 
	 * <p>
	 * Works only when {@link #getMethod()} is {@link #METHOD_NONE}.
	 * 
	 * @return The array of object IDs.
	 */
	public int[] getObjectIds() {
		return objectIds;
	}

	/**
	 * Set the object IDs.
	 * 
	 * <p>
	 * Works only when {@link #getMethod()} is {@link #METHOD_NONE}.
	 * 
	 * @param objectIds
	 *            The array of object IDs.
	 */
	public void setObjectIds(int[] objectIds) {
		this.objectIds = objectIds;
	}

	/**
	 * Returns the mosaic operator used when a pixel overlaps multiple raster
	 * datasets.
	 * 
	 * <p>
	 * The possible values are: {@link #OPERATION_BLEND}, {@link #OPERATION_FIRST},
	 * {@link #OPERATION_LAST}, {@link #OPERATION_MAX}, {@link #OPERATION_MEAN}, {@link #OPERATION_MIN},
	 * {@link #OPERATION_SUM}.
	 * 
	 * @return One of the integer operation constants.
	 */
	public int getOperation() {
		return operation;
	}

	/**
	 * Set the mosaic operator used when a pixel overlaps multiple raster
	 * datasets
	 * 
	 * <p>
	 * The possible values are: {@link #OPERATION_BLEND}, {@link #OPERATION_FIRST}
	 * , {@link #OPERATION_LAST}, {@link #OPERATION_MAX}, {@link #OPERATION_MEAN},
	 * {@link #OPERATION_MIN}, {@link #OPERATION_SUM}.
	 * 
	 * @param operation
	 *            One of the integer operation constants.
	 */
	public void setOperation(int operation) {
		this.operation = operation;
	}

	/**
	 * Returns the attribute field name used for sorting.
	 * 
	 * <p>
	 * Works only when {@link #getMethod()} is {@link #METHOD_ATTRIBUTE}. The
	 * {@link #setWhere} can be used to filter rows from the mosaic, while
	 * sortField is used for sorting result set rows.
	 * 
	 * @return The attirbute field name.
	 */
	public String getSortField() {
		return sortField;
	}

	/**
	 * Set the attribute field name used for sorting.
	 * 
	 * <p>
	 * Works only when {@link #getMethod()} is {@link #METHOD_ATTRIBUTE}. The
	 * {@link #setWhere} can be used to filter rows from the mosaic, while
	 * sortField is used for sorting result set rows.
	 * 
	 * @param sortField
	 *            The name of attribute field used for sorting.
	 */
	public void setSortField(String sortField) {
		this.sortField = sortField;
	}

	/**
	 * Returns the value of the field.
	 * 
	 * <p>
	 * Works only when {@link #getMethod()} is {@link #METHOD_ATTRIBUTE}.
	 * 
	 * @return The string SQL field value.
	 */
	public String getSortValue() {
		return sortValue;
	}

	/**
	 * Set the value of the field.
	 * 
	 * <p>
	 * Works only when {@link #getMethod()} is {@link #METHOD_ATTRIBUTE}.
	 * 
	 * @param sortValue
	 *            The value of the field.
	 */
	public void setSortValue(String sortValue) {
		this.sortValue = sortValue;
	}

	/**
	 * Returns the viewpoint point geometry.
	 * 
	 * <p>
	 * Works only when {@link #getMethod()} is
	 * {@link #METHOD_VIEWPOINT} .
	 * 
	 * @return The viewpoint.
	 */
	public Point getViewpoint() {
		return viewpoint;
	}

	/**
	 * Set the viewpoint point geometry.
	 * 
	 * <p>
	 * Works only when {@link #getMethod()} is
	 * {@link #METHOD_VIEWPOINT} .
	 * 
	 * @param viewpoint
	 *            a point geometry.
	 */
	public void setViewpoint(Point viewpoint) {
		this.viewpoint = viewpoint;
	}

	/**
	 * Returns the WHERE clause used for filtering rows from the mosaic.
	 * 
	 * <p>
	 * Works with all mosaic methods. The following SQL clauses are not
	 * supported: LIKE, NOT, IN, IS NULL, %, functions, UPPER, LOWER, +, -, *, /
	 * 
	 * @return The WHERE clause.
	 */
	public String getWhere() {
		return where;
	}

	/**
	 * Returns the spatial reference for the viewpoint
	 * 
	 * <p>
	 * Works only when {@link #getMethod()} is {@link #METHOD_NORTHWEST},
	 * {@link #METHOD_CENTER}, or {@link #METHOD_VIEWPOINT}
	 * 
	 * @return a spatial reference
	 */
	public SpatialReference getViewpointSpatialReference() {
		return viewpointSpatialReference;
	}

	/**
	 * Set the spatial reference for the viewpoint
	 * 
	 * <p>
	 * Works only when {@link #getMethod()} is {@link #METHOD_NORTHWEST},
	 * {@link #METHOD_CENTER}, or {@link #METHOD_VIEWPOINT}.
	 * It specifies the spatial reference of the geometry assigned via
	 * {@link #setViewpoint(Point)}
	 * 
	 * @param viewpointSpatialReference
	 *            a spatial reference for the viewpoint
	 */
	public void setViewpointSpatialReference(
			SpatialReference viewpointSpatialReference) {
		this.viewpointSpatialReference = viewpointSpatialReference;
	}

	/**
	 * Set the WHERE clause used for filtering rows from the mosaic.
	 * 
	 * <p>
	 * Works with all mosaic methods. Not SQL clauses such as LIKE, NOT, IN,
	 * NULL, %, functions, UPPER, LOWER, +, -, *, / are not supported.
	 * 
	 * @param where
	 *            The where string.
	 */
	public void setWhere(String where) {
		this.where = where;
	}

	/**
	 * Returns the rendering rule for raw unmosaicked and unsampled data.
	 * 
	 * <p>
	 * Works with all mosaic methods.
	 * 
	 * @return The rendering rule.
	 */
	public RasterFunction getItemRenderingRule() {
		return itemRenderingRule;
	}

	/**
	 * Sets the rendering rule for raw unmosaicked and unsampled data.
	 * 
	 * <p>
	 * Works with all mosaic methods.
	 * 
	 * @param itemRenderingRule
	 *            The rendering rule.
	 */
	public void setItemRenderingRule(RasterFunction itemRenderingRule) {
		this.itemRenderingRule = itemRenderingRule;
	}

	/**
	 * Returns a MosaicRule from a JSON.
	 * 
	 * @param parser
	 *            JSON token parser
	 * @return MosaicRule
	 * @exception JsonParseException
	 * @exception IOException
	 */
	public static MosaicRule fromJson(JsonParser parser)
			throws JsonParseException, IOException {

		// The parser must already sit on the START_OBJECT token; any other position gives null and
		// consumes nothing.
		if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
			return null;
		}

		MosaicRule ret = new MosaicRule();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = parser.getCurrentName();
			// Each pass reads the field name, then steps onto its value before any branch reads
			// it.
			parser.nextToken();
			if (MOSAIC_METHOD_KEY.equals(fieldname)) {
				// Method names are matched exactly. An unknown or empty name stores -1, the same
				// as not set.
				ret.method = parseMethod(parser.getText());
			} else if (WHERE_KEY.equals(fieldname)) {
				ret.where = parser.getText();
			} else if (SORT_FIELD_KEY.equals(fieldname)) {
				ret.sortField = parser.getText();
			} else if (SORT_VALUE_KEY.equals(fieldname)) {
				ret.sortValue = parser.getText();
			} else if (ASCENDING_KEY.equals(fieldname)) {
				ret.ascending = parser.getBooleanValue();
			} else if (LOCK_RASTER_IDS_KEY.equals(fieldname)) {
				// The value is read as an array: ints are gathered until END_ARRAY, so [] yields
				// an empty array, not null.
				List<Integer> lockRasterIds = new ArrayList<Integer>();
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					lockRasterIds.add(parser.getIntValue());
				}
				ret.lockRasterIds = ArrayUtils.toIntArray(lockRasterIds);
			} else if (VIEWPOINT_KEY.equals(fieldname)) {
				// Only a Point geometry is kept. Any other geometry type leaves viewpoint unset.
				MapGeometry mg = GeometryEngine.jsonToGeometry(parser);
				if (mg != null && mg.getGeometry() instanceof Point) {
					ret.viewpoint = (Point) mg.getGeometry();
				}
			} else if (OBJECT_IDS_KEY.equals(fieldname)) {
				List<Integer> objectIds = new ArrayList<Integer>();
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					objectIds.add(parser.getIntValue());
				}
				ret.objectIds = ArrayUtils.toIntArray(objectIds);
			} else if (MOSAIC_OPERATION_KEY.equals(fieldname)) {
				ret.operation = parseOperation(parser.getText());
			} else if (ITEM_RENDERING_RULE_KEY.equals(fieldname)) {
				ret.itemRenderingRule =  RasterFunction.fromJson(parser);
			} else {
				parser.skipChildren();
			}
		}
		
		return ret;
	}

	/**
	 * Returns a JSON of the object.
	 * 
	 * @return a JSON string
	 * @exception JsonGenerationException
	 * @exception IOException
	 */
	public String toJson() throws JsonGenerationException, IOException {
		// The JSON is built in memory and returned as one string.
		StringWriter writer = new StringWriter();
		JsonGenerator jsonGen = (new MappingJsonFactory())
				.createJsonGenerator(writer);

		jsonGen.writeStartObject();

		// Only the listed constants write a method. Negative or unknown values write nothing.
		if (this.method >= 0) {
			switch (this.method) {
			case METHOD_ATTRIBUTE:
				jsonGen.writeStringField(MOSAIC_METHOD_KEY,
						ATTRIBUTE_METHOD_KEY);
				break;
			case METHOD_CENTER:
				jsonGen.writeStringField(MOSAIC_METHOD_KEY, CENTER_METHOD_KEY);
				break;
			case METHOD_LOCKRASTER:
				jsonGen.writeStringField(MOSAIC_METHOD_KEY,
						LOCK_RASTER_METHOD_KEY);
				break;
			case METHOD_NADIR:
				jsonGen.writeStringField(MOSAIC_METHOD_KEY, NADIR_METHOD_KEY);
				break;
			case METHOD_NONE:
				jsonGen.writeStringField(MOSAIC_METHOD_KEY, NONE_METHOD_KEY);
				break;
			case METHOD_NORTHWEST:
				jsonGen.writeStringField(MOSAIC_METHOD_KEY,
						NORTHWEST_METHOD_KEY);
				break;
			case METHOD_SEAMLINE:
				jsonGen.writeStringField(MOSAIC_METHOD_KEY,
						SEAMLINE_METHOD_KEY);
				break;
			case METHOD_VIEWPOINT:
				jsonGen.writeStringField(MOSAIC_METHOD_KEY,
						VIEWPOINT_METHOD_KEY);
				break;
			default:
				break;
			}
		}

		// where and sortField are left out when null or empty, while sortValue is written even
		// when it is empty.
		if (StringUtil.isNotEmpty(this.where)) {
			jsonGen.writeStringField(WHERE_KEY, this.where);
		}

		if (StringUtil.isNotEmpty(this.sortField)) {
			jsonGen.writeStringField(SORT_FIELD_KEY, this.sortField);
		}

		if (this.sortValue != null) {
			jsonGen.writeStringField(SORT_VALUE_KEY, this.sortValue);
		}

		// ascending is always written, whatever the method.
		jsonGen.writeBooleanField(ASCENDING_KEY, ascending);

		// A null or empty lock raster array is left out of the output.
		if (lockRasterIds != null && lockRasterIds.length > 0) {
			jsonGen.writeObjectField(LOCK_RASTER_IDS_KEY, lockRasterIds);
			
		}

		// fids go out as a single string of comma-separated ids: {3, 5} becomes "[3,5]", and an
		// empty array becomes "[]".
		if (objectIds != null) {
			StringBuilder sb = new StringBuilder();
			boolean fisrt = true;
			sb.append('[');
			for (int id : objectIds) {
				if (fisrt) {
					fisrt = false;
				} else {
					sb.append(',');
				}
				sb.append(id);
			}
			sb.append(']');
			
			jsonGen.writeStringField(OBJECT_IDS_KEY, sb.toString());
		}

		// The point is written as raw geometry JSON using viewpointSpatialReference, which may be
		// null.
		if( viewpoint != null && !viewpoint.isEmpty()) {
			jsonGen.writeFieldName(VIEWPOINT_KEY);
			jsonGen.writeRawValue(GeometryEngine.geometryToJson(
					viewpointSpatialReference, viewpoint));
		}
		
		if (operation >= 0) {
			switch (this.operation) {
			case OPERATION_BLEND:
				jsonGen.writeStringField(MOSAIC_OPERATION_KEY, BLEND_OPERATION_KEY);
				break;
			case OPERATION_FIRST:
				jsonGen.writeStringField(MOSAIC_OPERATION_KEY, FIRST_OPERATION_KEY);
				break;
			case OPERATION_LAST:
				jsonGen.writeStringField(MOSAIC_OPERATION_KEY, LAST_OPERATION_KEY);
				break;
			case OPERATION_MAX:
				jsonGen.writeStringField(MOSAIC_OPERATION_KEY, MAX_OPERATION_KEY);
				break;
			case OPERATION_MEAN:
				jsonGen.writeStringField(MOSAIC_OPERATION_KEY, MEAN_OPERATION_KEY);
				break;
			case OPERATION_MIN:
				jsonGen.writeStringField(MOSAIC_OPERATION_KEY, MIN_OPERATION_KEY);
				break;
			case OPERATION_SUM:
				jsonGen.writeStringField(MOSAIC_OPERATION_KEY, SUM_OPERATION_KEY);
				break;
			default:
				break;
			}
		}
		
        if (this.itemRenderingRule != null) {
        	jsonGen.writeFieldName(ITEM_RENDERING_RULE_KEY);
        	// The rendering rule's own JSON is inserted as a raw value, without re-parsing.
        	jsonGen.writeRawValue(itemRenderingRule.toJson());
        }
        
		jsonGen.writeEndObject();
		// Closing flushes the generator into the writer; reading the buffer before this could miss
		// text.
		jsonGen.close();

		return writer.getBuffer().toString();
	}
	
	@Override
	public int hashCode() {
		// hashCode covers the same fields as equals, and compares arrays by content so equal rules
		// hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + (ascending ? 1231 : 1237);
		result = prime * result + Arrays.hashCode(lockRasterIds);
		result = prime * result + method;
		result = prime * result + Arrays.hashCode(objectIds);
		result = prime * result + operation;
		result = prime * result
				+ ((sortField == null) ? 0 : sortField.hashCode());
		result = prime * result
				+ ((sortValue == null) ? 0 : sortValue.hashCode());
		result = prime * result + ((viewpoint == null) ? 0 : viewpoint.hashCode());
		result = prime
				* result
				+ ((viewpointSpatialReference == null) ? 0
						: viewpointSpatialReference.hashCode());
		result = prime * result + ((where == null) ? 0 : where.hashCode());
		result = prime * result + ((itemRenderingRule == null) ? 0 : itemRenderingRule.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Classes must match exactly, so a subclass instance never equals a MosaicRule.
		if (getClass() != obj.getClass())
			return false;
		MosaicRule other = (MosaicRule) obj;
		if (ascending != other.ascending)
			return false;
		if (!Arrays.equals(lockRasterIds, other.lockRasterIds))
			return false;
		if (method != other.method)
			return false;
		if (!Arrays.equals(objectIds, other.objectIds))
			return false;
		if (operation != other.operation)
			return false;
		if (sortField == null) {
			if (other.sortField != null)
				return false;
		} else if (!sortField.equals(other.sortField))
			return false;
		if (sortValue == null) {
			if (other.sortValue != null)
				return false;
		} else if (!sortValue.equals(other.sortValue))
			return false;
		if (viewpoint == null) {
			if (other.viewpoint != null)
				return false;
		} else if (!viewpoint.equals(other.viewpoint))
			return false;
		if (viewpointSpatialReference == null) {
			if (other.viewpointSpatialReference != null)
				return false;
		} else if (!viewpointSpatialReference
				.equals(other.viewpointSpatialReference))
			return false;
		if (where == null) {
			if (other.where != null)
				return false;
		} else if (!where
				.equals(other.where))
			return false;
		if (itemRenderingRule == null) {
			if (other.itemRenderingRule != null)
				return false;
		} else if (!itemRenderingRule.equals(other.itemRenderingRule))
			return false;
		
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("MosaicRule [ascending=");
		builder.append(ascending);
		builder.append(", lockRasterIds=");
		// Only the first three ids are shown: {1, 2, 3, 4} prints as [1, 2, 3].
		builder.append(lockRasterIds != null ? Arrays.toString(Arrays.copyOf(
				lockRasterIds, Math.min(lockRasterIds.length, 3))) : null);
		builder.append(", method=");
		builder.append(method);
		builder.append(", objectIds=");
		builder.append(objectIds != null ? Arrays.toString(Arrays.copyOf(
				objectIds, Math.min(objectIds.length, 3))) : null);
		builder.append(", operation=");
		builder.append(operation);
		builder.append(", sortField=");
		builder.append(sortField);
		builder.append(", sortValue=");
		builder.append(sortValue);
		builder.append(", viewpoint=");
		builder.append(viewpoint);
		builder.append(", where=");
		builder.append(where);
		builder.append(", viewpointSpatialReference=");
		builder.append(viewpointSpatialReference);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * This is the reverse of the method switch in toJson. Null, empty or unknown text gives -1.
	 */
	private static int parseMethod(String methodStr) {
		int ret = -1;

		if (StringUtil.isNotEmpty(methodStr)) {
			if (methodStr.equals(ATTRIBUTE_METHOD_KEY)) {
				ret = METHOD_ATTRIBUTE;
			} else if (methodStr.equals(CENTER_METHOD_KEY)) {
				ret = METHOD_CENTER;
			} else if (methodStr.equals(NONE_METHOD_KEY)) {
				ret = METHOD_NONE;
			} else if (methodStr.equals(LOCK_RASTER_METHOD_KEY)) {
				ret = METHOD_LOCKRASTER;
			} else if (methodStr.equals(NADIR_METHOD_KEY)) {
				ret = METHOD_NADIR;
			} else if (methodStr.equals(NORTHWEST_METHOD_KEY)) {
				ret = METHOD_NORTHWEST;
			} else if (methodStr.equals(SEAMLINE_METHOD_KEY)) {
				ret = METHOD_SEAMLINE;
			} else if (methodStr.equals(VIEWPOINT_METHOD_KEY)) {
				ret = METHOD_VIEWPOINT;
			}
		}

		return ret;
	}

	/**
	 * This is the reverse of the operation switch in toJson. Null, empty or unknown text gives -1.
	 */
	private static int parseOperation(String operationStr) {
		int ret = -1;

		if (StringUtil.isNotEmpty(operationStr)) {
			if (operationStr.equals(FIRST_OPERATION_KEY)) {
				ret = OPERATION_FIRST;
			} else if (operationStr.equals(LAST_OPERATION_KEY)) {
				ret = OPERATION_LAST;
			} else if (operationStr.equals(BLEND_OPERATION_KEY)) {
				ret = OPERATION_BLEND;
			} else if (operationStr.equals(MAX_OPERATION_KEY)) {
				ret = OPERATION_MAX;
			} else if (operationStr.equals(MEAN_OPERATION_KEY)) {
				ret = OPERATION_MEAN;
			} else if (operationStr.equals(MIN_OPERATION_KEY)) {
				ret = OPERATION_MIN;
			} else if (operationStr.equals(SUM_OPERATION_KEY)) {
				ret = OPERATION_SUM;
			}
		}

		return ret;
	}	
}
