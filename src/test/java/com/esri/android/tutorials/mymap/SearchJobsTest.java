package com.esri.android.tutorials.mymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Keyword, class and history searches, a marker tap and the point picker. */
public class SearchJobsTest extends AppJobTest {

	/** Names on the point markers of the search layer. */
	private List<String> markers() {
		List<String> names = new ArrayList<String>();
		// Only points carrying FromType count, so the trail line is left out; a FromType that is
		// not an Integer throws here.
		for (Graphic g : graphics(POI))
			if (g.getGeometry() instanceof Point && g.getAttributes().get("FromType") != null)
				names.add(String.valueOf(g.getAttributeValue((Integer) g.getAttributeValue("FromType") == 2 ? "名称" : "name")));
		return names;
	}

	/**
	 * Opens the panel, types and submits; callers do their own waiting for results.
	 */
	private void search(String keyWord) {
		click(R.id.button_search);
		waitForPanel(SearchFragment.class);
		type(R.id.search_et, keyWord);
		click(R.id.search_go);
	}

	@Test
	public void keywordSearchMarksPointsTrailsAndPlacesInView() {
		// Zoomed onto the trails first, as only results in view are marked.
		map.zoomToResolution(new Point(121.33, 29.36), 0.001);
		search("北山");
		waitForPanel(EmptyFragment.class);
		assertEquals("北山", text(R.id.button_search));
		waitFor(() -> markers().size() == 4, "four results");
		assertTrue(markers().containsAll(List.of("北山入口", "北山农家乐", "北山古道", "北山村游客中心")));
		// The trail is drawn as a line besides its marker.
		assertEquals(5, graphics(POI).size());
	}

	@Test
	public void facilityClassSearchKeepsOnlyTrailPoints() {
		click(R.id.button_search);
		waitForPanel(SearchFragment.class);
		click(R.id.search_entrance);
		waitFor(() -> markers().size() == 4, "four entrances");
		// Compared as a list, so the entrances must also come in this order.
		assertEquals(List.of("北山入口", "西山入口", "东岙入口", "岭口入口"), markers());
	}

	@Test
	public void historyRowSearchesTheKeywordAgain() {
		search("茶山");
		waitFor(() -> markers().contains("茶山"), "first search");
		click(R.id.button_search);
		waitForPanel(SearchFragment.class);
		assertEquals(List.of("茶山"), rows(R.id.list_search_history));
		// Cleared so the markers found next can only come from tapping the history row.
		layer(POI).removeAll();
		tapRow(R.id.list_search_history, "茶山");
		waitFor(() -> markers().containsAll(List.of("茶山", "茶山步道")), "search again");
	}

	@Test
	public void tappingAMarkerSelectsItAndShowsItsCard() {
		openPeakCard();
		assertEquals("望海岗", text(R.id.tv_se_re_name));
		assertEquals("海拔:876米", text(R.id.tv_se_re_information));
		assertEquals(1, graphics(SELECTION).size());
	}

	@Test
	public void pickerSuggestsAsYouTypeAndFillsTheStart() {
		// A searched keyword stays in the search panel's history; the picker's history holds places only.
		search("温泉");
		waitForPanel(EmptyFragment.class);
		click(R.id.button_daohang);
		waitForPanel(NavigateFragment.class);
		click(R.id.t_p_start);
		waitForPanel(Navi_p_startFragment.class);
		assertFalse(rows(R.id.list_start_search).contains("温泉"));
		type(R.id.navi_start_et, "北山");
		waitFor(() -> rows(R.id.list_start_search).containsAll(List.of("北山入口", "北山古道", "北山村游客中心")), "suggestions");
		tapRow(R.id.list_start_search, "北山村游客中心");
		waitForPanel(NavigateFragment.class);
		assertEquals("北山村游客中心", text(R.id.t_p_start));
	}

	@Test
	public void medicalPointKeywordSearchesTheMedicalClass() {
		// The class's full name, with the 点 suffix, finds the class as the short form does.
		search("医疗救护点");
		waitFor(() -> markers().size() == 2, "two medical points");
		assertTrue(markers().containsAll(List.of("东岙入口", "东岙救护站")));
	}

	@Test
	public void pickerDropsSuggestionsOfAnEarlierKeyword() {
		click(R.id.button_daohang);
		waitForPanel(NavigateFragment.class);
		click(R.id.t_p_start);
		waitForPanel(Navi_p_startFragment.class);
		EditText edit = (EditText) view(R.id.navi_start_et);
		// Focused first, as a user typing would be.
		edit.requestFocus();
		// Two keystrokes before any reply: the trail and the farm found for 北 stay out of the list.
		edit.setText("北");
		edit.setText("北山入");
		waitFor(() -> rows(R.id.list_start_search).contains("北山入口"), "suggestions");
		// Letting every reply land, the late one for 北 included, shows it was dropped rather than
		// not yet arrived.
		waitForRequests();
		assertFalse(rows(R.id.list_start_search).toString(), rows(R.id.list_start_search).contains("北山古道"));
	}
}
