package com.esri.android.tutorials.mymap;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import java.util.List;

import org.junit.Test;

/** Trails of the chosen duration, a trail's details and back. */
public class TrailJobsTest extends AppJobTest {

	@Test
	public void recommendedTrailsOfTheChosenDurationAreListed() {
		// Spinner index 0 is the shortest duration; only 观音寺古道 matches it, and the list must hold
		// nothing else.
		listTrails(0);
		waitFor(() -> rows(R.id.list_route).equals(List.of("观音寺古道")), "the one-hour trail");
		// A later press only filters again, here for three hours.
		((Spinner) view(R.id.spinner_time)).setSelection(2);
		click(R.id.route_ok);
		waitFor(() -> rows(R.id.list_route).equals(List.of("北山古道")), "the three-hour trail");
		// Listing trails, even twice, draws nothing on the route layer.
		assertEquals(0, graphics(ROUTE).size());
	}

	@Test
	public void trailDetailsListTheFacilitiesAlongItAndBackReturnsToTheList() {
		listTrails(2);
		tapRow(R.id.list_route, "北山古道");
		waitForPanel(RouteInfoFragment.class);
		assertEquals("北山古道", text(R.id.tv_se_re_name1));
		assertEquals("岗顶可望海", text(R.id.tv_route_skip_p));
		// The scene and the strength index each show in their own view.
		assertEquals("4.5", text(R.id.route_sceneindex));
		assertEquals("3.0", text(R.id.route_strengthindex));
		// Features near the trail with a facility flag: the peak and the temple have none.
		waitFor(() -> rows(R.id.List_route_skip_canyin).equals(List.of("北山入口", "西山入口", "望海岗营地")),
				"facilities along the trail");
		// Back from the details returns to the planning panel, not to the map.
		click(R.id.button_route_info_back);
		waitForPanel(RouteFragment.class);
	}
}
