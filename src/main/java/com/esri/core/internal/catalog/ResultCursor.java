package com.esri.core.internal.catalog;

import com.esri.core.internal.io.handler.RestRequestHandler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A readonly cursor to iterate over the results stored in the
 * {@link com.esri.core.internal.catalog.Catalog} server and returned by
 * searches on Catalog objects. It provides the ability to do any operation as a
 * straight forward iterator at the same time - maintains position and provides
 * paging as required for queries of larger size.
 * 
 */
public class ResultCursor<T extends PageableResultType> implements
		Enumeration<T> {

	int count = 0;
	int start = 0;
	int num = 0;
	int nextStart = 0;
	int position = 0;
	Catalog catalog;
	String requestUrl = "";
	HashMap<String, String> params = null;
	Class<T> t = null;
	Filter filter = null;
	List<T> elements = new ArrayList<T>();

	protected ResultCursor(Catalog catalog, String reqUrl,
			HashMap<String, String> params, JsonParser response,
			Class<T> template, Filter filter) {
		this.t = template;
		this.filter = filter;
		this.requestUrl = reqUrl;
		this.params = params;
		this.catalog = catalog;
		// Parses the first page at construction, so the response must be positioned before its
		// top-level object.
		this.init(response);
	}

	@SuppressWarnings("unchecked")
	protected void init(JsonParser response) {

		try {
			response.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
			// Each call appends to elements, so later pages grow the local cache instead of
			// replacing it.
			while (response.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = response.getCurrentName();
				response.nextToken();

				if (fieldname.equals("total")) {
					this.count = response.getIntValue();
				} else if (fieldname.equals("start")) {
					this.start = response.getIntValue();
				} else if (fieldname.equals("num")) {
					this.num = response.getIntValue();
				} else if (fieldname.equals("nextStart")) {
					this.nextStart = response.getIntValue();

				} else if (fieldname.equals("results")
						|| fieldname.equals("relatedItems")) {

					// Each array element is parsed by a fresh instance of the template class,
					// which needs an accessible no-argument constructor.
					if (response.getCurrentToken() != JsonToken.START_ARRAY) {
						throw new RuntimeException("Invalid Json response..");
					}

					while (response.nextToken() != JsonToken.END_ARRAY) {
						T t = this.t.newInstance();
						if (t.fromJson(response, this.filter,
								catalog)) {
							this.elements.add(t);
						}
					}
				}
			}

			// a response without paging info holds the complete result set, so sort it locally
			if (this.start == 0 && this.num == 0 && this.nextStart == 0) {
				// nextStart of -1 marks that no further page exists.
				this.start = 0;
				this.count = this.elements.size();
				PriorityQueue<T> queue = new PriorityQueue<T>(this.count,
						new Comparator<T>() {
							@Override
							public int compare(T x, T y) {
								return x.compare(y);
							}
						});

				for (T t : this.elements) {
					queue.add(t);
				}

				// Refills from the back with successive queue minimums, so the list ends up in
				// descending order of compare. For example, dates 1, 3, 2 become 3, 2, 1.
				for (int i = this.elements.size() - 1; i >= 0; i--) {
					this.elements.remove(i);
					this.elements.add(i, queue.remove());
				}

				this.num = this.count;
				this.nextStart = -1;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public int getCount() {
		return this.count;
	}

	public void reset() {
		this.position = 0;
	}

	// documentation for this method is present in the parent interface
	@Override
	public boolean hasMoreElements() {
		// Fetches further pages while the cache is exhausted; count comes from the server's total,
		// which may be larger than what filtering keeps.
		while (this.position >= this.elements.size() && this.nextStart != -1) {
			this.fetchNextPage();
		}
		return this.position < this.elements.size();
	}

	// documentation for this method is present in the parent interface
	@Override
	public T nextElement() {
		if (!this.hasMoreElements()) {
			throw new NoSuchElementException();
		}

		// Fetches the next page one step before the element at nextStart - 1 is read, so the cache
		// grows ahead of reading.
		if (this.position == this.nextStart - 1) {
			this.fetchNextPage();
		}
		return this.elements.get(position++);
	}

	/**
	 * Returns the next ten results.
	 * 
	 * @return
	 */
	public List<T> nextTenElements() {
		if (this.position == this.count) {
			throw new NoSuchElementException();
		}

		if (this.nextStart != -1
				&& this.elements.size() - this.position < 10) {
			this.fetchNextPage();
		}

		List<T> list;
		// Returns a copy, so later appends to the cache leave it valid.
		if (this.position + 10 <= this.elements.size()) {
			list = new ArrayList<T>(this.elements.subList(this.position,
					this.position + 10));
			this.position += 10;
		} else {
			list = new ArrayList<T>(this.elements.subList(this.position, this.elements.size()));
			this.position = this.elements.size();
		}

		return list;
	}

	/**
	 * Returns the count of locally available elements
	 * 
	 * @return
	 */
	public int available() {
		return this.elements.size();
	}

	/**
	 * Moves the current position to the specified position.
	 * 
	 * @throws IndexOutOfBoundsExeption
	 *             if position is less than zero or greater than the number of
	 *             elements read so far by the cursor. Use a final call to
	 *             nextElement on the object with value of count - 1 to read the
	 *             Catalog server till the end of a query result set.
	 */
	public void seek(int position) throws IndexOutOfBoundsException {

		if (position < 0 || position >= this.elements.size()) {
			throw new IndexOutOfBoundsException(
					"Cannot seek the cursor to the specified position "
							+ position);
		}

		this.position = position;
	}

	/**
	 * Get the elements from start to the specified end (inclusive).
	 * 
	 * @return
	 * @throws IndexOutOfBoundsException
	 *             if end exceeds the count of the elements in the result-set.
	 *             However if the query result set contains values less than
	 *             specified end parameter, the upper bound will be set to list
	 *             size minus one.
	 */
	public List<T> getElements(int start, int end) {
		// Pages are fetched until end is cached or all count elements are held; the loop also ends
		// when no further page exists.
		while (end > (this.elements.size() - 1)
				&& this.elements.size() < this.count && this.nextStart != -1) {
			this.fetchNextPage();
		}

		return new ArrayList<T>(end < this.elements.size() ? this.elements.subList(start, end + 1)
				: this.elements.subList(start, this.elements.size()));
	}

	// refreshes to the local cache with the next page in the search result
	// list.
	private void fetchNextPage() {
		try {
			// The shared params map is changed in place, so the start value stays in it for later
			// requests.
			this.params.put("start",
					"" + this.nextStart);
			JsonParser response = RestRequestHandler.fetchJson(
					this.requestUrl, this.params);
			this.init(response);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void close() {
	}
}
