package com.esri.core.map.popup;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.Graphic;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Popup settings for a layer. fieldInfos keeps insertion order, so JSON output lists fields in the
 * order they were added or parsed.
 */
public class PopupInfo {
	protected String title;
	protected String description;
	protected LinkedHashMap<String, PopupFieldInfo> fieldInfos = new LinkedHashMap<String, PopupFieldInfo>();
	protected double minScale;
	double maxScale;
	boolean showAttachments;
	private PopupMediaInfo[] mediaInfos;
	AttachmentInfo[] attachmentInfos;

	public PopupInfo() {
	}

	/**
	 * Builds one visible, non-editable entry per attribute, labelled with the attribute name
	 * itself. A null graphic leaves the field list empty.
	 */
	public PopupInfo(Graphic graphic) {
		super();
		if (graphic != null) {
			LinkedHashMap<String, PopupFieldInfo> fInfos = new LinkedHashMap<String, PopupFieldInfo>();
			for (String attr : graphic.getAttributeNames()) {
				PopupFieldInfo info = new PopupFieldInfo();
				info.setFieldName(attr);
				info.setLabel(attr);
				fInfos.put(attr, info);
			}
			setFieldInfos(fInfos);
		}
	}

	/**
	 * Copy constructor.
	 */
	public PopupInfo(PopupInfo popupInfo) {
		// shallow copy
		this.title = popupInfo.title;
		this.description = popupInfo.description;
		// The map is copied but the PopupFieldInfo objects and arrays are shared with the source.
		// maxScale is not copied and stays 0.
		this.fieldInfos.putAll(popupInfo.getFieldInfos());
		this.minScale = popupInfo.minScale;
		this.showAttachments = popupInfo.showAttachments;
		this.mediaInfos = popupInfo.mediaInfos;
		this.attachmentInfos = popupInfo.attachmentInfos;
	}

	/**
	 * Returns the popup window for the features showing attachments when true.
	 */
	public boolean isShowAttachments() {
		return showAttachments;
	}

	/**
	 * Sets the popup window for the features showing attachments when true.
	 */
	public void setShowAttachments(boolean showAttachments) {
		this.showAttachments = showAttachments;
	}

	/**
	 * Returns the minimum scale at which to display the popup.
	 */
	public double getMinScale() {
		return minScale;
	}

	/**
	 * Depicts the minimum scale at which to display the popup.
	 */
	public void setMinScale(double minScale) {
		this.minScale = minScale;
	}

	/**
	 * Returns the maximum scale at which to display the popup.
	 */
	public double getMaxScale() {
		return maxScale;
	}

	/**
	 * Depicts the maximum scale at which to display the popup.
	 */
	public void setMaxScale(double maxScale) {
		this.maxScale = maxScale;
	}

	/**
	 * Returns the popup title that will be used in the popup window.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Depicts the popup title.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns the description that will be used in the popup window.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Specifies the description.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns a copy of the field infos, keyed by field name.
	 */
	public Map<String, PopupFieldInfo> getFieldInfos() {
		// Callers get a new map, so adding or removing entries does not alter this popup; the
		// PopupFieldInfo values are still shared.
		return new LinkedHashMap<String, PopupFieldInfo>(fieldInfos);
	}

	/**
	 * Returns the field info for the given field name.
	 */
	public PopupFieldInfo getFieldInfo(String fieldName) {
		return fieldInfos.get(fieldName);
	}

	/**
	 * Adds the given field infos, keyed by field name.
	 */
	public void setFieldInfos(Map<String, PopupFieldInfo> fieldInfos) {
		// Merges rather than replaces: existing entries stay and a matching field name overwrites
		// the old info.
		this.fieldInfos.putAll(fieldInfos);
	}

	/**
	 * Specifies the list of Popups used to show media such as charts or images
	 * in the popup window.
	 */
	public PopupMediaInfo[] getMediaInfos() {
		return mediaInfos;
	}

	/**
	 * Specifies the list of Popups used to show media such as charts or images
	 * in the popup window.
	 */
	public void setMediaInfos(PopupMediaInfo[] mediaInfos) {
		this.mediaInfos = mediaInfos;
	}

