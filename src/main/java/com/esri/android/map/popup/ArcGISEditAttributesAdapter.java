/*
 * Turns a popup's attribute list into editable Android views and keeps an edited set of the
 * feature's values in mAttributes. getView chooses a widget for each editable field by its field
 * type: a spinner for coded-value and range domains, a button that opens a date/time dialog for
 * dates, or an EditText with a text watcher for everything else. The widgets write changes back
 * into mAttributes and notify the popup listener. Non-nullable fields left empty are flagged
 * through the Required interface, and the shared invalidCount drives isValid and
 * onPopupValidityChanged. Picking a new value on the type-id field's spinner runs
 * applyFeatureType, which may first ask whether to keep current values or reset to template
 * defaults.
 */
package com.esri.android.map.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.map.CodedValueDomain;
import com.esri.core.map.Domain;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.InheritedDomain;
import com.esri.core.map.RangeDomain;

import java.util.Calendar;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Adds editing and a validity check to the read-only attribute adapter. Validity is the single
 * counter invalidCount, which every Required view in this adapter raises and lowers.
 */
public class ArcGISEditAttributesAdapter extends ArcGISAttributesAdapter implements PopupValid {
	/**
	 * Implemented by the value views that can be flagged as an empty required field. The adapter's
	 * setRequiredState reads getRequiredState first, so each view is counted at most once per
	 * transition.
	 */
	public interface Required {
		public boolean getRequiredState();

		public void setRequiredState(boolean m);
	}

	/**
	 * Modes for applyFeatureType: JUST_CHECK only reports whether any field would be affected;
	 * UPDATE_SUBTYPE clears values that fall outside a changed domain;
	 * UPDATE_SUBTYPE_AND_ATTRIBUTES overwrites affected fields with the template's prototype
	 * values.
	 */
	private enum UPDATE_TYPE {
		JUST_CHECK, UPDATE_SUBTYPE, UPDATE_SUBTYPE_AND_ATTRIBUTES
	}

	/**
	 * Display label given to the null key that getView adds to a nullable coded-value domain, so
	 * the user can pick "no value".
	 */
	protected static final String NULL = "<No value>";
	/**
	 * Number of views currently flagged as required but empty; zero means the popup is valid. It
	 * is shared by all Required views and reset only by refresh.
	 */
	AtomicInteger invalidCount = new AtomicInteger(0);

	/**
	 * Fallback picker layout used when no custom date picker layout resource is set: a DatePicker
	 * stacked above a TimePicker.
	 */
	private class DateTimePickerLayout extends LinearLayout {
		public DatePicker datePicker;
		public TimePicker timePicker;

		public DateTimePickerLayout(Context context) {
			super(context);

			setOrientation(LinearLayout.VERTICAL);

			datePicker = new DatePicker(getContext());
			timePicker = new TimePicker(getContext());
			addView(datePicker, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			addView(timePicker, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
		}
	}

	/**
	 * Dialog that edits one timestamp with a date picker and a time picker, and keeps the chosen
	 * date between minTime and maxTime. The pickers exist only after onCreate, which runs on the
	 * first show, so setTime must be called after show, and the OK and Cancel listeners must be
	 * set before it.
	 */
	public class DateTimePickerDialog extends Dialog implements
			DatePicker.OnDateChangedListener {

		/**
		 * Holds the date chosen so far. setTime and onDateChanged write its date part, and getTime
		 * adds the hour and minute from the time picker.
		 */
		private Calendar calendar;
		private View pickerView;
		private DatePicker datePicker;
		private TimePicker timePicker;
		/**
		 * Bounds in epoch milliseconds. The extreme long values mean no bound, and onDateChanged
		 * skips the check for them.
		 */
		private long minTime = Long.MIN_VALUE, maxTime = Long.MAX_VALUE;

		private Button okButton, cancelButton;
		private View.OnClickListener okListener, cancelListener;

		public DateTimePickerDialog(Context context, String title) {
			super(context);
			super.setTitle(title);
		}

		/**
		 * Builds a scroll view with the picker view and a row of OK and Cancel buttons. The button
		 * listeners are read here, so setting them after the dialog was first shown has no effect
		 * on the buttons.
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			ScrollView sv = new ScrollView(getContext());

			LinearLayout ll = new LinearLayout(getContext());
			ll.setOrientation(LinearLayout.VERTICAL);

			// A custom layout is inflated through the Activity's inflater, so mContext must be an
			// Activity or the cast throws. Only the direct children of the inflated root are
			// searched for the two pickers.
			if (mDatePickerResourceId > 0) {
				pickerView = ((Activity) mContext).getLayoutInflater().inflate(
						mDatePickerResourceId, null);
				// A nested or non-group layout leaves a picker null, and setTime or getTime would
				// then fail on it.
				if (pickerView instanceof ViewGroup) {
					for (int i = 0; i < ((ViewGroup) pickerView)
							.getChildCount(); i++) {
						View v = ((ViewGroup) pickerView).getChildAt(i);
						if (v instanceof DatePicker)
							datePicker = (DatePicker) v;
						else if (v instanceof TimePicker) {
							timePicker = (TimePicker) v;
						}
					}
				}
			} else {
				// Without a custom layout the built-in two-picker layout is used and its pickers
				// are taken directly.
				pickerView = new DateTimePickerLayout(getContext());
				datePicker = ((DateTimePickerLayout) pickerView).datePicker;
				timePicker = ((DateTimePickerLayout) pickerView).timePicker;
			}
			ll.addView(pickerView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			LinearLayout buttonLayout = new LinearLayout(getContext());
			buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
			okButton = new Button(getContext());
			okButton.setText(android.R.string.ok);
			// The weight of 1 on both buttons splits the row evenly between OK and Cancel.
			okButton.setOnClickListener(okListener);
			cancelButton = new Button(getContext());
			cancelButton.setText(android.R.string.cancel);
			cancelButton.setOnClickListener(cancelListener);

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.weight = 1f;
			buttonLayout.addView(okButton, layoutParams);
			buttonLayout.addView(cancelButton, layoutParams);

			ll.addView(buttonLayout, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			sv.addView(ll);
			setContentView(sv);
		}

		/**
		 * Must be called before the first show, because onCreate attaches the listener to the
		 * button.
		 */
		public void setOkOnClickListener(View.OnClickListener listener) {
			okListener = listener;
		}

		public void setCancelOnClickListener(View.OnClickListener listener) {
			cancelListener = listener;
		}

		/**
		 * Returns the calendar's date with the time picker's hour and minute. Seconds and
		 * milliseconds keep whatever setTime last loaded, because only the hour and minute fields
		 * are overwritten.
		 */
		public long getTime() {
			if (calendar == null) {
				calendar = Calendar.getInstance();
			}
			// The date part is not read from the date picker here; it is already in calendar from
			// setTime or onDateChanged.
			calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
			calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
			return calendar.getTimeInMillis();
		}

		/**
		 * Loads a timestamp into both pickers. Passing this to datePicker.init routes later date
		 * changes to onDateChanged, which keeps calendar and the bounds in step.
		 */
		public void setTime(long value) {
			if (calendar == null) {
				calendar = Calendar.getInstance();
			}
			calendar.setTimeInMillis(value);
			datePicker.init(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH), this);
			timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		}

		long getMinTime() {
			return minTime;
		}

		void setMinTime(long minTime) {
			this.minTime = minTime;
		}

		long getMaxTime() {
			return maxTime;
		}

		void setMaxTime(long maxTime) {
			this.maxTime = maxTime;
		}

		/**
		 * Copies the picked day into calendar and clamps it to the bounds. Because calendar still
		 * holds the current hour and minute, the comparison uses the full timestamp, so a day
		 * equal to the bound's day can still count as past it.
		 */
		@Override
		public void onDateChanged(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			if (calendar == null) {
				calendar = Calendar.getInstance();
			}
			// Only year, month and day change; the time of day stays as it was.
			calendar.set(year, monthOfYear, dayOfMonth);
			// When the picked date is past maxTime, a toast shows the maximum date, and both the
			// picker and calendar are reset to the maximum's year, month and day.
			if (maxTime < Long.MAX_VALUE
					&& maxTime < calendar.getTimeInMillis()) {
				Calendar max = Calendar.getInstance();
				max.setTimeInMillis(maxTime);

				Toast.makeText(getContext(),
						Popup.getPopupString("ags_cannot_exceed_maximum_date", mContext)
						+ ": "
						+ ArcGISValueFormat.dateFormat.format(max
								.getTime()),
						Toast.LENGTH_SHORT).show();
				// Re-initialising with this as the listener keeps the clamped value wired to the
				// same callback.
				datePicker.init(max.get(Calendar.YEAR),
						max.get(Calendar.MONTH),
						max.get(Calendar.DAY_OF_MONTH), this);
				calendar.set(max.get(Calendar.YEAR), max.get(Calendar.MONTH),
						max.get(Calendar.DAY_OF_MONTH));
			} else if (minTime > Long.MIN_VALUE
					&& minTime > calendar.getTimeInMillis()) {
				Calendar min = Calendar.getInstance();
				min.setTimeInMillis(minTime);
				Toast.makeText(getContext(),
						Popup.getPopupString("ags_cannot_exceed_minimum_date", mContext)
						+ ": "
						+ ArcGISValueFormat.dateFormat.format(min
								.getTime()),
						Toast.LENGTH_SHORT).show();
				datePicker.init(min.get(Calendar.YEAR),
						min.get(Calendar.MONTH),
						min.get(Calendar.DAY_OF_MONTH), this);
				calendar.set(min.get(Calendar.YEAR), min.get(Calendar.MONTH),
						min.get(Calendar.DAY_OF_MONTH));
			}

		}
	}

