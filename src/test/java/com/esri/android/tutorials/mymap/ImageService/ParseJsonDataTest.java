/*
 * Checks that parseJSONWithJSONObject flattens each item into its picture address, title and id,
 * in that order, and returns an empty list for text that is not JSON.
 */
package com.esri.android.tutorials.mymap.ImageService;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParseJsonDataTest {

	@Test
	public void readsUrlTitleAndIdOfEachItemAndNothingFromBadJson() {
		// Data is a string that holds a JSON array, so the item fields are escaped twice.
		String json = "{\"Data\":\"[{\\\"ID\\\":\\\"7\\\",\\\"Title\\\":\\\"Peak\\\","
				+ "\\\"Content\\\":\\\"<img _src='http://photo.example/a/p1.jpg' />\\\"}]\"}";
		ArrayList<String> list = ParseJsonData.parseJSONWithJSONObject(json);
		assertEquals(Arrays.asList("http://photo.example/a/p1.jpg", "Peak", "7"), list);
		assertEquals(0, ParseJsonData.parseJSONWithJSONObject("not json").size());
	}
}