	/**
	 * Lists at most three entries of each collection.
	 */
	@Override
	public String toString() {
		// The field map is never null here, since it is created at declaration and only ever added
		// to.
		return "PopupInfo [title=" + title + ", description=" + description + ", fieldInfos="
				+ (fieldInfos != null ? formatLimitedList(fieldInfos.entrySet(), 3) : null) + ", minScale="
				+ minScale + ", showAttachments=" + showAttachments + ", mediaInfos="
				+ (mediaInfos != null ? Arrays.asList(mediaInfos).subList(0, Math.min(mediaInfos.length, 3)) : null)
				+ ", attachmentInfos="
				+ (attachmentInfos != null ? Arrays.asList(attachmentInfos).subList(0,
						Math.min(attachmentInfos.length, 3)) : null) + ", maxScale=" + maxScale + "]";
	}

	/**
	 * Only title, description, fieldInfos, showAttachments and mediaInfos are read; scale values
	 * and other keys are skipped and keep their defaults.
	 */
	public static PopupInfo fromJson(JsonParser parser) throws Exception {
		if (!EsriJsonUtils.atStartObject(parser)) {
			throw new EsriServiceException("This response cannot be parsed.");
		}

		PopupInfo popupinfo = new PopupInfo();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = parser.getCurrentName();
			JsonToken token = parser.nextToken();
			if ("title".equals(fieldname)) {
				popupinfo.setTitle(parser.getText());
			} else if ("description".equals(fieldname)) {
				popupinfo.setDescription(parser.getText());
			} else if ("fieldInfos".equals(fieldname)) {
				if (!token.equals(JsonToken.VALUE_NULL)) {
					// Each array element is keyed by its fieldName, so a repeated name keeps the
					// later entry but the first position.
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						PopupFieldInfo info = PopupFieldInfo.fromJson(parser);
						popupinfo.fieldInfos.put(info.getFieldName(), info);
					}
				}
			} else if ("showAttachments".equals(fieldname)) {
				popupinfo.showAttachments = parser.getBooleanValue();
			} else if ("mediaInfos".equals(fieldname)) {
				if (!token.equals(JsonToken.VALUE_NULL)) {
					ArrayList<PopupMediaInfo> mediainfos = new ArrayList<PopupMediaInfo>();
					// Expects an array value or null; an empty array sets mediaInfos to a zero-length
					// array rather than null.
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						PopupMediaInfo mediainfo = PopupMediaInfo.fromJson(parser);
						mediainfos.add(mediainfo);
					}
					popupinfo.setMediaInfos(mediainfos.toArray(new PopupMediaInfo[0]));
				}
			} else {
				parser.skipChildren(); // unknown, ignore
			}
		}
		return popupinfo;
	}

	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator generator = EsriJsonUtils.createGenerator(writer);

		generator.writeStartObject();
		if (title != null) {
			generator.writeStringField("title", title);
		}
		if (description != null) {
			generator.writeStringField("description", description);
		}
		if (fieldInfos != null) {
			generator.writeArrayFieldStart("fieldInfos");
			// Each entry's own JSON is inserted as raw text in map order.
			for (PopupFieldInfo info : fieldInfos.values()) {
				generator.writeRawValue(info.toJson());
			}
			generator.writeEndArray();
		}
		generator.writeBooleanField("showAttachments", showAttachments);
		if (mediaInfos != null) {
			generator.writeArrayFieldStart("mediaInfos");
			PopupMediaInfo[] infos = mediaInfos;
			for (PopupMediaInfo info : infos) {
				generator.writeRawValue(info.toJson());
			}
			generator.writeEndArray();
		}
		generator.writeEndObject();
		generator.close();
		return writer.toString();
	}

	/**
	 * Prints at most limit items, e.g. five entries with limit 3 give "[a, b, c]" with no marker
	 * for the rest.
	 */
	private String formatLimitedList(Collection<?> values, int limit) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");

		final Iterator<?> it = values.iterator();
		int index = 0;
		while (it.hasNext() && index < limit) {
			if (index > 0) {
				sb.append(", ");
			}
			sb.append(it.next());
			index++;
		}
		sb.append("]");
		return sb.toString();
	}
}