	/**
	 * Background for editable text fields: a filled rectangle in the popup background colour with
	 * a bottom line and short end ticks, drawn red with a "!" mark while the field is flagged
	 * invalid.
	 */
	protected class EditTextBackgroundDrawable extends ShapeDrawable {

		/**
		 * Line width in pixels, also used as the inset of the spinner arrow in the subclass.
		 */
		public static final int STROKE_WIDTH = 2;

		/**
		 * Set by the Required views to switch the red invalid look on and off; it takes effect on
		 * the next draw.
		 */
		boolean invalid = false;

		public EditTextBackgroundDrawable() {
			super(new RectShape());
		}

		/**
		 * The style is read on every draw, so colour changes show without replacing the drawable.
		 */
		@Override
		public void draw(Canvas canvas) {
			ArcGISPopupStyle style = (ArcGISPopupStyle) mPopup.getLayout().getStyle();
			Paint bgPaint = new Paint();
			Rect r = getBounds();
			RectF bgRect = new RectF(r.left, r.top, r.right, r.bottom);
			bgPaint.setAntiAlias(true);
			bgPaint.setColor(style.getPopupBackgroundColor());
			bgPaint.setStyle(Paint.Style.FILL);

			canvas.drawRect(bgRect, bgPaint);

			Paint linePaint = new Paint();
			linePaint.setStrokeWidth(STROKE_WIDTH);
			linePaint.setAntiAlias(true);
			if (invalid)
				linePaint.setColor(Color.RED);
			else
				linePaint.setColor(style.getEditFieldColor());
			linePaint.setStyle(Paint.Style.STROKE);
			// The end ticks are one eighth of the bounds' height; for a 48 px tall field l is 6,
			// and the "!" below is drawn at twice that size, 12 px.
			int l = (r.bottom - r.top) / 8;
			// left line
			canvas.drawLine(r.left, r.bottom - l, r.left, r.bottom, linePaint);
			// bottom line
			canvas.drawLine(r.left, r.bottom, r.right, r.bottom, linePaint);
			// right line
			canvas.drawLine(r.right, r.bottom, r.right, r.bottom - l,
					linePaint);

			if (invalid) {
				Paint textPaint = new Paint();
				textPaint.setColor(Color.RED);
				textPaint.setAntiAlias(true);
				textPaint.setStyle(Paint.Style.STROKE);
				textPaint.setTextAlign(Paint.Align.LEFT);
				textPaint.setTextSize(l * 2);
				textPaint.setTypeface(Typeface
						.create(Typeface.SERIF, Typeface.BOLD));
				// The mark sits 20 px in from the right edge, just above the bottom line.
				canvas.drawText("!", r.right - 20, r.bottom - l, textPaint);
			}
		}
	}

	/**
	 * Spinner background: the text-field look plus a filled triangle in the bottom-right corner,
	 * red while invalid.
	 */
	protected class SpinnerBackgroundDrawable extends EditTextBackgroundDrawable {
		protected SpinnerBackgroundDrawable() {
			super();
		}

		@Override
		public void draw(Canvas canvas) {
			ArcGISPopupStyle style = (ArcGISPopupStyle) mPopup.getLayout().getStyle();
			Paint bgPaint = new Paint();
			Rect r = getBounds();

			// The base background is drawn first so the arrow is painted over it.
			super.draw(canvas);
			// draw a little arrow at the side:
			Path arrowPath = new Path();
			bgPaint.setStyle(Paint.Style.FILL);
			if (invalid)
				bgPaint.setColor(Color.RED);
			else
				bgPaint.setColor(style.getEditFieldColor());
			// The triangle's legs are a third of the height minus the stroke width; for a 48 px
			// spinner that is 16 - 2 = 14 px, starting at the corner inset by 2 px.
			int height = ((r.bottom - r.top) / 3) - STROKE_WIDTH;
			arrowPath.moveTo(r.right - STROKE_WIDTH, r.bottom - STROKE_WIDTH);
			arrowPath.lineTo(r.right - STROKE_WIDTH, r.bottom - height);
			arrowPath.lineTo(r.right - height, r.bottom - STROKE_WIDTH);
			arrowPath.close();
			canvas.drawPath(arrowPath, bgPaint);

		}
	}

	/**
	 * Spinner adapter over an ordered map from coded value (key) to display text. Items are the
	 * keys, and rows show the mapped text.
	 */
	protected class CodedValueSpinnerAdapter implements SpinnerAdapter {

		/**
		 * Snapshot of the keys in map order. It is rebuilt by setKeyValues, and positions index
		 * into it.
		 */
		private String[] keys;
		LinkedHashMap<String, String> keyValues;

		/**
		 * A null map gives an empty adapter. keys is not filled on that path, so getCount reads a
		 * null array.
		 */
		public CodedValueSpinnerAdapter(Map<String, String> values) {
			if (values == null)
				keyValues = new LinkedHashMap<String, String>(0);
			else
				setKeyValues(values);
		}

		/**
		 * Replaces the content while keeping the map object. The key array is rebuilt afterwards
		 * so positions follow the new insertion order.
		 */
		public void setKeyValues(Map<String, String> values) {
			if (keyValues == null)
				keyValues = new LinkedHashMap<String, String>(values == null ? 0
						: values.size());
			else
				keyValues.clear();
			if (values != null)
				keyValues.putAll(values);
			keys = keyValues.keySet().toArray(new String[] {});
		}

		/**
		 * Finds the spinner position of the attribute's current value by walking the keys in
		 * order. Keys match when both are null, when they are equal strings, or, for field type
		 * 30, when both parse to the same double, so a key "1" matches a value "1.0". When nothing
		 * matches it returns the key count, one past the last item, which getView shows as blank
		 * text.
		 */
		public int getPosition(AttributeInfo info) {
			String value = info.value == null ? null : info.value.toString();
			boolean doubleField = info.field != null
					&& info.field.getFieldType() == 30;
			int position = -1;
			for (String key : keyValues.keySet()) {
				position++;
				// Double.valueOf throws on non-numeric text, so this comparison expects numeric
				// keys and values whenever the field type is 30.
				if ((key == null && value == null)
						|| (key != null && key.equals(value))
						|| (!StringUtil.isEmpty(key)
								&& !StringUtil.isEmpty(value)
								&& doubleField && Double.valueOf(key).equals(
										Double.valueOf(value)))) {
					return position;
				}
			}
			return position + 1;
		}

