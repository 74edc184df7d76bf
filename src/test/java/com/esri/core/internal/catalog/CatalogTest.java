/*
 * Tests ResultCursor over portal search responses that a Filter narrows to web maps: the kept
 * count, the order of unpaged results, the end of a filtered page, and lists taken from cached
 * pages once the next page comes from a CannedServer. Each response parser is first advanced to
 * its opening token, then handed to the cursor along with a Catalog, a search URL and empty
 * parameters.
 */
package com.esri.core.internal.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.tasks.CannedServer;

import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.junit.Test;

public class CatalogTest {

	@Test
	public void filterKeepsOnlyItemsOfItsType() throws Exception {
		JsonParser response = EsriJsonUtils.createParser("{\"results\":["
				+ "{\"id\":\"wm1\",\"type\":\"Web Map\",\"uploaded\":1},"
				+ "{\"id\":\"fc1\",\"type\":\"Feature Collection\",\"uploaded\":2},"
				+ "{\"id\":\"wm2\",\"type\":\"Web Map\",\"uploaded\":3}]}");
		// Moves the parser onto the response's opening token before the cursor reads it.
		response.nextToken();

		ResultCursor<Item> cursor = new ResultCursor<Item>(new Catalog("http://portal", null), "http://portal/sharing/search",
				new HashMap<String, String>(), response, Item.class, new Filter(Item.ItemType.WEB_MAP));

		// The filter keeps wm1 and wm2 and drops the feature collection.
		assertEquals(2, cursor.getCount());
		// without paging the results come newest first
		assertEquals("wm2", cursor.nextElement().getId());
	}

	@Test
	public void filteredPageEndsWithItsLastKeptItem() throws Exception {
		JsonParser response = EsriJsonUtils.createParser("{\"total\":3,\"start\":1,\"num\":3,\"nextStart\":-1,\"results\":["
				+ "{\"id\":\"wm1\",\"type\":\"Web Map\"},{\"id\":\"fc1\",\"type\":\"Feature Collection\"},"
				+ "{\"id\":\"wm2\",\"type\":\"Web Map\"}]}");
		response.nextToken();

		ResultCursor<Item> cursor = new ResultCursor<Item>(new Catalog("http://portal", null), "http://portal/sharing/search",
				new HashMap<String, String>(), response, Item.class, new Filter(Item.ItemType.WEB_MAP));

		// Skips wm1, so the next call must pass over fc1 to reach wm2.
		cursor.nextElement();
		assertEquals("wm2", cursor.nextElement().getId());
		// nextStart is -1, so after its last kept item the page has no more elements.
		assertFalse(cursor.hasMoreElements());
	}

	@Test
	public void aListKeptFromTheCachedPagesStaysReadableWhenTheNextPageComes() throws Exception {
		CannedServer server = new CannedServer();
		try {
			// The server answers with page 2, which the first page's nextStart of 2 points to.
			server.answers.put("/sharing/search", "{\"total\":2,\"start\":2,\"num\":1,\"nextStart\":-1,\"results\":["
					+ "{\"id\":\"wm2\",\"type\":\"Web Map\"}]}");
			JsonParser response = EsriJsonUtils.createParser("{\"total\":2,\"start\":1,\"num\":1,\"nextStart\":2,\"results\":["
					+ "{\"id\":\"wm1\",\"type\":\"Web Map\"}]}");
			response.nextToken();
			ResultCursor<Item> cursor = new ResultCursor<Item>(new Catalog("http://portal", null), server.url("/sharing/search"),
					new HashMap<String, String>(), response, Item.class, new Filter(Item.ItemType.WEB_MAP));

			List<Item> first = cursor.getElements(0, 0);
			// Asking past the first page brings in page 2, which gives two items; the list taken
			// earlier must still read wm1.
			assertEquals(2, cursor.getElements(0, 1).size());
			assertEquals("wm1", first.get(0).getId());
		} finally {
			// Stopped in finally so the server is released even when an assertion fails.
			server.stop();
		}
	}
}
