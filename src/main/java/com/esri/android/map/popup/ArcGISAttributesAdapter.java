package com.esri.android.map.popup;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.map.CodedValueDomain;
import com.esri.core.map.Domain;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.RangeDomain;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Defines a base class for an Adapter that provides the attributes of a
 * {@link Popup}. The attribute names and values are taken from the popup info
 * and the feature of the {@link Popup}.
 * 
 * This adapter applies the style specified in {@link ArcGISPopupStyle}.
 * 
 * The layout used for an attribute is chosen by its field type and can be set
 * with {@link #setCodedValueLayoutResourceId(int, int, int)},
 * {@link #setRangeValueLayoutResourceId(int, int, int)},
 * {@link #setDateLayoutResourceId(int, int, int)} and
 * {@link #setEditTextLayoutResourceId(int, int, int)}. Each layout resource
 * names a view for the label of the attribute and a view for its value.
 */
public abstract class ArcGISAttributesAdapter implements Adapter {

	/**
	 * Negative ids mark the built-in layouts. createLayout inflates any id above zero as a layout
	 * resource, so these values must stay at or below zero.
	 */
	static final protected int DEFAULT_CODED_VALUE_LAYOUT = -2;
	static final protected int DEFAULT_RANGE_VALUE_LAYOUT = -3;
	static final protected int DEFAULT_DATE_LAYOUT = -4;
	static final protected int DEFAULT_EDIT_TEXT_LAYOUT = -5;

	/**
	 * Default label and value view ids used by the built-in layouts.
	 */
	static final protected int FIELD_LABEL_ID = 1;
	static final protected int FIELD_VALUE_ID = 2;

	static protected enum FIELD_TYPE {
		CODED_VALUE_DOMAIN, RANGE_DOMAIN, DATE, TEXT, UNSUPPORTED
	}

	protected class AttributeInfo {
		public PopupFieldInfo fieldInfo;
		public Field field;
		public Domain domain;
		public Object value;
	}

	/**
	 * Pairs a layout with the ids of the views inside it that show the label and the value.
	 */
	protected class LayoutResource {
		public int mId;
		public int mLabelViewId;
		public int mValueViewId;

		public LayoutResource(int id, int labelViewId, int valueViewId) {
			mId = id;
			mLabelViewId = labelViewId;
			mValueViewId = valueViewId;
		}

		/**
		 * Ids above zero are inflated through mContext, which must then be an Activity or the cast
		 * throws ClassCastException. Zero and unknown negative ids fall through to the default
		 * text layout.
		 */
		public ViewGroup createLayout() {
			if (mId > 0) {
				Activity activity = (Activity) mContext;
				return (ViewGroup) activity.getLayoutInflater().inflate(
						mId, null);
			}
			switch (mId) {
			case DEFAULT_DATE_LAYOUT:
				return createDefaultLayout(FIELD_TYPE.DATE);
			case DEFAULT_RANGE_VALUE_LAYOUT:
				return createDefaultLayout(FIELD_TYPE.RANGE_DOMAIN);
			case DEFAULT_CODED_VALUE_LAYOUT:
				return createDefaultLayout(FIELD_TYPE.CODED_VALUE_DOMAIN);
			case DEFAULT_EDIT_TEXT_LAYOUT:
			default:
				return createDefaultLayout(FIELD_TYPE.TEXT);
			}
		}
	};

	public static class FieldLabelView extends TextView implements
			ArcGISPopupStyle.IPopupStylable {
		/**
		 * Padding is given in dp (top 15, right 10, bottom 5) and converted to pixels. Registering
		 * after applyStyle lets later style changes restyle this label.
		 */
		public FieldLabelView(Context context, String label, ArcGISPopupStyle style) {
			super(context);
			int rightPadding = 10;
			setPadding(0, PopupUtil.convertDpInPixels(context, 15), PopupUtil.convertDpInPixels(context, rightPadding), PopupUtil.convertDpInPixels(context, 5));
			applyStyle(style, ArcGISPopupStyle.STYLE_ELEMENT.FIELD_LABEL);
			setText(label);
			style.registerStylable(this);
		}

		public Set<ArcGISPopupStyle.STYLE_ELEMENT> getRegisteredStyle() {
			return EnumSet
					.of(ArcGISPopupStyle.STYLE_ELEMENT.FIELD_LABEL);
		}

		public void applyStyle(ArcGISPopupStyle style, ArcGISPopupStyle.STYLE_ELEMENT styleElement) {
			setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					style.getFieldLabelFontSize());
			setTypeface(style.getFieldLabelFontType(),
					style.getFieldLabelFontStyle());
			setTextColor(style.getFieldLabelColor());
		}
	}

	public static class SeparatorView extends View implements
			ArcGISPopupStyle.IPopupStylable {
		public SeparatorView(Context context, ArcGISPopupStyle style) {
			super(context);
			applyStyle(style, ArcGISPopupStyle.STYLE_ELEMENT.SEPARATOR);
			style.registerStylable(this);
		}

		public Set<ArcGISPopupStyle.STYLE_ELEMENT> getRegisteredStyle() {
			return EnumSet
					.of(ArcGISPopupStyle.STYLE_ELEMENT.SEPARATOR);
		}

		/**
		 * With a custom separator, this view stops tracking the style and swaps itself for the
		 * custom view at the same index. Without a parent it is only unregistered. Otherwise the
		 * separator's height comes from getFieldSeparatorWidth.
		 */
		public void applyStyle(ArcGISPopupStyle style, ArcGISPopupStyle.STYLE_ELEMENT styleElement) {
			setVisibility(style.isShowFieldSeparator() ? View.VISIBLE
					: View.GONE);
			if (style.getCustomFieldSeparator() != null) {
				// Remove all tracking of this view as it is being removed
				style.unregisterStylable(this);
				ViewGroup parent = (ViewGroup) getParent();
				
				if (parent != null) {
					int index = parent.indexOfChild(this);
					// Replace this separator with the custom separator at the same position
					parent.removeView(this);
					parent.addView(style.getCustomFieldSeparator(), index);
					parent.postInvalidate();

				}
			} else {
				setBackgroundColor(style.getFieldSeparatorColor());
				setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, style
								.getFieldSeparatorWidth()));
			}
		}
	}

	// Context needed by this adapter
	protected Context mContext;
	// The popup whose attributes is provided by this adapter.
	protected Popup mPopup;
	// Attribute values keyed by attribute name.
	protected Map<String, Object> mAttributes;
	// Used for formatting the value of the attribute specified for a
	// field based on the field type and popup pattern specified for the
	// field.
	protected ArcGISValueFormat mValueFormat;
	// The feature type corresponding to the editing feature.
	protected FeatureType mFeatureType;
	// Layout resource id of the date picker.
	protected int mDatePickerResourceId;

	/**
	 * Field names in display order, indexed by adapter position. Stays null until reset finds
	 * names, and getCount then reports 0.
	 */
	private ArrayList<String> attributeNames;
	/**
	 * In dp; getPaddingInPixels converts it for the screen.
	 */
	private int paddingDp = 48;

	// Data-binding
	private final DataSetObservable mDataSetObservable = new DataSetObservable();

	protected LayoutResource mEditTextResource;
	protected LayoutResource mRangeValueResource;
	protected LayoutResource mCodedValueResource;
	protected LayoutResource mDateResource;

	/**
	 * mPopup must be set before reset(), which reads its popup info and feature.
	 */
	ArcGISAttributesAdapter(Context context, Popup popup) {
		mContext = context;
		mPopup = popup;
		mValueFormat = new ArcGISValueFormat(popup);
		reset();
	}

	/**
	 * Creates the default resource for a type on first use unless a setter has already set one.
	 * UNSUPPORTED shares the text layout.
	 */
	protected LayoutResource getLayoutResource(FIELD_TYPE type) {
		switch (type) {
		case CODED_VALUE_DOMAIN:
			if (mCodedValueResource == null) {
				mCodedValueResource = new LayoutResource(
						DEFAULT_CODED_VALUE_LAYOUT, FIELD_LABEL_ID,
						FIELD_VALUE_ID);
			}
			return mCodedValueResource;
		case RANGE_DOMAIN:
			if (mRangeValueResource == null) {
				mRangeValueResource = new LayoutResource(
						DEFAULT_RANGE_VALUE_LAYOUT, FIELD_LABEL_ID,
						FIELD_VALUE_ID);
			}
			return mRangeValueResource;
		case DATE:
			if (mDateResource == null) {
				mDateResource = new LayoutResource(DEFAULT_DATE_LAYOUT,
						FIELD_LABEL_ID, FIELD_VALUE_ID);
			}
			return mDateResource;
		case TEXT:
		case UNSUPPORTED:
		default:
			if (mEditTextResource == null) {
				mEditTextResource = new LayoutResource(
						DEFAULT_EDIT_TEXT_LAYOUT, FIELD_LABEL_ID,
						FIELD_VALUE_ID);
			}
			return mEditTextResource;
		}
	}

	/**
	 * Replaces the resource returned by getLayoutResource for later layouts.
	 */
	public void setCodedValueLayoutResourceId(int layoutId, int labelViewId,
			int valueViewId) {
		mCodedValueResource = new LayoutResource(layoutId, labelViewId,
				valueViewId);
	}

	public void setRangeValueLayoutResourceId(int layoutId, int labelViewId,
			int valueViewId) {
		mRangeValueResource = new LayoutResource(layoutId, labelViewId,
				valueViewId);
	}

	public void setDateLayoutResourceId(int layoutId, int labelViewId,
			int valueViewId) {
		mDateResource = new LayoutResource(layoutId, labelViewId, valueViewId);
	}
	
	public void setDatePickerLayoutResourceId(int datePickerId){
		mDatePickerResourceId = datePickerId;
	}

	public void setEditTextLayoutResourceId(int layoutId, int labelViewId,
			int valueViewId) {
		mEditTextResource = new LayoutResource(layoutId, labelViewId,
				valueViewId);
	}

	/**
	 * Given the attribute info, returns the field type according to its domain
	 * and the type of the field.
	 * 
	 * @param attrInfo
	 *            Attribute info whose field type is determined.
	 * @return field type
	 */
	protected FIELD_TYPE determineFieldType(AttributeInfo attrInfo) {
		// Without a field, the attribute is shown as text.
		FIELD_TYPE type = FIELD_TYPE.TEXT;
		if (attrInfo.field == null) {
			return type;
		}

		// With a feature type, the domain is only used for the type id field
		// or when the feature type has domains of its own.
		boolean typeOK = true;
		if (mFeatureType != null) {
			// Popup info of another type is wrapped so its type id field can be read.
			ArcGISPopupInfo arcgisPopupInfo = (mPopup.popupInfo instanceof ArcGISPopupInfo) ? (ArcGISPopupInfo) mPopup.popupInfo
					: new ArcGISPopupInfo(mPopup.popupInfo);

			String fieldName = attrInfo.field.getName();
			// A null field name leaves typeOK true. The comparison ignores case.
			if (fieldName != null
					&& !fieldName.equalsIgnoreCase(arcgisPopupInfo
							.getTypeIdField())) {
				if (mFeatureType.getDomains() == null || mFeatureType.getDomains().isEmpty()) {
					typeOK = false;
				}
			}
		}

		// This code-based type stays when the domain is ignored or is a range domain on any other
		// code.
		type = fieldTypeFromCode(attrInfo.field.getFieldType());

		// Get the correct type based on the domain
		if (typeOK && attrInfo.domain != null) {
			// A coded-value domain overrides the code-based type, including DATE.
			if (attrInfo.domain instanceof CodedValueDomain) {
				type = FIELD_TYPE.CODED_VALUE_DOMAIN;
			} else if (attrInfo.domain instanceof RangeDomain
					&& (attrInfo.field.getFieldType() == 10 || attrInfo.field
							.getFieldType() == 20)) {
				// Range domains are used only for these field type codes
				type = FIELD_TYPE.RANGE_DOMAIN;
			}
		}
		return type;
	}

	/**
	 * Given a field type code, converts it to the local field type.
	 * 
	 * @param fieldType
	 *            Code representing the field type
	 * @return Local field type
	 */
	private FIELD_TYPE fieldTypeFromCode(int fieldType) {
		// Codes not listed here, including negative ones, map to TEXT.
		FIELD_TYPE type = FIELD_TYPE.TEXT;
		switch (fieldType) {
		case 50:
			type = FIELD_TYPE.DATE;
			break;
		case 70:
		case 80:
		case 90:
		case 100:
		case 110:
		case 120:
		case 130:
			type = FIELD_TYPE.UNSUPPORTED;
			break;
		default:
			type = FIELD_TYPE.TEXT;
		}
		return type;
	}

	/**
	 * Given the position, returns the attribute info for that position.
	 * 
	 * @param position
	 *            List index for which the attribute info has to be returned
	 * @return attribute info. May contain null for fields that have no domain.
	 */
	protected AttributeInfo getAttributeInfo(int position) {
		// Field and domain are filled only for ArcGISPopupInfo, and the domain also needs a field
		// info. A position past the end gives a null name. A negative position throws from
		// ArrayList.get.
		PopupInfo popupInfo = mPopup.popupInfo;
		AttributeInfo attributeInfo = new AttributeInfo();
		String fieldName = getAttributeName(position);
		if (popupInfo != null) {
			attributeInfo.fieldInfo = popupInfo.getFieldInfo(fieldName);
			if (popupInfo instanceof ArcGISPopupInfo) {
				attributeInfo.field = ((ArcGISPopupInfo) popupInfo)
						.getField(fieldName);
				attributeInfo.domain = (attributeInfo.fieldInfo == null) ? null
						: mValueFormat.getDomain(mFeatureType,
								attributeInfo.fieldInfo, attributeInfo.field);
			}
		}
		// Read from the edited copy in mAttributes, not from the feature.
		attributeInfo.value = getAttributeValue(fieldName);
		return attributeInfo;
	}

	/**
	 * Creates the default layout for the given field type.
	 * 
	 * @param type
	 *            Field type showed by this view
	 * @return Viewgroup showing the field for the given type.
	 */
	abstract protected ViewGroup createDefaultLayout(FIELD_TYPE type);

	/**
	 * Refreshes the selected attribute.
	 */
	public abstract void refresh();

	/**
	 * Register an observer that is called when changes happen to the data used
	 * by this adapter.
	 * 
	 * @param observer
	 *            the object that gets notified when the data set changes.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.registerObserver(observer);
	}

	/**
	 * Unregister an observer that has previously been registered with this
	 * adapter via {@link #registerDataSetObserver}.
	 * 
	 * @param observer
	 *            the object to unregister.
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.unregisterObserver(observer);
	}

	/**
	 * Notifies the attached View that the underlying data has been changed and
	 * it should refresh itself.
	 */
	public void notifyDataSetChanged() {
		mDataSetObservable.notifyChanged();
	}

	/**
	 * Notifies the attached View that the underlying data is no longer valid.
	 */
	public void notifyDataSetInvalidated() {
		mDataSetObservable.notifyInvalidated();
	}

	/**
	 * Returns {@link #paddingDp} converted to pixels for the current screen.
	 * 
	 * @return Padding based on the current resolution.
	 */
	int getPaddingInPixels() {
		return PopupUtil.convertDpInPixels(mContext, paddingDp);
	}

	/**
	 * Resets the mappings. Must be called when the popup/popupInfo/feature
	 * changes.
	 */
	public void reset() {
		if (mPopup.popupInfo != null) {
			// Throws ClassCastException if getFieldInfos returns a map of another class. Its key
			// order sets the display order.
			LinkedHashMap<String, PopupFieldInfo> fieldInfos = (LinkedHashMap<String, PopupFieldInfo>) mPopup.popupInfo
					.getFieldInfos();
			if (fieldInfos != null && !fieldInfos.isEmpty()) {
				// Take the field names from the popup info when it has any.
				attributeNames = new ArrayList<String>(fieldInfos.keySet());
			}
		}
		// Without a feature or its attributes, mAttributes keeps its previous value, which is null
		// the first time.
		if (mPopup.feature != null && mPopup.feature.getAttributes() != null) {
			if (attributeNames == null) {
				// The feature's own names are used only when the popup info gives none.
				attributeNames = new ArrayList<String>(mPopup.feature.getAttributes()
						.keySet());
			}
			if (attributeNames != null) {
				// A separate copy of the values, so edits leave the feature untouched and
				// getChangedAttributes can compare against it.
				mAttributes = new LinkedHashMap<String, Object>(
						attributeNames.size());
				for (String fieldName : attributeNames) {
					mAttributes.put(fieldName,
							mPopup.feature.getAttributeValue(fieldName));
				}
			} else {
				mAttributes = new LinkedHashMap<String, Object>(0);
			}
		}

		// Get the feature type from the value of the type id field.
		if (mPopup.popupInfo != null
				&& mPopup.popupInfo instanceof ArcGISPopupInfo) {
			ArcGISPopupInfo arcPopupInfo = (ArcGISPopupInfo) mPopup.popupInfo;
			String typeIdField = arcPopupInfo.getTypeIdField();
			if (typeIdField != null && !typeIdField.isEmpty()) {
				String typeId = String
						.valueOf(getAttributeValue(typeIdField));
				mFeatureType = arcPopupInfo.getType(typeId);
			}
		}
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions (see getItemId), so they hold only while attributeNames is unchanged.
		return true;
	}

	public boolean areAllItemsEnabled() {
		return true;
	}

	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public int getCount() {
		return (attributeNames == null) ? 0 : attributeNames.size();
	}

	public String getAttributeName(int position) {
		return (position >= getCount()) ? null : attributeNames.get(position);
	}

	public Object getAttributeValue(String name) {
		return (mAttributes == null) ? null : mAttributes.get(name);
	}

	@Override
	public Object getItem(int position) {
		String attributeName = getAttributeName(position);
		return getAttributeValue(attributeName);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Gets all attributes that have been changed by the user.
	 * @return A hash map of attribute name-attribute value pairs.
	 */
	Map<String, Object> getChangedAttributes() {
		// Reports only fields that the popup info knows, whose type is supported, and that are
		// visible and editable. Example: original 5 edited to 5 is skipped. Original 5 edited to
		// null on a nullable field maps the key to null. Callers must use containsKey to tell that
		// case apart from an absent key.
		Map<String, Object> hm = new HashMap<String, Object>();
		ArcGISPopupInfo arcgisPopupinfo = null;
		if(!(mPopup.popupInfo instanceof ArcGISPopupInfo)){
			arcgisPopupinfo = new ArcGISPopupInfo(mPopup.popupInfo);
		} else{
			arcgisPopupinfo = (ArcGISPopupInfo) mPopup.popupInfo;
		}
		

		// Throws NullPointerException if reset never filled mAttributes.
		for (String key : mAttributes.keySet()) {
			
			// shouldn't be able to edit a field not in the feature entities field list
			Field field = arcgisPopupinfo.getField(key);
			if(field == null){
				continue;
			}
			
			// skip fields of unsupported types
			FIELD_TYPE type = fieldTypeFromCode(field.getFieldType());
			if(type == FIELD_TYPE.UNSUPPORTED){
				continue;
			}
			
			// check popup field info for visible/editable
			PopupFieldInfo pfi = arcgisPopupinfo.getFieldInfo(key);
			if (pfi == null || !pfi.isEditable() || !pfi.isVisible()) {
				continue;
			}
			
			Object o1 = mAttributes.get(key); // edited value
			Object o2 = mPopup.feature.getAttributeValue(key); // real original value

			if (o1 != null) {
				// only report if there were actual changes
				if (!o1.equals(o2)) {
					hm.put(key, o1);
				}
			} else {
				// report null values only for nullable fields
				if (o2 != null && arcgisPopupinfo.getField(key) != null && arcgisPopupinfo.getField(key).isNullable()) {
						hm.put(key, null);
				}
			}
		}

		return hm;
	}
	
	/**
	 * Builds the whole change map just to test for emptiness.
	 */
	boolean hasChangedAttributes(){
		return !getChangedAttributes().isEmpty();
	}
	
	

}
