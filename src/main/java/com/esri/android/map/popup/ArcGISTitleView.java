/*
 * Builds the header of a popup from its feature: a symbol image on the left with three text rows
 * stacked to its right, which are the title, who created or last edited the feature and how long
 * ago, and a geometry line. The constructor reads the feature's symbol, registers with the popup's
 * style, lays out the four child views by id and then calls refresh. refresh formats the title
 * through ArcGISValueFormat, builds the edit line from the edit-tracking fields and renders a
 * symbol preview through the MapView, unless a caller has already supplied an image with
 * setSymbol. Style changes to the background or the title font come back later through applyStyle.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.internal.util.DateUtils;
import com.esri.core.map.EditFieldsInfo;
import com.esri.core.map.EditInfo;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.MarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.TextSymbol;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A customized view used for the title section of a parent popup window.
 */

public class ArcGISTitleView extends RelativeLayout implements
		ArcGISPopupStyle.IPopupStylable, PopupRefreshable {

	/**
	 * Suffix templates whose ${name} placeholders are filled in by buildEditInfo. They are
	 * appended to a "Created"/"Edited" prefix to form the default text.
	 */
	private static final String hoursAgoPattern = " ${hours} hours ago";
	private static final String weekdayPattern = " on ${weekday} at ${formattedTime}";
	private static final String datePattern = " on ${formattedDate} at ${formattedTime}";

	/**
	 * Edge of the square symbol image, in dp. It is converted to pixels both for the view size and
	 * for the rendered image size.
	 */
	static final int iconSize = 48;

	private static final int defaultPaddingLeft = 1;
	private static final int defaultPaddingTop = 1;
	private static final int defaultPaddingRight = 2;
	private static final int defaultPaddingBottom = 2;

	private int paddingLeft = defaultPaddingLeft;
	private int paddingTop = defaultPaddingTop;
	private int paddingRight = defaultPaddingRight;
	private int paddingBottom = defaultPaddingBottom;

	/**
	 * Positions in timeReplacementStrings in buildEditInfo. formatTimeField switches on these
	 * values, while index 0 is filled with the user name instead of a time value.
	 */
	private static final int userIdIndex = 0;
	private static final int minutesIndex = 1;
	private static final int hoursIndex = 2;
	private static final int weekdayIndex = 3;
	private static final int formattedDateIndex = 4;
	private static final int formattedTimeIndex = 5;

	/**
	 * Computed as int values. The largest, millisPerWeek at 604,800,000, still fits in an int, and
	 * each is compared against long differences.
	 */
	private static final int millisPerMinute = 1000 * 60;
	private static final int millisPerHour = millisPerMinute * 60;
	private static final int millisPerDay = millisPerHour * 24;
	private static final int millisPerWeek = millisPerDay * 7;
	private static final String createdLabel = "Created";
	private static final String editedLabel = "Edited";
	/**
	 * Default texts used only when the app has no string resource of the matching name, because
	 * resolveString checks resources first.
	 */
	private static final String createdByPattern = "Created by ${userId}";
	private static final String editedByPattern = "Edited by ${userId}";
	private static final String secondsAgoText = " seconds ago";
	private static final String minuteAgoText = " a minute ago";
	private static final String minutesAgoPattern = " ${minutes} minutes ago";
	private static final String hourAgoText = " an hour ago";

	/**
	 * Set to true by each setSymbol overload. Once true, refresh keeps the caller's image and
	 * never renders the symbol again.
	 */
	private boolean symbolOverridden;

	protected TextView mTitle;
	protected TextView mGeometryInfo;
	protected TextView mEditInfo;

	protected ImageView mSymbolView;

	/**
	 * Starts as the feature's symbol. If it is null, refresh may replace it with a symbol
	 * generated from the graphic.
	 */
	protected Symbol mSymbol;

	Popup popup;

	ArcGISValueFormat valueFormat;

	MapView mapView;

	/**
	 * Constructs with specified parameters.
	 * A ArcGISTitleView will be created which displays:
	 * <br>the symbol of the <code>Popup</code>
	 * <br>the caption of the <code>Popup</code>
	 * <br>the date of last edit
	 * <br>the user of last edit
	 *
	 * @param context
	 * @param popup
	 * @param mapView
	 */
	public ArcGISTitleView(Context context, Popup popup, MapView mapView) {
		super(context);
		this.popup = popup;
		this.mapView = mapView;

		//Set Symbol to feature symbol
		mSymbol = this.popup.feature.getSymbol();
		// The formatter is bound to this popup, so the title template is resolved against this
		// popup's feature attributes.
		valueFormat = new ArcGISValueFormat(this.popup);

		ArcGISPopupStyle style = (ArcGISPopupStyle)this.popup.getLayout().getStyle();
		// Registration is what makes the style call applyStyle for the elements listed by
		// getRegisteredStyle.
		style.registerStylable(this);

		mTitle = new TextView(getContext());
		// Ids 1 to 4 are the anchors for the RIGHT_OF and BELOW rules below. They must stay
		// distinct, and each must be set before a rule references it.
		mTitle.setId(1);
		mTitle.setPadding(10, 0, 0, 0);
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, style.getPopupTitleFontSize());
		mTitle.setTypeface(style.getPopupTitleFontType(), style.getPopupTitleFontStyle());
		mTitle.setTextColor(style.getPopupTitleColor());

		mGeometryInfo = new TextView(getContext());
		mGeometryInfo.setId(2);
		mGeometryInfo.setPadding(10, 0, 0, 0);

		mEditInfo = new TextView(getContext());
		mEditInfo.setId(3);
		mEditInfo.setPadding(10, 0, 0, 0);

		mSymbolView = new ImageView(getContext());
		mSymbolView.setPadding(paddingLeft, paddingTop, paddingRight,
			paddingBottom);
		mSymbolView.setId(4);
		mSymbolView.setFocusable(true);
		mSymbolView.setFocusableInTouchMode(true);
		mSymbolView.setScaleType(ScaleType.CENTER);

		// The same pixel size is used for the view and for the image rendered in refresh, so the
		// preview fills the view exactly.
		int scaledIconSize = PopupUtil.convertDpInPixels(getContext(), iconSize);
		RelativeLayout.LayoutParams symbolParams = new RelativeLayout.LayoutParams(
			scaledIconSize, scaledIconSize);
		symbolParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		addView(mSymbolView, symbolParams);

		RelativeLayout.LayoutParams title = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
		title.addRule(RelativeLayout.RIGHT_OF, mSymbolView.getId());
		addView(mTitle, title);

		RelativeLayout.LayoutParams editRule = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
		editRule.addRule(RelativeLayout.RIGHT_OF, mSymbolView.getId());
		editRule.addRule(RelativeLayout.BELOW, mTitle.getId());
		// The edit row sits under the title and the geometry row sits under the edit row. All
		// three rows share the column to the right of the symbol.
		addView(mEditInfo, editRule);

		RelativeLayout.LayoutParams ruleInfo = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
		ruleInfo.addRule(RelativeLayout.RIGHT_OF, mSymbolView.getId());
		ruleInfo.addRule(RelativeLayout.BELOW, mEditInfo.getId());
		addView(mGeometryInfo, ruleInfo);

		// Runs last, because refresh writes into all four child views.
		refresh();
	}

	/**
	 * Refreshes the Title View.
	 */
	@Override
	public void refresh() {
		// With no popup info, the title text is left as it is. Passing null field info makes
		// formatValue treat the title as a template and replace each {field} with the feature's
		// value; a result that is null or the literal "null" shows as empty.
		if (popup.popupInfo != null) {
			String caption = valueFormat.formatValue(popup.mFeatureType, popup.popupInfo
					.getTitle(), null);
			if (caption == null || "null".equalsIgnoreCase(caption)) {
				caption = "";
			}
			mTitle.setText(caption);
		}
		// A null result from buildEditInfo hides the edit row rather than showing empty text.
		String editInfo = this.buildEditInfo();
		this.setEditInfo(editInfo);
		// A symbol set by the caller through setSymbol blocks regeneration of the symbol image.
		if (mapView != null && !symbolOverridden && (mSymbol == null || mSymbol instanceof Symbol)) {
			Geometry geometry = null;
			TextSymbol textSymbol = mSymbol instanceof TextSymbol ? (TextSymbol) mSymbol : null;
			String originalText = textSymbol != null ? textSymbol.getText() : null;
			// A feature with no geometry is previewed like a point.
			Geometry.Type geometryType = (popup.feature.getGeometry() == null) ? Geometry.Type.POINT
				: popup.feature.getGeometry().getType();
			int symbolSize = PopupUtil.convertDpInPixels(getContext(), iconSize);
			int symbolWidth = symbolSize;
			int symbolHeight = symbolSize;
			// Picks a sample geometry in image coordinates. Lines become a diagonal from (0,0) to
			// (size,size), area-like types become a square outline, and anything else becomes a
			// single point.
			switch (geometryType) {
				case LINE:
				case POLYLINE:
					Polyline aLine = new Polyline();
					aLine.startPath(0, 0);
					aLine.lineTo(symbolSize, symbolSize);
					geometry = aLine;
					break;
				case ENVELOPE:
				// Envelopes and multipoints are also previewed as the filled square.
				case MULTIPOINT:
				case POLYGON:
					Polygon polygon = new Polygon();
					polygon.startPath(0, 0);
					polygon.lineTo(0, symbolSize);
					polygon.lineTo(symbolSize, symbolSize);
					polygon.lineTo(symbolSize, 0);
					polygon.lineTo(0, 0);
					geometry = polygon;
					break;
				default: {
					// Markers use their own width and height in place of the square icon. A
					// non-positive converted size falls back to iconSize, so a marker with width 0
					// gets symbolWidth 48.
					if (mSymbol != null && mSymbol instanceof MarkerSymbol) {
						symbolHeight = PopupUtil
							.convertDpInPixels(getContext(), (int) ((MarkerSymbol) mSymbol)
								.getHeight());
						if (symbolHeight <= 0) {
							symbolHeight = iconSize;
						}

						symbolWidth = PopupUtil.convertDpInPixels(getContext(),
							(int) ((MarkerSymbol) mSymbol).getWidth());
						if (symbolWidth <= 0) {
							symbolWidth = iconSize;
						}
					}

					// Special case for text symbol.
					if (mSymbol != null && mSymbol instanceof TextSymbol) {
						((TextSymbol) mSymbol).setText("abc");
						// The placeholder text replaces the text on the feature's own TextSymbol,
						// because mSymbol is that symbol object; it is restored after drawing.
						geometry = new Point(0, 0);
					} else {
						// Centers the marker. For example, a 96 by 96 pixel image gets the point
						// (48,48).
						geometry = new Point(symbolWidth / 2, symbolHeight / 2);
					}
				}
			}
			// A symbol is generated only when none exists. This happens after the geometry and
			// sizes are chosen, so a generated marker is drawn at the default square size on this
			// pass.
			if (mSymbol == null && popup.popupInfo != null && popup.feature != null && popup.popupInfo instanceof ArcGISPopupInfo && popup.feature instanceof Graphic){
				// generate a symbol from the graphic
				mSymbol = ((ArcGISPopupInfo) popup.popupInfo).createSymbolFromGraphic(((Graphic) popup.feature));
			}
			Bitmap bitmap;
			// The finally block puts the text symbol's original text back even if
			// createSymbolImage throws.
			try {
				bitmap = mapView.createSymbolImage(mSymbol, geometry,
					symbolWidth, symbolHeight, popup.getLayout().getStyle().getPopupBackgroundColor());
			} finally {
				if (textSymbol != null) {
					textSymbol.setText(originalText);
				}
			}
			if (mSymbolView != null) {
				mSymbolView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Returns "" when the popup info is not an ArcGISPopupInfo, and null when there is no
	 * edit-fields info or there is neither a date nor a user name. Otherwise it returns a resolved
	 * template with its ${...} placeholders filled. The caller passes the result straight to
	 * setEditInfo.
	 */
	private String buildEditInfo() {
		String info = "";
		if (!(popup.popupInfo instanceof ArcGISPopupInfo)) {
			info = "";
		} else {
			ArcGISPopupInfo arcgisPopupInfo = (ArcGISPopupInfo) popup.popupInfo;
			if (arcgisPopupInfo == null)
				return "";
			EditFieldsInfo editFieldsInfo = arcgisPopupInfo.getEditFieldsInfo();
			if (editFieldsInfo == null) {
				return null;
			}

			String creatorOrEditor = editFieldsInfo.getEditorField() == null ? null : (String) popup.feature.getAttributeValue(editFieldsInfo.getEditorField());
			Object editDate = editFieldsInfo.getEditDateField() == null ? null : popup.feature.getAttributeValue(editFieldsInfo.getEditDateField());

			// The action is EDIT when either the editor value or the edit date is present. Only
			// when both are absent are the creator and creation-date fields used.
			EditInfo.ACTION_TYPE action = creatorOrEditor == null && editDate == null ? EditInfo.ACTION_TYPE.CREATION: EditInfo.ACTION_TYPE.EDIT;

			String userName;
			String prefix;
			String format;
			// The order must match the index constants: position 0 is the user and positions 1 to
			// 5 are the time fields.
			String[] timeReplacementStrings = { "userId", "minutes",
				"hours", "weekday", "formattedDate",
				"formattedTime" };
			Object dateInfo;
			switch (action) {
				case EDIT:
					userName = (String) popup.feature.getAttributeValue(editFieldsInfo.getEditorField());
					if (userName != null && userName.length() != 0) {
						format = editedByPattern;
						// The prefix is a string-resource name. A time suffix is added below, for
						// example "ags_edit_user_hours_ago".
						prefix = "ags_edit_user";
					} else {
						format = editedLabel;
						prefix = "ags_edit";
					}
					dateInfo = popup.feature.getAttributeValue(editFieldsInfo.getEditDateField());
					break;
				default:
					userName = (String) popup.feature.getAttributeValue(editFieldsInfo.getCreatorField());
					if (userName != null && userName.length() != 0) {
						prefix = "ags_creation_user";
						format = createdByPattern;
					} else {
						format = createdLabel;
						prefix = "ags_creation";
					}
					dateInfo = popup.feature.getAttributeValue(editFieldsInfo.getCreationDateField());
					break;
			}

			Calendar calendar = null;

			// Picks a time bucket from the age of the date. For example, an edit 90 minutes ago
			// gives a diff of 5,400,000, which is at least millisPerHour and under two hours, so
			// the resource "_an_hour_ago" or the default "Edited by ${userId} an hour ago" is
			// used.
			if (dateInfo != null && String.valueOf(dateInfo).length() != 0) {
				long timeMillis = DateUtils.toMillis(dateInfo);
				long nowTimeMillis = System.currentTimeMillis();
				calendar = Calendar.getInstance();
				calendar.setTimeInMillis(timeMillis);
				long timeDiff = nowTimeMillis-timeMillis;
				// A date in the future gives a negative diff and lands in this seconds-ago branch.
				if (timeDiff < millisPerMinute) {
					String pattern = prefix + "_seconds_ago";
					String defValue = format + secondsAgoText;
					info = resolveString(pattern, defValue);
				}
				else if (millisPerMinute <= timeDiff && timeDiff < millisPerMinute * 2){
					String pattern = prefix + "_a_minute_ago";
					String defValue = format + minuteAgoText;
					info = resolveString(pattern, defValue);
				}
				else if (timeDiff < millisPerHour) {
					String pattern = prefix + "_minutes_ago";
					String defValue = format + minutesAgoPattern;
					info = resolveString(pattern, defValue);
				}
				else if(millisPerHour <= timeDiff && timeDiff < millisPerHour * 2){
					String pattern = prefix + "_an_hour_ago";
					String defValue = format + hourAgoText;
					info = resolveString(pattern, defValue);
				}
				else if (timeDiff < millisPerDay) {
					String pattern = prefix + "_hours_ago";
					String defValue = format + hoursAgoPattern;
					info = resolveString(pattern, defValue);
				}
				else if (millisPerDay <= timeDiff
					&& timeDiff < millisPerWeek) {
					String pattern = prefix + "_weekday";
					String defValue = format + weekdayPattern;
					info = resolveString(pattern, defValue);
				}
				else if (millisPerWeek <= timeDiff) {
					String pattern = prefix + "_full";
					String defValue = format + datePattern;
					info = resolveString(pattern, defValue);
				}
			}
			else {
				// With no date, only a user name keeps the row visible, showing the bare template
				// such as "Created by ${userId}".
				if (userName == null || userName.length() == 0)
					return null;

				String pattern = prefix;
				String defValue = format;
				info = resolveString(pattern, defValue);
			}

			// Each placeholder found in the text is replaced. The user id comes from userName and
			// the others come from formatTimeField; a null replacement, such as a time field with
			// no calendar, becomes empty.
			for (int i = 0; i < timeReplacementStrings.length; i++) {
				// Builds a regex such as \$\{minutes\} that matches the literal ${minutes} text.
				String r = String.format("\\$\\{%1$s\\}",
					timeReplacementStrings[i]);
				Pattern p = Pattern.compile(r);
				String input = info;
				Matcher m = p.matcher(input);
				if (m.find()) {
					String replacement;
					replacement = i == userIdIndex ? userName
						: formatTimeField(i, calendar);
					if (replacement == null) {
						replacement = "";
					}
					// The replacement is quoted, so a '$' or '\' in a user name or formatted
					// value is taken literally.
					info = m.replaceAll(Matcher.quoteReplacement(replacement));
				}
			}
		}

		return info;
	}

	/**
	 * Looks the name up as a string resource in the app's own package. An identifier of 0 means no
	 * such resource exists, and the given default is returned.
	 */
	private String resolveString(String pattern, String defValue) {
		Resources resources = getContext().getResources();
		int resourceId = resources.getIdentifier(pattern, "string", getContext()
			.getPackageName());
		return resourceId == 0 ? defValue : resources.getString(resourceId);
	}

	/**
	 * Reads the clock again, so the result can differ slightly from the diff that buildEditInfo
	 * used to choose the bucket.
	 */
	private long millisSince(Calendar calendar) {
		long now = System.currentTimeMillis();
		long dateMillis = calendar.getTimeInMillis();
		long diff = now - dateMillis;
		return diff;
	}

	/**
	 * Returns null when the calendar is null, for the user index, for any unlisted index, or when
	 * formatting throws; in the last case the error is logged.
	 */
	private String formatTimeField(int fieldIndex, Calendar calendar) {
		String result = null;

		if (calendar != null) {
			try {
				switch (fieldIndex) {
					case minutesIndex:
						// Whole minutes, truncated. For example, 1,500,000 ms divided by 60,000
						// gives "25".
						long minutes = millisSince(calendar) / millisPerMinute;
						result = Long.toString(minutes);
						break;
					case hoursIndex:
						long hours = millisSince(calendar) / millisPerHour;
						result = Long.toString(hours);
						break;
					case weekdayIndex:
						Locale loc = Locale.getDefault();
						// "EEEE" gives the full weekday name in the default locale.
						SimpleDateFormat formatter = new SimpleDateFormat("EEEE", loc);
						result = formatter.format(calendar.getTime());
						break;
					case formattedDateIndex:
						// Short date and short time styles of the default locale, as used by the
						// full-date template.
						DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
						result = dateFormat.format(calendar.getTime());
						break;
					case formattedTimeIndex:
						DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
						result = timeFormat.format(calendar.getTime());
						break;
				}
			} catch (Exception t) {
				Log.e("PopupView", "Date = "
					+ calendar.getTime().toLocaleString(), t);
			}
		}

		return result;
	}

	/**
	 * Sets the title of <code>Popup</code>
	 * 
	 * @param title
	 *            title of the <code>Popup</code>
	 */
	public void setTitle(java.lang.String title) {
		if (mTitle != null) {
			mTitle.setText(title);
		}
	}

	/**
	 * Sets a drawable as the symbol for the <code>Popup</code>
	 * 
	 * @param resId
	 *            The identifier of the drawable to use as the symbol, 0 to
	 *            clear the symbol
	 * @see android.widget.ImageView#setImageResource(int)
	 */
	public void setSymbol(int resId) {
		if (mSymbolView != null) {
			// Each setSymbol overload only takes effect when the image view exists, and then it
			// blocks future symbol rendering in refresh.
			mSymbolView.setImageResource(resId);
			// Blocks symbol regeneration in refresh.
			symbolOverridden = true;
		}
	}

	/**
	 * Sets a drawable as the symbol for the <code>Popup</code>
	 * 
	 * @param drawable
	 *            The drawable to use as the symbol
	 * @see android.widget.ImageView#setImageDrawable(android.graphics.drawable.Drawable)
	 */
	public void setSymbol(Drawable drawable) {
		if (mSymbolView != null) {
			mSymbolView.setImageDrawable(drawable);
			symbolOverridden = true;
		}
	}

	/**
	 * Sets a Bitmap as the symbol for the <code>Popup</code>
	 * 
	 * @param bitmap
	 *            bitmap
	 * @see android.widget.ImageView#setImageBitmap(android.graphics.Bitmap)
	 */
	public void setSymbol(Bitmap bitmap) {
		if (mSymbolView != null) {
			mSymbolView.setImageBitmap(bitmap);
			symbolOverridden = true;
		}
	}

	/**
	 * Gets the symbol of <code>Popup</code>
	 * 
	 * @return the symbol of the <code>Popup</code>
	 */
	public Symbol getSymbol() {
		return mSymbol;
	}

	/**
	 * Sets the PopupView geometry area
	 * 
	 * @param geometryInfo
	 *            the geometry of the <code>Popup</code>
	 */
	public void setGeometryInfo(String geometryInfo) {
		if (mGeometryInfo != null) {
			// Italicizes the whole string, from 0 to its length.
			SpannableString ss = SpannableString.valueOf(geometryInfo);
			ss.setSpan(new StyleSpan(Typeface.ITALIC), 0, ss.length(),
					0);
			mGeometryInfo.setText(ss);
			mGeometryInfo.setVisibility(View.VISIBLE);
		} else {
			mGeometryInfo.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the edits information of the <code>Popup</code>
	 * @param editInfo
	 *             the edits information of the <code>Popup</code>
	 */
	public void setEditInfo(java.lang.String editInfo) {
		if (mEditInfo != null) {
			// Only null hides the row. An empty string still shows an empty, visible row.
			if (editInfo == null) {
				mEditInfo.setVisibility(View.GONE);
			}
			else {
				SpannableString ss = SpannableString.valueOf(editInfo);
				ss.setSpan(new StyleSpan(Typeface.ITALIC), 0, ss.length(),
						0);
				mEditInfo.setText(ss);
				mEditInfo.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Gets the MapView object associated with this PopupTitleView.
	 * 
	 * @return the MapView object associated with this PopupTitleView.
	 */
	public MapView getMapView() {
		return mapView;
	}

	/**
	 * Sets the instance of MapView to the PopupTitleView.
	 * 
	 * @param mapView
	 *            the instance of MapView to the PopupTitleView
	 */
	public void setMapView(MapView mapView) {
		this.mapView = mapView;
	}

	@Override
	public void applyStyle(ArcGISPopupStyle style, ArcGISPopupStyle.STYLE_ELEMENT element) {
		// Handles only the two elements named in getRegisteredStyle; any other element is ignored.
		switch(element) {
			case POPUP_BACKGROUND:
				this.setBackgroundColor(style.getPopupBackgroundColor());
				break;
			case POPUP_TITLE:
				mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, style.getPopupTitleFontSize());
				mTitle.setTypeface(style.getPopupTitleFontType(), style.getPopupTitleFontStyle());
				mTitle.setTextColor(style.getPopupTitleColor());
				break;
			default:
				break;
		}
	}

	@Override
	public Set<ArcGISPopupStyle.STYLE_ELEMENT> getRegisteredStyle() {
		// The elements the style should push to this view through applyStyle.
		return EnumSet.of(ArcGISPopupStyle.STYLE_ELEMENT.POPUP_BACKGROUND, ArcGISPopupStyle.STYLE_ELEMENT.POPUP_TITLE);
	}
}
