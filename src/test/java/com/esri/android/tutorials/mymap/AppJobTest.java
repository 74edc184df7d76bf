package com.esri.android.tutorials.mymap;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.android.tutorials.mymap.host.AppLauncher;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts location2 as the launcher does (server stand-in, GPS fix, map loaded) and offers the few
 * moves a user makes: clicks, touches, typing, list taps, and looks at panels and map layers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppJobTest {

	/** The map's graphics layers, in the order MyMapViewManager adds them after the three base layers. */
	static final int LOCATION = 3, ROUTE = 4, POI = 5, SELECTION = 6;

	protected ActivityController<location2> controller;
	protected location2 app;
	protected MapView map;
	/** The app's background tasks (identify, feature queries) started and not yet finished. */
	private final AtomicInteger requests = new AtomicInteger();

	@Before
	public void startApp() {
		// Background tasks run on the usual serial executor, counted so a test can wait for their answers.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			requests.incrementAndGet();
			AsyncTask.SERIAL_EXECUTOR.execute(() -> {
				try {
					task.run();
				} finally {
					// This runs in finally so a task that throws still lowers the count; otherwise
					// every later wait would block.
					requests.decrementAndGet();
				}
			});
		});
		// A new process starts with the app's static state empty.
		MyMapViewManager.mLocation = null;
		// Cleared before AppLauncher.start so the app starts up without favourites left by an
		// earlier test.
		StoreFragment.ids.clear();
		StoreFragment.pois.clear();
		StoreFragment.routes.clear();
		controller = AppLauncher.start();
		app = controller.get();
		map = (MapView) app.findViewById(R.id.map);
	}

	/** No test leaves the app with a request still to answer into the next test. */
	@After
	public void leaveApp() {
		waitForRequests();
	}

	protected void waitFor(BooleanSupplier condition, String what) {
		AppLauncher.runUntil(condition, what);
	}

	/** Waits until the background tasks have answered and their results are shown. */
	protected void waitForRequests() {
		// A zero count alone is not enough. A finished task may still have its result posted to
		// the main looper, so both must hold.
		waitFor(() -> requests.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle(), "the app's requests");
	}

	protected View view(int id) {
		View v = app.findViewById(id);
		// A missing view fails with the resource entry name, not the bare id.
		assertNotNull("no view " + app.getResources().getResourceEntryName(id), v);
		return v;
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	protected void click(int id) {
		assertTrue(view(id).performClick());
		waitFor(() -> true, "");
	}

	/** A finger down and up on the view, for the buttons that act on touch. */
	protected void touch(int id) {
		View v = view(id);
		long now = SystemClock.uptimeMillis();
		// Down and up at the same point (1,1), 50 ms apart, with no meta state.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		waitFor(() -> true, "");
	}

	/** Types into a focused text box, as the keyboard would. */
	protected void type(int id, String text) {
		EditText edit = (EditText) view(id);
		// Focus comes first, because a keyboard only types into the focused box.
		edit.requestFocus();
		edit.setText(text);
		waitFor(() -> true, "");
	}

	protected Fragment panel() {
		return app.getFragmentManager().findFragmentById(R.id.frm_mapFunction);
	}

	protected void waitForPanel(Class<? extends Fragment> type) {
		// A non-null view means the panel has created its layout, not just been added.
		waitFor(() -> type.isInstance(panel()) && panel().getView() != null, type.getSimpleName());
	}

	/** The row texts a list shows, by its items' toString or name. */
	protected List<String> rows(int listId) {
		List<String> out = new ArrayList<String>();
		ListAdapter adapter = ((ListView) view(listId)).getAdapter();
		// A list with no adapter yet gives no rows.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Items of other classes fall back to String.valueOf.
			out.add(item instanceof ListResult ? ((ListResult) item).getName()
					: item instanceof ListRoute ? ((ListRoute) item).getRoute_name()
							: item instanceof ListPoi ? ((ListPoi) item).getName()
									: item instanceof Listzhusu ? ((Listzhusu) item).getZhusu_name() : String.valueOf(item));
		}
		return out;
	}

	/** Waits for a row with this name and taps it. */
	protected void tapRow(int listId, String name) {
		waitFor(() -> rows(listId).contains(name), "row " + name);
		ListView list = (ListView) view(listId);
		// The position is looked up again after the wait. With duplicate names, the first row is
		// tapped.
		int position = rows(listId).indexOf(name);
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		waitFor(() -> true, "");
	}

	/** Picks a start (or end) place in the shared picker: types a keyword and taps a suggestion. */
	protected void pick(boolean start, int opener, String keyWord, String row) {
		click(opener);
		waitForPanel(start ? Navi_p_startFragment.class : Navi_p_endFragment.class);
		type(start ? R.id.navi_start_et : R.id.navi_end_et, keyWord);
		tapRow(start ? R.id.list_start_search : R.id.list_end_search, row);
	}

	/** Plans a hike between two places outside the trails for a duration (spinner position). */
	protected void listTrails(int spinnerPosition) {
		click(R.id.button_lujingtj);
		waitForPanel(RouteFragment.class);
		pick(true, R.id.tv_route_start, "宁海", "宁海汽车站");
		pick(false, R.id.tv_route_destination, "前童", "前童古镇");
		((android.widget.Spinner) view(R.id.spinner_time)).setSelection(spinnerPosition);
		click(R.id.route_ok);
	}

	/** Searches the peaks and taps the first marker, which opens 望海岗's card. */
	protected void openPeakCard() {
		click(R.id.button_search);
		waitForPanel(SearchFragment.class);
		click(R.id.search_peak);
		// The first of the two markers is taken in getGraphicIDs order.
		waitFor(() -> graphics(POI).size() == 2, "two peaks");
		Point screen = map.toScreenPoint((Point) graphics(POI).get(0).getGeometry());
		// This calls the map's single-tap listener directly with the marker's screen point instead
		// of dispatching a touch.
		map.getOnSingleTapListener().onSingleTap((float) screen.getX(), (float) screen.getY());
		waitForPanel(PoiInfoFragment.class);
	}

	/** Every text the current panel shows, joined. */
	protected String panelText() {
		StringBuilder b = new StringBuilder();
		collect(panel().getView(), b);
		return b.toString();
	}

	private static void collect(View v, StringBuilder b) {
		if (v instanceof TextView)
			b.append(((TextView) v).getText()).append('|');
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				collect(((android.view.ViewGroup) v).getChildAt(i), b);
	}

	protected GraphicsLayer layer(int index) {
		// The index counts the base layers too. The cast fails if that layer is not a
		// GraphicsLayer.
		return (GraphicsLayer) map.getLayers()[index];
	}

	protected List<Graphic> graphics(int index) {
		List<Graphic> out = new ArrayList<Graphic>();
		int[] ids = layer(index).getGraphicIDs();
		// A layer with no graphics may give null ids, which gives an empty list.
		for (int i = 0; ids != null && i < ids.length; i++)
			out.add(layer(index).getGraphic(ids[i]));
		return out;
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
