/*
 * Before each test, an Activity shows a PopupContainer holding one editable Popup for a graphic
 * with NAME, HEIGHT, CLIMBS and three season counts, using popup info and a layer description
 * parsed from the JSON constants. The helpers walk only visible views in layout order to read
 * shown texts and edit fields. Tests check the formatted display, editing and validity, chart
 * loading, errors and reuse, popup removal and renderer symbol lookup. idle() runs the main looper
 * after changes so the views catch up.
 */
package com.esri.android.map.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.android.tutorials.mymap.host.AppLauncher;
import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.geometry.Point;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.map.Graphic;
import com.esri.core.map.Feature;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.map.popup.PopupMediaInfo;
import com.esri.core.symbol.SimpleMarkerSymbol;

import org.achartengine.internal.GraphicalView;
import org.achartengine.internal.chart.PieChart;
import org.achartengine.internal.model.SeriesSelection;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A popup for a feature of a graphics layer, shown in a PopupContainer: title, attributes, editing
 * and the bar chart of its media.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupTest {

	/**
	 * The title template gives "Peak summit", and HEIGHT's one decimal place with digit separators
	 * gives "1,234.5". CLIMBS has no isEditable, so only NAME and HEIGHT get edit fields, and the
	 * bar chart reads the three season fields.
	 */
	private static final String POPUP_INFO = "{'title':'{NAME} summit','fieldInfos':["
			+ "{'fieldName':'NAME','label':'Name','isEditable':true},"
			+ "{'fieldName':'HEIGHT','label':'Height','isEditable':true,'format':{'places':1,'digitSeparator':true}},"
			+ "{'fieldName':'CLIMBS','label':'Climbs'}],"
			+ "'mediaInfos':[{'type':'barchart','title':'Visits','value':{'fields':['SPRING','SUMMER','AUTUMN']}}]}";
	/**
	 * NAME may not be null, which makes an empty name invalid; HEIGHT is a nullable double; CLIMBS
	 * is a non-editable integer.
	 */
	private static final String LAYER = "{'name':'Peaks','fields':["
			+ "{'name':'NAME','type':'esriFieldTypeString','editable':true,'nullable':false,'length':40},"
			+ "{'name':'HEIGHT','type':'esriFieldTypeDouble','editable':true,'nullable':true},"
			+ "{'name':'CLIMBS','type':'esriFieldTypeInteger','editable':false}]}";

	private Activity activity;
	private PopupContainer container;
	private Popup popup;

	@Before
	public void showPopup() throws Exception {
		// A set-up Activity gives the container's view a window to be laid out in.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		MapView map = new MapView(activity);
		GraphicsLayer layer = new GraphicsLayer();
		map.addLayer(layer);
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("NAME", "Peak");
		attributes.put("HEIGHT", 1234.5);
		attributes.put("CLIMBS", 7);
		attributes.put("SPRING", 10);
		attributes.put("SUMMER", 40);
		attributes.put("AUTUMN", 20);
		int id = layer.addGraphic(new Graphic(new Point(121.5, 29.5),
				new SimpleMarkerSymbol(Color.RED, 12, SimpleMarkerSymbol.STYLE.CIRCLE), attributes));
		// The popup gets the graphic as read back from the layer, not the instance passed to
		// addGraphic.
		Graphic feature = layer.getGraphic(id);

		ArcGISPopupInfo info = new ArcGISPopupInfo(PopupInfo.fromJson(EsriJsonUtils.createParser(json(POPUP_INFO))));
		info.setLayer(LayerServiceInfo.fromJson(EsriJsonUtils.createParser(json(LAYER))));
		popup = new Popup(map, info, feature);
		// Editing must be allowed here before tests can switch to edit mode.
		popup.setEditable(true);
		container = new PopupContainer(map);
		container.addPopup(popup);
		activity.setContentView(container.getPopupContainerView());
		idle();
	}

	/**
	 * Replaces every single quote, so the JSON constants cannot hold an apostrophe inside a value.
	 */
	private static String json(String s) {
		return s.replace('\'', '"');
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The shown views of the class under the view, in layout order. */
	private static <T> List<T> shown(View view, Class<T> type, List<T> out) {
		// A view that is not VISIBLE is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return out;
		// Visits the parent before its children, depth first, which gives layout order; out is
		// returned for chaining.
		if (type.isInstance(view))
			out.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				shown(((ViewGroup) view).getChildAt(i), type, out);
		return out;
	}

	/**
	 * EditText is a TextView, so edit fields' texts are included too.
	 */
	private List<String> shownTexts() {
		List<String> texts = new ArrayList<String>();
		for (TextView view : shown(container.getPopupContainerView(), TextView.class, new ArrayList<TextView>()))
			texts.add(view.getText().toString());
		return texts;
	}

	/** The text fields of the attributes in edit mode: NAME and HEIGHT (CLIMBS is not editable). */
	private List<EditText> editFields() {
		// Switching to edit mode first makes the edit fields the visible ones.
		popup.setEditMode(true);
		return shown(container.getPopupContainerView(), EditText.class, new ArrayList<EditText>());
	}

	@Test
	public void showsTheTitleAndTheFormattedAttributesOfTheFeature() {
		assertEquals(1, container.getPopupCount());
		List<String> shown = shownTexts();
		assertEquals("Peak summit", shown.get(0));
		// Each label is followed by its value, so the value sits at the label's index plus one.
		assertEquals("Peak", shown.get(shown.indexOf("Name") + 1));
		assertEquals("1,234.5", shown.get(shown.indexOf("Height") + 1));
		assertEquals("7", shown.get(shown.indexOf("Climbs") + 1));
	}

	@Test
	public void anEditedAttributeComesBackAsUpdated() {
		List<EditText> fields = editFields();
		assertEquals(2, fields.size());
		// The edit field holds the raw value, without the digit separator the display uses.
		assertEquals("1234.5", fields.get(1).getText().toString());
		fields.get(1).setText("1250.25");
		Map<String, Object> updated = popup.getUpdatedAttributes();
		// Only the changed field is reported, and its text comes back as the Double 1250.25.
		assertEquals(1, updated.size());
		assertEquals(1250.25, updated.get("HEIGHT"));
		assertTrue(popup.isPopupValid());
	}

	@Test
	public void anEmptyValueOfAFieldThatMayNotBeNullMakesThePopupInvalidUntilFilled() {
		EditText name = editFields().get(0);
		name.setText("");
		// NAME is not nullable, so an empty value makes the popup invalid until text is entered
		// again.
		assertFalse(popup.isPopupValid());
		name.setText("Pic");
		assertTrue(popup.isPopupValid());
		assertEquals("Pic", popup.getUpdatedAttributes().get("NAME"));
	}

	@Test
	public void theBarChartOfTheFeatureFieldsDrawsABarPerValue() throws Exception {
		ArcGISMediaAdapter.MediaView media = shown(container.getPopupContainerView(),
				ArcGISMediaAdapter.MediaView.class, new ArrayList<ArcGISMediaAdapter.MediaView>()).get(0);
		// Loading is asynchronous, so the test waits for LOADED before reading the bitmap and
		// chart.
		AppLauncher.runUntil(() -> media.getStatus() == ArcGISMediaAdapter.MediaView.STATUS.LOADED, "the chart");
		assertTrue(media.getBitmap() != null);
		final List<RectF> bars = new ArrayList<RectF>();
		// Records only filled rectangles, which are the bars, and drops everything else the chart
		// draws.
		Canvas canvas = new Canvas() {
			@Override
			public void drawRect(RectF rect, Paint paint) {
				if (paint.getStyle() == Paint.Style.FILL)
					bars.add(new RectF(rect));
			}
		};
		media.getChart().draw(canvas, 0, 0, 400, 300, new Paint());
		// SPRING 10, SUMMER 40, AUTUMN 20: horizontal bars from the value axis
		assertEquals(3, bars.size());
		// Bar widths follow the values: SUMMER's 40 is 4 times SPRING's 10 and 2 times AUTUMN's
		// 20.
		assertEquals(4 * bars.get(0).width(), bars.get(1).width(), 0.01);
		assertEquals(2 * bars.get(2).width(), bars.get(1).width(), 0.01);
		SeriesSelection summer = (SeriesSelection) new GraphicalView(activity, media.getChart()).valueAt(bars.get(1).centerX(), bars.get(1).centerY());
		assertEquals("SUMMER", summer.getLabel());
		assertEquals(40, summer.getValue(), 0);
		// The share is 40 / (10 + 40 + 20) = 40 / 70.
		assertEquals(40 / 70.0, summer.getShare(), 1e-9);
	}

	@Test
	public void aChartOfATextValueShowsAnErrorThatTheNextLoadTakesAway() throws Exception {
		ArcGISMediaAdapter.MediaView media = shown(container.getPopupContainerView(),
				ArcGISMediaAdapter.MediaView.class, new ArrayList<ArcGISMediaAdapter.MediaView>()).get(0);
		AppLauncher.runUntil(() -> media.getStatus() == ArcGISMediaAdapter.MediaView.STATUS.LOADED, "the chart");
		Feature feature = popup.feature;
		Map<String, Object> attributes = feature.getAttributes();
		// A text value where the chart expects a number.
		attributes.put("SUMMER", "many");
		popup.feature = new Graphic(new Point(121.5, 29.5), null, attributes);
		media.load();
		// The status still reaches LOADED, with an error message in place of a chart.
		AppLauncher.runUntil(() -> media.getStatus() == ArcGISMediaAdapter.MediaView.STATUS.LOADED, "the error");
		assertEquals("Invalid chart", media.getErrorMessage());

		// the cell is reused for a pie chart of the feature's numbers
		popup.feature = feature;
		media.setMediaInfo(PopupMediaInfo.fromJson(EsriJsonUtils.createParser(
				json("{'type':'piechart','title':'Visits','value':{'fields':['SPRING','SUMMER','AUTUMN']}}"))));
		media.load();
		AppLauncher.runUntil(() -> media.getStatus() == ArcGISMediaAdapter.MediaView.STATUS.LOADED, "the chart");
		// After the pie chart loads, no text view remains in the cell and one image view is shown,
		// so the earlier error is gone.
		assertEquals(List.of(), shown(media, TextView.class, new ArrayList<TextView>()));
		assertEquals(1, shown(media, ImageView.class, new ArrayList<ImageView>()).size());
		// a new style gives each of the three slices one colour again
		((ArcGISPopupStyle) popup.getLayout().getStyle()).setMediaChartValuesColor(Color.BLACK);
		// Setting a colour restyles the chart so that each of the three slices has one series
		// renderer.
		assertEquals(3, ((PieChart) media.getChart()).getRenderer().getSeriesRendererCount());
	}

	@Test
	public void aRemovedPopupIsNoLongerShown() {
		container.removePopup(popup);
		// Idling lets the container update its views before they are read.
		idle();
		assertEquals(0, container.getPopupCount());
		assertFalse(shownTexts().contains("Peak summit"));
	}

	@Test
	public void theLayersRendererGivesTheFeatureTheSymbolOfItsValuesInTwoFields() throws Exception {
		ArcGISPopupInfo info = new ArcGISPopupInfo(PopupInfo.fromJson(EsriJsonUtils.createParser(json(POPUP_INFO))));
		// The renderer joins NAME and CLIMBS with "|", so the feature's "Peak" and 7 give
		// "Peak|7", which matches the square symbol.
		info.setLayer(LayerServiceInfo.fromJson(EsriJsonUtils.createParser(json("{'name':'Peaks','drawingInfo':{'renderer':"
				+ "{'type':'uniqueValue','field1':'NAME','field2':'CLIMBS','fieldDelimiter':'|','uniqueValueInfos':["
				+ "{'value':'Peak|7','symbol':{'type':'esriSMS','style':'esriSMSSquare','size':9}}]}}}"))));
		SimpleMarkerSymbol symbol = (SimpleMarkerSymbol) info.createSymbolFromGraphic((Graphic) popup.getFeature());
		assertEquals(SimpleMarkerSymbol.STYLE.SQUARE, symbol.getStyle());
	}
}