		/**
		 * Reuses a TextViewSpinner when one is passed in; new views get 10 dp of padding on each
		 * side.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextViewSpinner view;
			if (convertView != null && convertView instanceof TextViewSpinner)
				view = (TextViewSpinner) convertView;
			else {
				view = new TextViewSpinner(mContext);
				int padding = PopupUtil.convertDpInPixels(mContext, 10);
				view.setPadding(padding, padding, padding, padding);
			}
			// Positions past the end, such as the not-found position from getPosition, show empty
			// text instead of failing.
			if (position >= getCount())
				view.setText(null);
			else
				view.setText(keyValues.get(getItem(position)));
			return view;
		}

		/**
		 * Observers are not kept, so nothing is notified when setKeyValues changes the content;
		 * the spinner only sees new data after its adapter is set again.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public int getCount() {
			return keys.length;
		}

		/**
		 * Returns the coded key, which may be null for the "<No value>" entry; the listener stores
		 * it directly as the attribute value.
		 */
		@Override
		public String getItem(int position) {
			return position >= getCount() ? null : keys[position];
		}

		@Override
		public long getItemId(int position) {
			return position >= getCount() ? -1 : position;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean isEmpty() {
			return getCount() == 0;
		}

		/**
		 * Rows in the dropdown use the same mapped text as the closed spinner but keep the text
		 * view's default padding.
		 */
		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			TextViewSpinner view;
			if (convertView != null && convertView instanceof TextViewSpinner)
				view = (TextViewSpinner) convertView;
			else {
				view = new TextViewSpinner(mContext);
			}
			view.setText(keyValues.get(getItem(position)));
			return view;
		}
	}

	public ArcGISEditAttributesAdapter(Context context, Popup popup) {
		super(context, popup);
	}

	/**
	 * Returns a new map holding the edited values, so callers can change it without touching the
	 * adapter's state.
	 */
	public Map<String, Object> getAttributes() {
		return new LinkedHashMap<String, Object>(mAttributes);
	}

	/**
	 * Builds the label, separator and value layout for one field. The label gets id 1 and the
	 * value view id 2. The value view depends on the field kind: a spinner for both domain kinds,
	 * a date button for dates, and a flaggable EditText otherwise.
	 */
	@Override
	protected ViewGroup createDefaultLayout(ArcGISAttributesAdapter.FIELD_TYPE type) {
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		ArcGISPopupStyle style = (ArcGISPopupStyle) mPopup.getLayout().getStyle();
		FieldLabelView label = new FieldLabelView(mContext, "", style);
		label.setId(1);
		layout.addView(label);

		// A custom separator from the style takes priority over the default SeparatorView.
		View separator = style.getCustomFieldSeparator() != null ? style
				.getCustomFieldSeparator() : new SeparatorView(mContext,
				style);
		layout.addView(separator);
		View value;
		switch (type) {
		case CODED_VALUE_DOMAIN:
		case RANGE_DOMAIN:
			value = new RequiredSpinner(mContext);
			break;
		case DATE:
			value = new RequiredDateButton(mContext);
			break;
		default:
			value = new DefaultAttributeValueEditText(mContext);
		}
		value.setId(2);
		layout.addView(value);
		return layout;
	}

	/**
	 * Returns null, rather than a view, for fields that are read-only, hidden or of an unsupported
	 * kind. Each supported kind is filled from attributeInfo, and its tag is set to TRUE when the
	 * field is non-nullable. setRequiredState only acts on views tagged TRUE, so nullable fields
	 * are never flagged.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewGroup view = null;
		AttributeInfo attributeInfo = getAttributeInfo(position);
		// A missing field or fieldInfo does not block editing; only an explicit non-editable field
		// or a hidden or non-editable fieldInfo does.
		if ((attributeInfo.field != null ? attributeInfo.field
				.isEditable() : true)
				&& (attributeInfo.fieldInfo != null ? (attributeInfo.fieldInfo
						.isVisible() && attributeInfo.fieldInfo.isEditable())
						: true)) {
			// Wraps plain popup info in ArcGISPopupInfo so the type-id field name can be looked up
			// below.
			ArcGISPopupInfo info = mPopup.popupInfo instanceof ArcGISPopupInfo ? (ArcGISPopupInfo) mPopup.popupInfo
					: new ArcGISPopupInfo(mPopup.popupInfo);
			ArcGISAttributesAdapter.FIELD_TYPE type = determineFieldType(attributeInfo);
			if (type != ArcGISAttributesAdapter.FIELD_TYPE.UNSUPPORTED) {
				LayoutResource layoutResource = getLayoutResource(type);
				view = layoutResource.createLayout();
				TextView labelView = (TextView) view
						.findViewById(layoutResource.mLabelViewId);
				// The label prefers fieldInfo's label, upper-cased in the default locale, and
				// falls back to the raw field name.
				if (attributeInfo.field == null && attributeInfo.fieldInfo == null)
					labelView.setText("");
				else
					labelView
							.setText(attributeInfo.fieldInfo == null ? attributeInfo.field
									.getName()
									: attributeInfo.fieldInfo.getLabel()
											.toUpperCase(Locale.getDefault()));
				switch (type) {
				case CODED_VALUE_DOMAIN:
					Spinner codedValueDomainSpinner = (Spinner) view
							.findViewById(layoutResource.mValueViewId);
					// Without a field the spinner gets no tag and no selection listener, so picks
					// there are neither stored nor validated.
					if (attributeInfo.field != null) {
						codedValueDomainSpinner
								.setTag(attributeInfo.field.isNullable() ? Boolean.FALSE
										: Boolean.TRUE);
						setupSpinnerListener(codedValueDomainSpinner,
								attributeInfo.field.getName());
					}
					// Nullable fields other than the type-id field get an extra null key shown as
					// "<No value>". This put acts on the map returned by getCodedValues.
					Map<String, String> codedValues = ((CodedValueDomain) attributeInfo.domain)
							.getCodedValues();
					if (attributeInfo.field != null) {
						if (!attributeInfo.field.getName().equals(
								info.getTypeIdField())
								&& attributeInfo.field.isNullable()) {
							codedValues.put(null, NULL);
						}
					}
					CodedValueSpinnerAdapter tmpCva = new CodedValueSpinnerAdapter(
							codedValues);
					codedValueDomainSpinner.setAdapter(tmpCva);
					// When the current value matches no key, getPosition returns the count, and
					// that position shows blank text.
					codedValueDomainSpinner.setSelection(tmpCva
							.getPosition(attributeInfo));

					// An empty value on a non-nullable field starts the spinner flagged as
					// required.
					if ((attributeInfo.value == null || String
							.valueOf(attributeInfo.value).length() == 0)
							&& attributeInfo.field != null) {
						setRequiredState(
								codedValueDomainSpinner,
								!attributeInfo.field.isNullable());
					}
					break;
				// Range domains are offered as a list of whole numbers from min to max, with the
				// selection set by offset. For min 5 and a stored value of 8 the position is 3.
				case RANGE_DOMAIN:
					Spinner rangeDomainSpinner = (Spinner) view
							.findViewById(layoutResource.mValueViewId);
					if (attributeInfo.field != null) {
						rangeDomainSpinner
								.setTag(attributeInfo.field.isNullable() ? Boolean.FALSE
										: Boolean.TRUE);
						setupSpinnerListener(rangeDomainSpinner,
								attributeInfo.field.getName());
					}
					double minValue = attributeInfo.domain == null ? Double.MIN_VALUE
							: ((RangeDomain) attributeInfo.domain)
									.getMinValue();
					double maxValue = attributeInfo.domain == null ? Double.MAX_VALUE
							: ((RangeDomain) attributeInfo.domain)
									.getMaxValue();
					rangeDomainSpinner.setAdapter(new RangeSpinnerAdapter(
							minValue, maxValue));
					// The value must parse as a double; non-numeric text throws
					// NumberFormatException from getView.
					if (attributeInfo.value != null) {
						rangeDomainSpinner
								.setSelection((int) (Double
										.parseDouble(attributeInfo.value
												.toString()) - minValue));
					} else if (attributeInfo.field != null)
						setRequiredState(rangeDomainSpinner,
								!attributeInfo.field.isNullable());
					break;
				// Date values are stored as epoch milliseconds. A range domain on the field
				// becomes the dialog's date bounds, cast to long.
				case DATE:
					Button dateButton = (Button) view.findViewById(layoutResource.mValueViewId);
					if (attributeInfo.field != null)
						dateButton
								.setTag(attributeInfo.field.isNullable() ? Boolean.FALSE
										: Boolean.TRUE);

					long rangeDomainMinValue = Long.MIN_VALUE;
					long rangeDomainMaxValue = Long.MAX_VALUE;

					if (attributeInfo.domain != null
							&& (attributeInfo.domain instanceof RangeDomain)) {
						rangeDomainMinValue = (long) ((RangeDomain) attributeInfo.domain)
								.getMinValue();
						rangeDomainMaxValue = (long) ((RangeDomain) attributeInfo.domain)
								.getMaxValue();
					}

					// The current time is only the default when there is no value; the picker
					// loads its start time later through toMillis.
					long value = System.currentTimeMillis();

					// A stored value that is not a whole long leaves the button showing its hint
					// and is not flagged.
					if (attributeInfo.value != null) {
						try {
							value = Long.parseLong(attributeInfo.value.toString());
							if (attributeInfo.field != null)
								dateButton.setText(mValueFormat.formatValue(mFeatureType, value, 
										mPopup.popupInfo.getFieldInfo(attributeInfo.field.getName())));
						} 
						catch (NumberFormatException ex){
							//unable to parse date, will not display value
						}
					} 
					else if (attributeInfo.field != null){
						setRequiredState(dateButton, !attributeInfo.field.isNullable());
					}
					// The listener holds attributeInfo and the bounds, and reuses one dialog for
					// later clicks on this button.
					dateButton.setOnClickListener(new DateButtonOnClickListener(
							attributeInfo, rangeDomainMinValue, rangeDomainMaxValue));
					break;
				// Any other kind is edited as text. A missing field means no name, no length limit
				// (-1) and type 60, which falls through to the plain text watcher.
				default:
					EditText editText = (EditText) view.findViewById(layoutResource.mValueViewId);
					if (attributeInfo.field != null)
						editText.setTag(attributeInfo.field.isNullable() ? Boolean.FALSE
								: Boolean.TRUE);
					setupEditText(
							editText,
							attributeInfo.field == null ? "" : attributeInfo.field.getName(), 
							attributeInfo.field == null ? -1 : attributeInfo.field.getLength(), 
							attributeInfo.field == null ? 60
									: attributeInfo.field.getFieldType(),
							attributeInfo.domain);
					// The value is set after setupEditText has added its watcher, so this first
					// setText reaches the watcher; AttributeTextWatcher skips the modified
					// notification for that first change.
					String displayString = attributeInfo.value == null ? null
							: String.valueOf(attributeInfo.value);
					editText.setText(displayString);
					// The hint is the tooltip when one is present and not empty, otherwise the
					// field label.
					if (attributeInfo.fieldInfo != null)
						editText.setHint(attributeInfo.fieldInfo.getTooltip() != null
								&& !attributeInfo.fieldInfo.getTooltip()
										.equals("") ? attributeInfo.fieldInfo
								.getTooltip() : attributeInfo.fieldInfo.getLabel());

					if ((displayString == null || displayString.length() == 0)
							&& attributeInfo.field != null) {
						setRequiredState(editText, !attributeInfo.field.isNullable());
					}
				}
			}
		}
		return view;
	}

	/**
	 * Flags or unflags a value view, but only when it is Required, its tag is TRUE (non-nullable),
	 * and its state actually changes. The state check keeps invalidCount from being raised twice
	 * for one view.
	 */
	protected void setRequiredState(View requiredView, boolean requiredState) {
		if (requiredView instanceof Required
				&& Boolean.TRUE.equals(requiredView.getTag())) {
			if (((Required) requiredView).getRequiredState() != requiredState)
				((Required) requiredView).setRequiredState(requiredState);
		}
	}

