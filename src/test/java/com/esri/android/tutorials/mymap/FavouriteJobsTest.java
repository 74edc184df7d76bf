/*
 * Exercises keeping and dropping places and trails through the static lists of StoreFragment,
 * which every test reads directly: ids holds kept ids in keep order, pois the kept places and
 * routes the kept trails. keep hands an id straight to ParseIDToListItem and then waits until both
 * lists reach the given sizes. Those sizes are totals after the call, not increments. The other
 * tests reach the same lists through the place card, the trail details, the favourites panel, the
 * saved file and a scanned code.
 */
package com.esri.android.tutorials.mymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.FileInputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Keeping places and trails, opening, managing, saving and importing them. */
public class FavouriteJobsTest extends AppJobTest {

	private void keep(String uid, int pois, int routes) {
		new ParseIDToListItem().Excute(uid);
		waitFor(() -> StoreFragment.pois.size() == pois && StoreFragment.routes.size() == routes, uid);
	}

	private void openFavourites() {
		touch(R.id.button_store);
		waitForPanel(StoreFragment.class);
	}

	@Test
	public void poiCardKeepsAndDropsAPlace() {
		openPeakCard();
		click(R.id.point_store);
		waitFor(() -> StoreFragment.pois.size() == 1, "the kept place");
		assertEquals(List.of("point_5"), StoreFragment.ids);
		assertEquals("望海岗", StoreFragment.pois.get(0).getName());
		// A second press on the same button drops the place again, which empties both ids and
		// pois.
		click(R.id.point_store);
		assertTrue(StoreFragment.ids.isEmpty() && StoreFragment.pois.isEmpty());
	}

	@Test
	public void trailDetailsKeepAndDropATrail() {
		listTrails(0);
		tapRow(R.id.list_route, "观音寺古道");
		waitForPanel(RouteInfoFragment.class);
		click(R.id.route_store);
		waitFor(() -> StoreFragment.routes.size() == 1, "the kept trail");
		assertEquals(List.of("line_4"), StoreFragment.ids);
		click(R.id.route_store);
		assertTrue(StoreFragment.ids.isEmpty() && StoreFragment.routes.isEmpty());
	}

	@Test
	public void keptPlaceRowSearchesItOnTheMap() {
		keep("point_5", 1, 0);
		openFavourites();
		tapRow(R.id.list_store_point, "望海岗");
		waitForPanel(EmptyFragment.class);
		waitFor(() -> graphics(POI).size() == 2, "the place and its namesake camp");
	}

	@Test
	public void keptTrailRowOpensItsDetailsAndBackReturnsToFavourites() {
		keep("line_2", 0, 1);
		openFavourites();
		// The trails sit under their own tab, so it is opened before a trail row can be tapped.
		click(R.id.tv_store_route);
		tapRow(R.id.list_store_route, "茶山步道");
		waitForPanel(RouteInfoFragment.class);
		assertEquals("茶山步道", text(R.id.tv_se_re_name1));
		// As a user would, wait for the facilities along the trail before going back.
		waitForRequests();
		click(R.id.button_route_info_back);
		waitForPanel(StoreFragment.class);
	}

	@Test
	public void managingSelectsAllOfATabAndDeletesThem() {
		keep("point_5", 1, 0);
		keep("line_2", 1, 1);
		openFavourites();
		click(R.id.store_manager);
		click(R.id.allselect);
		click(R.id.store_delete);
		// Delete first asks for confirmation, and only pressing the dialog's positive button
		// carries it out.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only the places' tab was managed, so the trail stays.
		waitFor(() -> StoreFragment.pois.isEmpty(), "no places");
		assertEquals(List.of("line_2"), StoreFragment.ids);
		assertEquals(1, StoreFragment.routes.size());
	}

	@Test
	public void leavingFavouritesSavesTheKeptIds() throws Exception {
		keep("point_5", 1, 0);
		// The second id is kept as a place too, so the totals are 2 places and no trails.
		keep("B0FF000001", 2, 0);
		openFavourites();
		// Leaving for the map tab writes StoreContext.txt, with each kept id followed by a comma
		// in keep order.
		click(R.id.mapButtun);
		waitForPanel(EmptyFragment.class);
		try (FileInputStream in = app.openFileInput("StoreContext.txt")) {
			assertEquals("point_5,B0FF000001,", new String(in.readAllBytes(), "UTF-8"));
		}
	}

	@Test
	public void scannedCodeImportsPlacesAndTrails() {
		touch(R.id.button_scan);
		Intent scan = shadowOf(app).getNextStartedActivity();
		assertEquals(com.esri.android.tutorials.mymap.zxing.activity.CaptureActivity.class.getName(),
				scan.getComponent().getClassName());
		// The code holds one place and one trail, so each list ends with exactly one entry.
		shadowOf(app).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "dsq?bq;o!point_2,line_3"));
		waitFor(() -> StoreFragment.pois.size() == 1 && StoreFragment.routes.size() == 1, "the imported items");
		assertEquals("西山入口", StoreFragment.pois.get(0).getName());
		assertEquals("山脊线", StoreFragment.routes.get(0).getRoute_name());
	}
}
