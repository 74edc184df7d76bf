/*
 * Checks which scanned codes import favourites: scan presses the scan button and answers the
 * capture activity it started with an OK result whose result extra carries the code text.
 */
package com.esri.android.tutorials.mymap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.junit.Test;

/** The rules under the jobs: which scanned codes import what. */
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
		// With the tag, the already kept point_2 is skipped and only line_3 is added, as a trail,
		// so pois stays empty; the untagged code before it added nothing.
		scan("dsq?bq;o!point_2,line_3");
		waitFor(() -> StoreFragment.routes.size() == 1, "the new trail");
		assertEquals(List.of("point_2", "line_3"), StoreFragment.ids);
		assertEquals(0, StoreFragment.pois.size());
	}
}
