/*
 * Checks what the start sets up: the map layers in a fixed order, favourites reloaded from
 * StoreContext.txt, the GPS alarm, and the first fix with its zoom. The other tests drive the zoom
 * and location buttons, the back key, and a pause and resume on the started map.
 */
package com.esri.android.tutorials.mymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.view.KeyEvent;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.ags.ArcGISDynamicMapServiceLayer;
import com.esri.android.tutorials.mymap.host.AppLauncher;
import com.esri.core.geometry.Point;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start, the map buttons, the back key and pause/resume. */
public class StartJobsTest extends AppJobTest {

	@Test
	public void startAddsTheLayersInOrderAndLoadsStoredFavourites() throws Exception {
		Layer[] layers = map.getLayers();
		// Seven layers: two tiled base layers, then the dynamic layer at the MapServiceURL string,
		// then graphics layers at indices LOCATION through SELECTION.
		assertEquals(7, layers.length);
		assertTrue(layers[0] instanceof TiledLayer && layers[1] instanceof TiledLayer);
		assertEquals(app.getString(R.string.MapServiceURL), ((ArcGISDynamicMapServiceLayer) layers[2]).getUrl());
		for (int i = LOCATION; i <= SELECTION; i++)
			assertTrue(layers[i] instanceof GraphicsLayer);

		// Favourites saved by an earlier run come back at the next start.
		try (FileOutputStream out = app.openFileOutput("StoreContext.txt", 0)) {
			// Each id ends with a comma, the form the favourites panel saves; line_1 becomes a
			// trail and the other two become places, so the wait is for 2 places and 1 trail.
			out.write("point_5,line_1,B0FF000004,".getBytes("UTF-8"));
		}
		// Clearing ids first drops what the first start kept, so the counts come only from the
		// file read by the restart.
		StoreFragment.ids.clear();
		AppLauncher.start();
		waitFor(() -> StoreFragment.pois.size() == 2 && StoreFragment.routes.size() == 1, "stored favourites");
		assertEquals("北山古道", StoreFragment.routes.get(0).getRoute_name());
		assertTrue(rowsOf(StoreFragment.pois).containsAll(java.util.List.of("望海岗", "前童古镇")));

		// A phone with GPS and network location on raises no GPS alarm; a start with GPS off does.
		assertFalse(ShadowToast.showedToast("GPS Disabled"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// With GPS turned off, starting location2 raises both the toast and the alert dialog.
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Robolectric.buildActivity(location2.class).setup();
		assertTrue(ShadowToast.showedToast("GPS Disabled"));
		assertEquals("Please enable your GPS before proceeding", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/**
	 * Collects the place names, so membership can be checked whatever order the places load in.
	 */
	private static java.util.List<String> rowsOf(java.util.List<ListPoi> pois) {
		java.util.List<String> names = new java.util.ArrayList<String>();
		for (ListPoi p : pois)
			names.add(p.getName());
		return names;
	}

	@Test
	public void firstGpsFixIsKeptAndZoomsTheMapToIt() {
		// The first fix is stored in MyMapViewManager.mLocation and also becomes the map centre.
		assertEquals(AppLauncher.FIX_LONGITUDE, MyMapViewManager.mLocation.getX(), 1e-9);
		assertEquals(AppLauncher.FIX_LATITUDE, MyMapViewManager.mLocation.getY(), 1e-9);
		assertEquals(AppLauncher.FIX_LONGITUDE, map.getCenter().getX(), 1e-6);
		assertEquals(8.58306884765625e-05, map.getResolution(), 1e-12);
	}

	@Test
	public void zoomButtonsHalveAndDoubleTheResolution() {
		double before = map.getResolution();
		click(R.id.zom_in);
		// One zoom in halves the resolution; two zoom outs after it give before / 2 * 2 * 2, which
		// is before * 2.
		waitFor(() -> Math.abs(map.getResolution() - before / 2) < 1e-12, "zoom in");
		click(R.id.zom_out);
		click(R.id.zom_out);
		waitFor(() -> Math.abs(map.getResolution() - before * 2) < 1e-12, "zoom out");
	}

	@Test
	public void locationButtonCentresTheMapOnTheFix() {
		map.centerAt(new Point(121.30, 29.40), false);
		touch(R.id.button_location);
		waitFor(() -> Math.abs(map.getCenter().getX() - AppLauncher.FIX_LONGITUDE) < 1e-6
				&& Math.abs(map.getCenter().getY() - AppLauncher.FIX_LATITUDE) < 1e-6, "centre on the fix");
	}

	@Test
	public void backKeyWarnsOnceAndReturnsToTheMap() {
		click(R.id.button_daohang);
		waitForPanel(NavigateFragment.class);
		// The back key goes straight to onKeyDown; from a panel it returns to the map and shows
		// the exit warning toast.
		app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitForPanel(EmptyFragment.class);
		assertEquals("再按一次退出程序", toast());
	}

	@Test
	public void pauseAndResumeKeepTheMapView() {
		map.centerAt(new Point(121.35, 29.35), false);
		double resolution = map.getResolution();
		controller.pause().resume();
		waitFor(() -> true, "");
		assertEquals(121.35, map.getCenter().getX(), 1e-6);
		assertEquals(29.35, map.getCenter().getY(), 1e-6);
		assertEquals(resolution, map.getResolution(), 1e-12);
	}
}
