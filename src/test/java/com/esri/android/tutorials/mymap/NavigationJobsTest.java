/*
 * Drives the navigation panel through its three kinds of result: a road route, a road leg followed
 * by a trail leg, and a trail route, plus hiking a listed trail. openNavigation opens an empty
 * navigation panel. waitForRoute waits for an exact number of graphics on the route layer, and
 * that count is how each test knows the drawing is complete.
 */
package com.esri.android.tutorials.mymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;

import org.junit.Test;

/** Going to a place by road, by trail or both, and hiking a trail. */
public class NavigationJobsTest extends AppJobTest {

	private void openNavigation() {
		click(R.id.button_daohang);
		waitForPanel(NavigateFragment.class);
	}

	private void waitForRoute(int graphics) {
		waitFor(() -> graphics(ROUTE).size() == graphics, graphics + " route graphics");
	}

	@Test
	public void goHereFillsTheDestinationAndAStartIsStillAskedFor() {
		openPeakCard();
		click(R.id.button_tohere);
		waitForPanel(NavigateFragment.class);
		assertEquals("望海岗", text(R.id.t_p_end));
		// Starting with no start point is refused with a hint.
		click(R.id.button_navigo);
		assertEquals("请输入出发点及终点", toast());
		assertTrue(panel() instanceof NavigateFragment);
	}

	@Test
	public void roadRouteBetweenTwoPlacesOutsideTheTrails() {
		openNavigation();
		// In every call here, true goes with the start field and false with the end field; the
		// keyword is typed and the named suggestion is chosen.
		pick(true, R.id.t_p_start, "宁海", "宁海汽车站");
		pick(false, R.id.t_p_end, "前童", "前童古镇");
		click(R.id.button_navigo);
		waitForPanel(NaviResultFragment.class);
		// Both places lie off the trails, so the result is expected to be a driving one.
		assertTrue(text(R.id.tv_navi_result), text(R.id.tv_navi_result).startsWith("驾车"));
		assertTrue(text(R.id.tv_navi_result2), text(R.id.tv_navi_result2).contains("S214省道"));
		waitForRoute(3);
		assertTrue(graphics(ROUTE).get(0).getGeometry() instanceof Polyline);
	}

	@Test
	public void roadThenTrailToAPlaceOnTheTrails() {
		openNavigation();
		pick(true, R.id.t_p_start, "宁海", "宁海汽车站");
		pick(false, R.id.t_p_end, "望海", "望海岗");
		// Pressing button_foot first asks for the trail part too, which leads to the combined
		// result panel.
		click(R.id.button_foot);
		click(R.id.button_navigo);
		waitForPanel(NavigateTotalResultFragment.class);
		assertTrue(panelText(), panelText().contains("从出发点沿登山步道至 北山入口出入口"));
		waitForRoute(5);
		// The entrance marker stands where the trail leg ends.
		Polyline trail = (Polyline) graphics(ROUTE).get(1).getGeometry();
		Point entrance = trail.getPoint(trail.getPointCount() - 1);
		assertEquals(121.34, entrance.getX(), 1e-9);
		assertEquals(29.365, entrance.getY(), 1e-9);
	}

	@Test
	public void trailRouteBetweenTwoTrailPointsAndSwitchToTheRoadProvider() {
		openNavigation();
		pick(true, R.id.t_p_start, "北山入", "北山入口");
		pick(false, R.id.t_p_end, "望海", "望海岗");
		click(R.id.button_navigo);
		waitForPanel(NaviArcserverResultFargment.class);
		// The walking distance is matched only as 5.1x km, so the last digit is free.
		assertTrue(panelText(), panelText().matches(".*步行5\\.1\\d公里.*"));
		waitForRoute(3);
		Fragment trailResult = panel();
		click(R.id.button_route_gaode);
		// Switching to the road provider brings in a new panel of the same class with a driving
		// result. Switching back restores the very same trail panel instance, not a rebuilt one.
		waitFor(() -> panel() != trailResult && panel() instanceof NaviArcserverResultFargment && panelText().contains("驾车"),
				"the road provider's result");
		click(R.id.button_route_arcgis);
		waitFor(() -> panel() == trailResult, "the trail result again");
	}

	@Test
	public void hikeATrailWithLegsThereAndBack() {
		listTrails(2);
		tapRow(R.id.list_route, "北山古道");
		waitForPanel(RouteInfoFragment.class);
		// As a user would, wait for the facilities along the trail before leaving its details.
		waitForRequests();
		click(R.id.route_tohere);
		waitForPanel(RouteNaviFragment.class);
		click(R.id.route_navi_start);
		waitForPanel(RouteNaviResultfragment.class);
		assertEquals("北山入口-望海岗-西山入口", text(R.id.tv_route_navi_title1));
		assertEquals("约10公里，用时3小时", text(R.id.tv_route_navi_info1));
		// Two legs, the trail and four markers.
		waitForRoute(7);
		Graphic first = graphics(ROUTE).get(0);
		assertTrue(first.getGeometry() instanceof Polyline);
	}
}