	/**
	 * Shared text-watcher logic: it converts text to the field's value type before storing it in
	 * mAttributes, and reports edits to the popup listener.
	 */
	private abstract class AttributeTextWatcher implements TextWatcher {
		/**
		 * True until the first text change, so the initial setText from getView does not count as
		 * a user edit.
		 */
		private boolean ignoreChange = true;
		int fieldType;
		private String fieldName;

		protected EditText editText;

		public AttributeTextWatcher(EditText et, String fieldName,
				int fieldType) {
			this.fieldType = fieldType;
			this.fieldName = fieldName;
			this.editText = et;
		}

		/**
		 * Stores the text under fieldName. For types 10 and 20 the stored value is an Integer, and
		 * for 30 and 40 a Double; text that does not parse, including "" or a lone "-", is stored
		 * as null. Other types store the string unchanged.
		 */
		protected void storeValue(String value) {
			Object newValue = value;
			switch (fieldType) {
			case 10:
			case 20:
				newValue = null;
				try {
					newValue = Integer.valueOf(value);
				} catch (NumberFormatException ex) {
					value = null;
				}
				break;
			case 30:
			case 40:
				newValue = null;
				try {
					newValue = Double.valueOf(value);
				} catch (NumberFormatException ex) {
					value = null;
				}
				break;
			}
			mAttributes.put(fieldName, newValue);
		}

		/**
		 * This method is called to notify you that, within s, the count
		 * characters beginning at start are about to be replaced by new text
		 * with length after. It is an error to attempt to make changes to s from
		 * this callback.
		 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// A change that inserts no characters is a deletion, so the field is flagged before
			// afterTextChanged decides whether any text is left.
			if (after == 0) {
				setRequiredState(editText, true);
			}
		}

		/**
		 * This method is called to notify you that, within s, the count
		 * characters beginning at start have just replaced old text that had
		 * length before. It is an error to attempt to make changes to s from
		 * this callback.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The first call only clears ignoreChange. Every later call notifies onPopupModified
			// when a listener is set.
			if (mPopup.getPopupListener() != null && !ignoreChange)
				mPopup.getPopupListener().onPopupModified();
			else
				ignoreChange = false;

		}
	}

	/**
	 * Watcher for numeric fields. It clamps out-of-range text by rewriting the EditText, then
	 * updates the required flag and stores the value.
	 */
	private class NumericTextWatcher extends AttributeTextWatcher {
		public NumericTextWatcher(EditText et, String fieldName, int fieldType) {
			super(et, fieldName, fieldType);
		}

		/**
		 * Set by setupEditText for types 30 and 40 when the field has a range domain; only type 30
		 * uses it for clamping.
		 */
		RangeDomain rangeDomain;

