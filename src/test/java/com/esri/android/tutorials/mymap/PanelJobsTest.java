/*
 * Opens each panel from its button and checks what it first shows, then checks that back buttons
 * lead to the map panel or to the panel one level up. The Others tab and the separate Others
 * activity are checked against the same two mall pages and the same toast for the record row.
 */
package com.esri.android.tutorials.mymap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The tabs and panels the bottom and side buttons open, and their backs; the Others activity. */
public class PanelJobsTest extends AppJobTest {

	@Test
	public void mapTabShowsTheEmptyPanel() {
		// Leaving the map first makes the map tab press a real switch back to the empty panel.
		click(R.id.homeButtun);
		click(R.id.mapButtun);
		waitForPanel(EmptyFragment.class);
	}

	@Test
	public void homeTabShowsTheHomePanel() {
		click(R.id.homeButtun);
		waitForPanel(HomeFragment.class);
	}

	@Test
	public void othersTabOpensTheMallPagesAndHoldsTheRecord() {
		click(R.id.othersButtun);
		waitForPanel(OthersFragment.class);
		click(R.id.ShoppingRecommend);
		// The shopping row starts OpenWeb with the page address in its url extra.
		Intent shop = shadowOf(app).getNextStartedActivity();
		assertEquals(OpenWeb.class.getName(), shop.getComponent().getClassName());
		assertEquals("http://mall.example/Home/Sellers", shop.getStringExtra("url"));
		click(R.id.SpecialtyRecommend);
		assertEquals("http://mall.example/Home/Commoditys", shadowOf(app).getNextStartedActivity().getStringExtra("url"));
		click(R.id.MountaineeringRecord);
		assertEquals("敬请期待", toast());
	}

	@Test
	public void othersActivityRowsOpenTheMallPagesAndHoldTheRecord() {
		// setup takes the activity through create, start and resume, so its rows are laid out and
		// clickable.
		Others others = Robolectric.buildActivity(Others.class).setup().get();
		others.findViewById(R.id.ShoppingRecommend).performClick();
		// The activity starts OpenWeb itself, so the intent is read from its own shadow rather
		// than from the main app's.
		Intent shop = shadowOf(others).getNextStartedActivity();
		assertEquals(OpenWeb.class.getName(), shop.getComponent().getClassName());
		assertEquals("http://mall.example/Home/Sellers", shop.getStringExtra("url"));
		others.findViewById(R.id.SpecialtyRecommend).performClick();
		assertEquals("http://mall.example/Home/Commoditys", shadowOf(others).getNextStartedActivity().getStringExtra("url"));
		others.findViewById(R.id.MountaineeringRecord).performClick();
		assertEquals("敬请期待", toast());
	}

	@Test
	public void searchBarOpensTheSearchPanel() {
		click(R.id.button_search);
		waitForPanel(SearchFragment.class);
	}

	@Test
	public void navigationPanelAsksForStartAndEnd() {
		click(R.id.button_daohang);
		waitForPanel(NavigateFragment.class);
		assertEquals("请输入出发点", text(R.id.t_p_start));
		assertEquals("请输入终点", text(R.id.t_p_end));
	}

	@Test
	public void routePlanningPanelOffersSixDurations() {
		click(R.id.button_lujingtj);
		waitForPanel(RouteFragment.class);
		assertEquals("请输入登山出发点", text(R.id.tv_route_start));
		Spinner spinner = (Spinner) view(R.id.spinner_time);
		// Six duration choices, the first being one to two hours.
		assertEquals(6, spinner.getAdapter().getCount());
		assertEquals("1-2小时", spinner.getAdapter().getItem(0));
	}

	@Test
	public void favouritesPanelSaysWhenThereAreNone() {
		touch(R.id.button_store);
		waitForPanel(StoreFragment.class);
		// With nothing kept, the empty-favourites layout is visible.
		assertEquals(View.VISIBLE, view(R.id.noStoreInfoLayout).getVisibility());
	}

	@Test
	public void panelBackButtonsReturnToTheMapOrTheCaller() {
		click(R.id.button_daohang);
		waitForPanel(NavigateFragment.class);
		// The start field opens the start picker, and its back leads to the navigation panel, not
		// to the map.
		click(R.id.t_p_start);
		waitForPanel(Navi_p_startFragment.class);
		click(R.id.navi_start_back);
		waitForPanel(NavigateFragment.class);
		click(R.id.navigate_back);
		waitForPanel(EmptyFragment.class);
		click(R.id.button_lujingtj);
		waitForPanel(RouteFragment.class);
		click(R.id.route_back);
		waitForPanel(EmptyFragment.class);
	}
}
