package com.esri.android.tutorials.mymap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.junit.Test;

/** The rules under the jobs: which scanned codes import what, and where a trail's indices show. */
public class AppRulesTest extends AppJobTest {

	private void scan(String text) {
		touch(R.id.button_scan);
		Intent capture = shadowOf(app).getNextStartedActivity();
		shadowOf(app).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("result", text));
	}

	@Test
	public void scanSkipsKnownIdsAndCodesWithoutTheTag() {
		StoreFragment.ids.add("point_2");
		scan("other!line_1");
		assertEquals(List.of("point_2"), StoreFragment.ids);
		scan("dsq?bq;o!point_2,line_3");
		waitFor(() -> StoreFragment.routes.size() == 1, "the new trail");
		assertEquals(List.of("point_2", "line_3"), StoreFragment.ids);
		assertEquals(0, StoreFragment.pois.size());
	}

	@Test
	public void trailDetailsShowTheSceneAndStrengthIndicesInTheirOwnViews() {
		scan("dsq?bq;o!line_3");
		waitFor(() -> StoreFragment.routes.size() == 1, "the trail");
		touch(R.id.button_store);
		waitForPanel(StoreFragment.class);
		click(R.id.tv_store_route);
		tapRow(R.id.list_store_route, "山脊线");
		waitForPanel(RouteInfoFragment.class);
		assertEquals("5.0", text(R.id.route_sceneindex));
		assertEquals("4.5", text(R.id.route_strengthindex));
	}
}