		/**
		 * This method is called to notify you that, somewhere within s, the
		 * text has been changed. It is legitimate to make further changes to s
		 * from this callback, but be careful not to get yourself into an
		 * infinite loop, because any changes you make will cause this method to
		 * be called again recursively. (You are not told where the change took
		 * place because other afterTextChanged() methods may already have made
		 * other changes and invalidated the offsets. But if you need to know
		 * here, you can use Spannable.setSpan in onTextChanged(CharSequence, int, int, int)
		 * to mark your place and then look up from here where the span ended up.
		 */
		@Override
		public void afterTextChanged(Editable arg0) {
			// Type 20 is kept within the short range. For "40000", i.shortValue() is -25536, which
			// differs from i, so the text becomes "32767". Text too long for an int goes to the
			// catch below with the same result. A lone "-" is left alone so the user can keep
			// typing.
			if (fieldType == 20
					&& arg0.length() > 0) {
				try {
					Integer i = Integer.valueOf(arg0.toString());
					// setText re-enters this method with the clamped text, which then passes the
					// check and is stored.
					if (i != i.shortValue()) {
						if (arg0.toString().startsWith("-")) {
							if (arg0.length() > 1) {
								editText.setText(Short
										.toString(Short.MIN_VALUE));
							}
						} else {
							editText.setText(Short.toString(Short.MAX_VALUE));
						}
					}
				} catch (NumberFormatException ex) {
					// Unparseable text is treated as overflow, and its sign picks the limit.
					if (arg0.toString().startsWith("-")) {
						if (arg0.length() > 1) {
							editText.setText(Short.toString(Short.MIN_VALUE));
						}
					} else {
						editText.setText(Short.toString(Short.MAX_VALUE));
					}
				}
			} else if (fieldType == 10
					&& arg0.length() > 0) {
				// For type 10 only text that Integer cannot parse is replaced, with the same short
				// limits and sign rule as type 20.
				try {
					Integer.valueOf(arg0.toString());
				} catch (NumberFormatException ex) {
					if (arg0.toString().startsWith("-")) {
						if (arg0.length() > 1) {
							editText.setText(Short.toString(Short.MIN_VALUE));
						}
					} else {
						editText.setText(Short.toString(Short.MAX_VALUE));
					}
				}
			} else if (fieldType == 30
					&& arg0.length() > 0
					&& rangeDomain != null) {
				// For type 30 with a range domain, a value outside [min, max] is replaced by the
				// nearer bound. With bounds 0 and 100, "150" becomes "100.0".
				try {
					double d = Double.valueOf(arg0.toString());
					if (d < rangeDomain.getMinValue()) {
						editText.setText(Double.toString(rangeDomain
								.getMinValue()));
					} else if (d > rangeDomain.getMaxValue()) {
						editText.setText(Double.toString(rangeDomain
								.getMaxValue()));
					}
				} catch (NumberFormatException ex) {
					if (arg0.toString().startsWith("-")) {
						if (arg0.length() > 1) {
							editText.setText(Double.toString(rangeDomain
									.getMinValue()));
						}
					} else {
						editText.setText(Double.toString(rangeDomain
								.getMaxValue()));
					}
				}
			}

			// Empty text flags the field and any text clears the flag; setRequiredState ignores
			// this for nullable fields.
			if (arg0.length() > 0) {
				setRequiredState(editText, false);
			} else {
				setRequiredState(editText, true);
			}
			super.storeValue(arg0.toString());
		}
	}

	/**
	 * Watcher for every field type that is not numeric. It stores the raw string, so an emptied
	 * field stores "" rather than null.
	 */
	private class PlainTextWatcher extends AttributeTextWatcher {
		public PlainTextWatcher(EditText et, String fieldName, int fieldType) {
			super(et, fieldName, fieldType);
		}

		/**
		 * This method is called to notify you that, somewhere within s, the
		 * text has been changed. It is legitimate to make further changes to s
		 * from this callback, but be careful not to get yourself into an
		 * infinite loop, because any changes you make will cause this method to
		 * be called again recursively. (You are not told where the change took
		 * place because other afterTextChanged() methods may already have made
		 * other changes and invalidated the offsets. But if you need to know
		 * here, you can use Spannable.setSpan in onTextChanged(CharSequence, int, int, int)
		 * to mark your place and then look up from here where the span ended up.
		 */
		@Override
		public void afterTextChanged(Editable arg0) {
			super.storeValue(arg0.toString());
			if (arg0.length() > 0) {
				setRequiredState(editText, false);
			} else {
				setRequiredState(editText, true);
			}
		}
	}

	/**
	 * Sets up an EditText like setupEditText but without a domain, so no range clamping applies.
	 */
	protected void setBehavior(EditText et, final String attributeName,
			final int attributeLength, final int attributeType) {
		setupEditText(et, attributeName, attributeLength, attributeType, null);
	}

	/**
	 * Configures an EditText for one attribute: single line, a length limit when the field defines
	 * one, web links made clickable, then a keyboard type and watcher chosen by field type. Types
	 * 10 and 20 get a signed-integer keyboard, 30 and 40 a signed-decimal keyboard, and the rest
	 * free text.
	 */
	private void setupEditText(final EditText et, final String attributeName,
			final int attributeLength, final int attributeType,
			final Domain domain) {
		et.setSingleLine();
		// A length of zero or less, such as the -1 used when there is no field, means no limit.
		if (attributeLength > 0)
			et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					attributeLength) });
		Linkify.addLinks(et, Linkify.WEB_URLS);

		switch (attributeType) {
		case 10:
		case 20:
			// Limit input to signed integers
			et.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_SIGNED);
			et.addTextChangedListener(new NumericTextWatcher(et, attributeName,
					attributeType));
			// set focus listener to enforce required state:
			et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// On losing focus a lone "-" is cleared and its stored value set to null,
					// since it cannot be parsed. Any non-blank text then clears the required flag.
					if (!hasFocus) {
						// test if the user has entered a negative sign, and nothing else, and remove it:
						if(et.getText().length() == 1){
							if(et.getText().charAt(0) == '-'){
								et.setText("");
								mAttributes.put(attributeName, null);
							}
						}
						// check to see if the input is not null:
						if (et.getText() != null
								&& et.getText().toString().trim().length() > 0)
							setRequiredState(et, false);
					}
				}
			});
			break;
		case 30:
		case 40:
			// The watcher is created first so the range domain can be attached before it starts
			// receiving changes.
			NumericTextWatcher tw = new NumericTextWatcher(et, attributeName,
					attributeType);
			if (domain != null && (domain instanceof RangeDomain)) {
				tw.rangeDomain = (RangeDomain) domain;
			}
			et.addTextChangedListener(tw);
			// Limit input to signed decimal numbers
			et.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
			break;
		default:
			et.addTextChangedListener(new PlainTextWatcher(et, attributeName,
					attributeType));
			break;
		}

	}

	/**
	 * Valid exactly when no Required view is flagged.
	 */
	@Override
	public boolean isValid() {
		return invalidCount.get() == 0;
	}

	/**
	 * Forces the popup back to valid by zeroing the counter and reporting true. Views keep their
	 * red look until their own state is set again.
	 */
	@Override
	public void refresh() {
		invalidCount.set(0);
		if (mPopup.getPopupListener() != null)
			mPopup.getPopupListener().onPopupValidityChanged(true);
	}

	/**
	 * Spinner used for both domain kinds. It draws its own background and arrow, and takes part in
	 * the invalid count.
	 */
	private class RequiredSpinner extends Spinner implements Required,
			ArcGISPopupStyle.IPopupStylable {

		SpinnerBackgroundDrawable background;

		/**
		 * The 40 dp right padding keeps the item text clear of the arrow that
		 * SpinnerBackgroundDrawable draws on the right.
		 */
		public RequiredSpinner(Context context) {
			super(context);
			setPadding(PopupUtil.convertDpInPixels(context, 1),
					PopupUtil.convertDpInPixels(context, 1),
					PopupUtil.convertDpInPixels(context, 40),
					PopupUtil.convertDpInPixels(context, 1));
			setMinimumHeight(getPaddingInPixels());
			background = new SpinnerBackgroundDrawable();
			setBackgroundDrawable(background);
			((ArcGISPopupStyle) mPopup.getLayout().getStyle()).registerStylable(this);
		}

		@Override
		public boolean getRequiredState() {
			return background.invalid;
		}

		/**
		 * Flags or unflags this spinner and adjusts invalidCount. The listener hears false only
		 * when the count goes from 0 to 1, and true only when it drops back to 0. The count never
		 * goes below zero, and the lock keeps each check together with its notification.
		 */
		@Override
		public void setRequiredState(boolean required) {
			background.invalid = required;

			if (required) {
				synchronized (invalidCount) {
					if (invalidCount.incrementAndGet() == 1
							&& mPopup.getPopupListener() != null) {
						mPopup.getPopupListener().onPopupValidityChanged(
								false);
					}
				}
			} else {
				synchronized (invalidCount) {
					if (invalidCount.get() > 0) {
						if (invalidCount.decrementAndGet() == 0
								&& mPopup.getPopupListener() != null) {
							mPopup.getPopupListener()
									.onPopupValidityChanged(true);
						}
					}
				}
			}
		}

		@Override
		public Set<ArcGISPopupStyle.STYLE_ELEMENT> getRegisteredStyle() {
			return EnumSet.of(ArcGISPopupStyle.STYLE_ELEMENT.EDIT_FIELD);
		}

		/**
		 * A style change on the edit field swaps in a fresh background drawable, which starts out
		 * unflagged.
		 */
		@Override
		public void applyStyle(ArcGISPopupStyle style,
				ArcGISPopupStyle.STYLE_ELEMENT styleElement) {
			background = new SpinnerBackgroundDrawable();
			setBackgroundDrawable(background);
		}

	}

	/**
	 * Row view for the spinner adapters: a fixed-height, vertically centred text line styled like
	 * field values and re-styled when the popup style changes.
	 */
	protected class TextViewSpinner extends TextView implements
			ArcGISPopupStyle.IPopupStylable {
		public TextViewSpinner(Context context) {
			super(context);
			ArcGISPopupStyle style = (ArcGISPopupStyle) mPopup.getLayout().getStyle();
			int padding = PopupUtil.convertDpInPixels(mContext, 10);
			setPadding(padding, 0, padding, 0);
			setHeight(getPaddingInPixels());
			setGravity(Gravity.CENTER_VERTICAL);
			setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, getPaddingInPixels()));
			applyStyle(style, ArcGISPopupStyle.STYLE_ELEMENT.FIELD_VALUE);
			applyStyle(style, ArcGISPopupStyle.STYLE_ELEMENT.POPUP_BACKGROUND);
			style.registerStylable(this);
		}

		@Override
		public Set<ArcGISPopupStyle.STYLE_ELEMENT> getRegisteredStyle() {
			return EnumSet.of(ArcGISPopupStyle.STYLE_ELEMENT.FIELD_VALUE,
					ArcGISPopupStyle.STYLE_ELEMENT.POPUP_BACKGROUND);
		}

		@Override
		public void applyStyle(ArcGISPopupStyle style,
				ArcGISPopupStyle.STYLE_ELEMENT styleElement) {
			switch (styleElement) {
			case FIELD_VALUE:
				setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						style.getFieldValueFontSize());
				setTypeface(style.getFieldValueFontType(),
						style.getFieldValueFontStyle());
				setTextColor(style.getFieldValueColor());
				break;
			case POPUP_BACKGROUND:
				setBackgroundColor(style.getPopupBackgroundColor());
				break;
			}
		}
	}

	/**
	 * Checks or applies a change of feature type, using the parameter mFeatureType (which hides
	 * the field of that name) as the new type. A non-type-id field is affected when its domain
	 * changes and its current value is not known to fit, or when the template has a prototype
	 * value that differs from the current one. JUST_CHECK returns true at the first affected field
	 * and changes nothing. The update modes write the affected fields, then store typeValue under
	 * the type-id field, refresh the title symbol and attributes view, and notify onPopupModified.
	 * A null new type does nothing and returns false.
	 */
	boolean applyFeatureType(FeatureTemplate template, FeatureType mFeatureType, ArcGISPopupInfo info, Object typeValue, UPDATE_TYPE update) {
		boolean approved = false;
		if (mFeatureType != null) {
			// The old type is captured before the field is replaced, because the old domains are
			// read from it below.
			FeatureType oldFeatureType = this.mFeatureType;
			if (update != UPDATE_TYPE.JUST_CHECK)
				this.mFeatureType = mFeatureType;
			// The template's prototype supplies the default values; with no template every
			// prototype value is null.
			Field[] fields = info.getFields();
			Map<String, Object> fieldPrototypes = template != null ? template
					.getPrototype() : Collections
					.<String, Object> emptyMap();
			// The type-id field itself is skipped here and is written once after the loop.
			for (Field field : fields) {
				if (field.getName().equalsIgnoreCase(info.getTypeIdField()))
					continue;
				Object prototypeValue = fieldPrototypes.get(field.getName());
				// this object may be null if not defined by template
				Object currentValue = mAttributes.get(field.getName());
				// this value may also be null, if not available
				Domain oldDomain;
				// Without a previous type, the field's own domain counts as the old domain.
				if (oldFeatureType != null) {
					oldDomain = oldFeatureType.getDomains().get(
							field.getName());
				} else
					oldDomain = field.getDomain();
				Domain newDomain = mFeatureType.getDomains().get(
						field.getName());
				boolean currentValueInDomain = false;
				// The membership test only runs for an inherited domain, and it is checked against
				// the field's own domain rather than the type's. A range value that is not a
				// Number is caught and treated as outside the domain.
				if (newDomain instanceof InheritedDomain) {
					Domain domain = field.getDomain();
					if (domain instanceof CodedValueDomain) {
						currentValueInDomain = ((CodedValueDomain) domain)
								.getCodedValues()
								.containsKey(
										currentValue == null ? null : currentValue.toString());
					} else if (domain instanceof RangeDomain) {
						RangeDomain rangeDomain = (RangeDomain) domain;
						try {
							if (currentValue != null) {
								currentValueInDomain = ((Number) currentValue).doubleValue() >= rangeDomain
										.getMinValue()
										&& ((Number) currentValue).doubleValue() <= rangeDomain
										.getMaxValue();
							}
						} catch (ClassCastException ex) {
						}
					}
				}

				// Example: a prototype of {"STATUS": 1} with a current STATUS of 2 marks STATUS as
				// affected, even when its domain does not change.
				if (((newDomain != null)
						&& !newDomain.equals(oldDomain) && !currentValueInDomain)
					||
					(prototypeValue != null)
						&& !prototypeValue.equals(currentValue)) {
					// Reset mode writes the prototype value even when it is null, which clears
					// fields whose domain changed but which have no default.
					if (update == UPDATE_TYPE.UPDATE_SUBTYPE_AND_ATTRIBUTES) {
						mAttributes.put(field.getName(),
								prototypeValue);
						approved = true;
					} else {
						if (update == UPDATE_TYPE.JUST_CHECK) {
							return true;
						} else {
							// Keep mode leaves a differing value in place when only the prototype
							// differs; it clears a value only when the domain changed and the
							// value is not known to fit.
							if (update == UPDATE_TYPE.UPDATE_SUBTYPE
									&& newDomain != null
									&& !newDomain.equals(oldDomain)
									&& !currentValueInDomain) {
								// values outside the new domain are cleared
								mAttributes.put(field.getName(), null);
							}
							approved = true;
						}
					}
				}
			}
			// These side effects run for both update modes, even when no field was affected.
			if (update != UPDATE_TYPE.JUST_CHECK) {
				mAttributes.put(info.getTypeIdField(), typeValue);
				View t = mPopup.getLayout().getTitleView();
				// The title shows a symbol built from the chosen template, so it is rebuilt for
				// the new type.
				if (t instanceof ArcGISTitleView) {
					((ArcGISTitleView) t).mSymbol = info
							.createSymbolFromTemplate(template);
					((ArcGISTitleView) t).refresh();
				}

				View v = mPopup.getLayout().getAttributesView();
				if (v instanceof PopupRefreshable)
					((PopupRefreshable) v).refresh();
				if (mPopup.getPopupListener() != null)
					mPopup.getPopupListener().onPopupModified();
			}
		}
		return approved;
	}

	/**
	 * Sets the spinner's prompt and a selection listener that writes picked values into
	 * mAttributes under tag. A pick on the type-id field is routed through applyFeatureType and
	 * may ask for confirmation first.
	 */
	private void setupSpinnerListener(final Spinner codedValueDomainSpinner,
			final String tag) {
		ArcGISPopupInfo info;
		info = mPopup.popupInfo instanceof ArcGISPopupInfo ? (ArcGISPopupInfo) mPopup.popupInfo
				: new ArcGISPopupInfo(mPopup.popupInfo);

		final ArcGISPopupInfo capturedInfo = info;

		// The prompt uses the field alias when the field is known, otherwise the raw name.
		Field f = info == null ? null : info.getField(tag);
		codedValueDomainSpinner.setPrompt(f != null ? f.getAlias() : tag);
		codedValueDomainSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					// Last accepted position. It is used to ignore re-selections and to restore
					// the spinner when a type change is cancelled.
					int selectedIndex = codedValueDomainSpinner
							.getSelectedItemPosition();
					private boolean firstChange = true;

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int position, long id) {
						// The first callback comes from the spinner applying its initial selection
						// rather than from the user, so it only records the position.
						if (firstChange) {
							selectedIndex = position;
							firstChange = false;
							return;
						}
						// Selecting the position already held is ignored. This also makes the
						// setSelection calls that revert a cancelled change do nothing.
						if (selectedIndex != position) {
							if (capturedInfo != null
									&& tag.equals(capturedInfo.getTypeIdField())) {
								// value has been modified:
								final Object typeValue = codedValueDomainSpinner
										.getAdapter().getItem(position);
								// The feature type is looked up by the selected coded key; a null
								// key, as from the "<No value>" entry, is passed through as is.
								FeatureType mFeatureType = capturedInfo
										.getType((String) typeValue);
								// A one-element array so the chosen template can be read inside
								// the dialog's anonymous listener.
								final FeatureTemplate templates[] = new FeatureTemplate[] { null };
								boolean showWarning = false;
								// The template used is the first one whose name matches the type's
								// name, ignoring case. Without one, no warning is shown and the
								// type is applied with a null template.
								if (mFeatureType != null) {
									for (FeatureTemplate template : mFeatureType
											.getTemplates()) {
										if (template
												.getName()
												.equalsIgnoreCase(
														mFeatureType.getName())) {
											templates[0] = template;
											break;
										}
									}
									if (templates[0] != null) {
										showWarning = applyFeatureType(
												templates[0], mFeatureType,
												capturedInfo, typeValue,
												UPDATE_TYPE.JUST_CHECK);
									}
								}

								// Positive keeps current values (UPDATE_SUBTYPE), neutral resets
								// to template defaults (UPDATE_SUBTYPE_AND_ATTRIBUTES), and
								// negative puts the spinner back on the previous position.
								DialogInterface.OnClickListener dialogListener = new Dialog.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											setRequiredState(
													codedValueDomainSpinner,
													false);
											selectedIndex = position;
											applyFeatureType(templates[0],
													mFeatureType, capturedInfo,
													typeValue, UPDATE_TYPE.UPDATE_SUBTYPE);
											break;
										case DialogInterface.BUTTON_NEUTRAL:
											setRequiredState(
													codedValueDomainSpinner,
													false);
											selectedIndex = position;
											applyFeatureType(templates[0],
													mFeatureType, capturedInfo,
													typeValue, UPDATE_TYPE.UPDATE_SUBTYPE_AND_ATTRIBUTES);
											break;
										case DialogInterface.BUTTON_NEGATIVE:
											// A previous position of -1 means nothing had been
											// accepted yet, so the first item is restored.
											if (selectedIndex == -1)
												selectedIndex = 0;
											codedValueDomainSpinner.setSelection(selectedIndex);
											break;
										}
									}
								};

								// The question is asked only when JUST_CHECK found an affected
								// field; otherwise the change is applied straight away with
								// defaults.
								if (showWarning) {
									AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
									String title = Popup.getPopupString("ags_changing_feature_type", 
											"Changing Feature Type", mContext);
									String message = Popup.getPopupString("ags_apply_feature_type_change", 
											"You are changing the feature type. Would you like to keep " +
													"your current values (where possible) or reset " +
													"to defaults?", mContext);
									String okay = Popup.getPopupString("ags_current_values", "Keep Current Values", mContext);
									String revert = Popup.getPopupString("ags_default_values", "Reset to Default Values", mContext);
									String cancel = Popup.getPopupString("ags_cancel", "Cancel", mContext);
									AlertDialog confirmUpdateType = builder
											.setTitle(title)
											.setMessage(
													message)
											.setPositiveButton(okay, dialogListener)
											.setNeutralButton(revert, dialogListener)
											.setNegativeButton(cancel,
													dialogListener).show();
									// Touching outside cannot dismiss the dialog, so the user must
									// choose a button or press back.
									confirmUpdateType
											.setCanceledOnTouchOutside(false);
									confirmUpdateType
											.setOnKeyListener(new Dialog.OnKeyListener() {
												@Override
												public boolean onKey(
														DialogInterface dialog,
														int keyCode,
														KeyEvent event) {
													// Back also reverts the spinner to the previous
													// position. Returning false lets the dialog handle
													// the key and close itself.
													if (keyCode == KeyEvent.KEYCODE_BACK) {
														codedValueDomainSpinner
																.setSelection(selectedIndex == -1 ? 0
																		: selectedIndex);
													}
													return false;
												}
											});
								} else {
									setRequiredState(codedValueDomainSpinner, false);
									selectedIndex = position;
									applyFeatureType(templates[0],
											mFeatureType, capturedInfo,
											typeValue, UPDATE_TYPE.UPDATE_SUBTYPE_AND_ATTRIBUTES);
								}
							} else {
								// An ordinary domain field stores the selected key directly, and
								// null stands for "<No value>".
								setRequiredState(codedValueDomainSpinner, false);
								selectedIndex = position;
								mAttributes
										.put(tag, codedValueDomainSpinner
												.getAdapter().getItem(
														position));
								if (mPopup.getPopupListener() != null)
									mPopup.getPopupListener().onPopupModified();
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

	}

	/**
	 * Spinner adapter that serves either an explicit array of strings or every whole number from
	 * minValue to maxValue inclusive. The range mode applies while values is null.
	 */
	protected class RangeSpinnerAdapter extends BaseAdapter {

		private String[] values;
		/**
		 * The range constructor truncates both bounds to int.
		 */
		private int minValue, maxValue;

		/**
		 * Array mode; the array is copied, so later changes to the caller's array do not show.
		 */
		public RangeSpinnerAdapter(String[] values) {
			setValues(values);
		}

		public RangeSpinnerAdapter(double minValue, double maxValue) {
			this.minValue = (int) minValue;
			this.maxValue = (int) maxValue;
			// A minimum above the maximum collapses the range to the single minimum value.
			if (this.minValue > this.maxValue)
				this.maxValue = this.minValue;
		}

		@Deprecated
		public void setValues(String[] values) {
			if (values != null) {
				this.values = new String[values.length];
				System.arraycopy(values, 0, this.values, 0, values.length);
			} else
				this.values = new String[] {};
		}

		@Override
		public int getCount() {
			// In range mode there are max - min + 1 items; for 5..9 that is 5 items.
			return values != null ? values.length : maxValue - minValue + 1;
		}

		@Override
		public String getItem(int position) {
			// In range mode the item is computed from the offset, so position 2 of the range 5..9
			// is "7".
			return values != null ? (position >= getCount() ? null : values[position])
					: Integer.toString(minValue + position);
		}

		@Override
		public long getItemId(int position) {
			return position >= getCount() ? -1 : position;
		}

		/**
		 * Rows reuse TextViewSpinner, so both adapters share the same styling.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextViewSpinner view;
			if (convertView != null && convertView instanceof TextViewSpinner)
				view = (TextViewSpinner) convertView;
			else {
				view = new TextViewSpinner(mContext);
			}
			view.setText(getItem(position));
			return view;
		}
	}

	public int mDateTimeViewId;

	/**
	 * Button that shows a formatted date and opens the picker. Its required flag is a plain field,
	 * because it has no custom background to turn red.
	 */
	private class RequiredDateButton extends Button implements Required,
			ArcGISPopupStyle.IPopupStylable {

		private boolean requiredState;

		/**
		 * Gravity is set twice and the second call wins, leaving the text vertically centred.
		 */
		public RequiredDateButton(Context context) {
			super(context);
			ArcGISPopupStyle style = (ArcGISPopupStyle) mPopup.getLayout().getStyle();
			setGravity(Gravity.LEFT);
			setPadding(PopupUtil.convertDpInPixels(mContext, 10), 0, 0, 0);
			setGravity(Gravity.CENTER_VERTICAL);
			setHint(Popup.getPopupString("ags_enter_a_date", "Enter a date", getContext()));
			applyStyle(style, ArcGISPopupStyle.STYLE_ELEMENT.FIELD_VALUE);
			applyStyle(style, ArcGISPopupStyle.STYLE_ELEMENT.POPUP_BACKGROUND);
			style.registerStylable(this);
		}

		@Override
		public boolean getRequiredState() {
			return requiredState;
		}

		/**
		 * Uses the same counting rules on invalidCount as the other Required views.
		 */
		@Override
		public void setRequiredState(boolean required) {
			requiredState = required;
			if (requiredState) {
				synchronized (invalidCount) {
					if (invalidCount.incrementAndGet() == 1
							&& mPopup.getPopupListener() != null) {
						mPopup.getPopupListener().onPopupValidityChanged(
								false);
					}
				}
			} else {
				synchronized (invalidCount) {
					if (invalidCount.get() > 0) {
						if (invalidCount.decrementAndGet() == 0
								&& mPopup.getPopupListener() != null) {
							mPopup.getPopupListener()
									.onPopupValidityChanged(true);
						}
					}
				}
			}
		}

		@Override
		public Set<ArcGISPopupStyle.STYLE_ELEMENT> getRegisteredStyle() {
			return EnumSet.of(ArcGISPopupStyle.STYLE_ELEMENT.FIELD_VALUE,
					ArcGISPopupStyle.STYLE_ELEMENT.POPUP_BACKGROUND);
		}

		@Override
		public void applyStyle(ArcGISPopupStyle style,
				ArcGISPopupStyle.STYLE_ELEMENT styleElement) {
			switch (styleElement) {
			case FIELD_VALUE:
				setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						style.getFieldValueFontSize());
				setTypeface(style.getFieldValueFontType(),
						style.getFieldValueFontStyle());
				setTextColor(style.getFieldValueColor());
				break;
			case POPUP_BACKGROUND:
				// The style's background colour is applied as an SRC colour filter on the button's
				// existing background.
				getBackground()
						.setColorFilter(style.getPopupBackgroundColor(),
								PorterDuff.Mode.SRC);
				break;
			}
		}
	}

	/**
	 * Text field for attribute values. Its custom background shows the invalid state, and it is
	 * re-created when the edit-field style changes.
	 */
	protected class DefaultAttributeValueEditText extends EditText implements
			Required, ArcGISPopupStyle.IPopupStylable {

		EditTextBackgroundDrawable background;

		public DefaultAttributeValueEditText(Context context) {
			super(context);
			ArcGISPopupStyle style = (ArcGISPopupStyle) mPopup.getLayout().getStyle();
			background = new EditTextBackgroundDrawable();
			setBackgroundDrawable(background);
			int padding = PopupUtil.convertDpInPixels(mContext, 10);
			setPadding(padding, padding, padding, padding);
			applyStyle(style, ArcGISPopupStyle.STYLE_ELEMENT.FIELD_VALUE);
			style.registerStylable(this);
		}

		/**
		 * Same counting rules as the other Required views, with the flag kept on the background
		 * drawable so the next draw shows it.
		 */
		@Override
		public void setRequiredState(boolean required) {
			background.invalid = required;

			if (required) {
				synchronized (invalidCount) {
					if (invalidCount.incrementAndGet() == 1
							&& mPopup.getPopupListener() != null) {
						mPopup.getPopupListener().onPopupValidityChanged(
								false);
					}
				}
			} else {
				synchronized (invalidCount) {
					if (invalidCount.get() > 0) {
						if (invalidCount.decrementAndGet() == 0
								&& mPopup.getPopupListener() != null) {
							mPopup.getPopupListener()
									.onPopupValidityChanged(true);
						}
					}
				}
			}
		}

		@Override
		public boolean getRequiredState() {
			return background.invalid;
		}

		@Override
		public Set<ArcGISPopupStyle.STYLE_ELEMENT> getRegisteredStyle() {
			return EnumSet.of(ArcGISPopupStyle.STYLE_ELEMENT.FIELD_VALUE,
					ArcGISPopupStyle.STYLE_ELEMENT.EDIT_FIELD);
		}

		@Override
		public void applyStyle(ArcGISPopupStyle style, ArcGISPopupStyle.STYLE_ELEMENT styleElement) {
			switch (styleElement) {
			case FIELD_VALUE:
				setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						style.getFieldValueFontSize());
				setTypeface(style.getFieldValueFontType(),
						style.getFieldValueFontStyle());
				setTextColor(style.getFieldValueColor());
				break;
			// A restyle replaces the drawable; the new one starts unflagged regardless of the
			// field's previous state.
			case EDIT_FIELD:
				background = new EditTextBackgroundDrawable();
				setBackgroundDrawable(background);
				break;
			}
		}

	}

	/**
	 * Opens a date/time dialog for one attribute. The dialog is created on the first click and
	 * then reused, and the chosen time is written back to mAttributes and to the button text.
	 */
	protected class DateButtonOnClickListener implements View.OnClickListener {

		/**
		 * Created lazily in onClick, so it is null until the first click.
		 */
		public DateTimePickerDialog dateTimeDialog;
		protected AttributeInfo mAttributeInfo;
		protected long mDate, mMin, mMax;

		@Deprecated
		public DateButtonOnClickListener(AttributeInfo info, long date,
				long min, long max) {
			mAttributeInfo = info;
			mDate = date;
			mMin = min;
			mMax = max;
		}

		/**
		 * No starting date is kept; the picker reads the current attribute value each time it
		 * opens.
		 */
		public DateButtonOnClickListener(AttributeInfo info, long min, long max) {
			mAttributeInfo = info;
			mMin = min;
			mMax = max;
		}

		/**
		 * The attribute key prefers fieldInfo's field name and falls back to the field name; with
		 * both null it throws.
		 */
		private String getDateFieldName() {
			return mAttributeInfo.fieldInfo != null ? mAttributeInfo.fieldInfo
					.getFieldName() : mAttributeInfo.field.getName();
		}

		@Override
		public void onClick(final View button) {
			// Bounds and listeners are attached only once, when the dialog is built, so the
			// listeners are in place before onCreate reads them.
			if (dateTimeDialog == null) {
				dateTimeDialog = new DateTimePickerDialog(mContext,
						mAttributeInfo.fieldInfo != null ? mAttributeInfo.fieldInfo
								.getLabel() : getDateFieldName());
				dateTimeDialog.setMinTime(mMin);
				dateTimeDialog.setMaxTime(mMax);
				dateTimeDialog.setOkOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The stored value is read before it is overwritten, so the listener is
						// told of a modification only when the time actually changed.
						long dateTime = dateTimeDialog.getTime();

						long originalDateTime = toMillis(getAttributeValue(getDateFieldName()));
						
						mAttributes.put(getDateFieldName(), dateTime);
						((TextView) button).setText(mValueFormat.formatValue(mFeatureType, dateTime, 
								mPopup.popupInfo.getFieldInfo(getDateFieldName())));
						if (mPopup.getPopupListener() != null && dateTime != originalDateTime) {
							mPopup.getPopupListener().onPopupModified();
						}
						dateTimeDialog.dismiss();
					}
				});

				dateTimeDialog
						.setCancelOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dateTimeDialog.dismiss();
							}
						});
			}
			// show comes before setTime, because the pickers are created when the dialog is first
			// shown.
			dateTimeDialog.show();
			// Each opening starts from the stored value, so a cancelled edit leaves no trace in
			// the pickers.
			long millis = toMillis(getAttributeValue(getDateFieldName()));
			dateTimeDialog.setTime(millis);

		}
	}

	/**
	 * Reads a stored attribute as epoch milliseconds. Integer and Long values are widened, and
	 * anything else (null, strings, doubles) gives the current time. For example, Long 0 gives 0
	 * and null gives now.
	 */
	private long toMillis(Object value) {
		long result = System.currentTimeMillis();
		if(value instanceof Integer)
			result = ((Integer)value).longValue();
		else if(value instanceof Long)
			result = ((Long)value).longValue();
		return result;
	}

}
