/*
 * Collects what the user wants to find and passes it to the listener. Typed keywords go to
 * onSearch, category buttons go to OnSearchBDPoi, and tapped list rows go to OnPastResult. The
 * list shows the keywords searched in this panel, newest first, followed by the shared history.
 * Both are copied into one row list each time the view is created. The listener must be set before
 * the view gets any taps, because every handler calls it without a check.
 */
package com.esri.android.tutorials.mymap;

import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.esri.android.tutorials.mymap.Adapter.ResultAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Keyword search: a keyword box, facility-category buttons and the shared search history. The
 * type passed on is the drawable of the result markers.
 */
public class SearchFragment extends Fragment {
	private EditText editText;
	private ListView historyListView;
	/**
	 * Starts empty so the list can be built before SetHistoryResultList is called; once set, it is
	 * the caller's list, not a copy.
	 */
	private ArrayList<ListResult> historyList = new ArrayList<ListResult>();
	/** Keywords searched here: listed above the shared history, which the pickers offer as places. */
	private final ArrayList<ListResult> keywordList = new ArrayList<ListResult>();
	private OnSearchFragmentListener on;

	public interface OnSearchFragmentListener {
		void onSearch(String keyWord, int type);
		void OnSearchBDPoi(String keyWord, int type);
		void onBack();
		void OnPastResult(Map<String, Object> attr);
	}

	public void AddSearchFragmentListener(OnSearchFragmentListener on) {
		this.on = on;
	}

	/** Uses the caller's list itself: the pickers share it. */
	public void SetHistoryResultList(ArrayList<ListResult> historyList) {
		this.historyList = historyList;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.search, container, false);
		editText = (EditText) view.findViewById(R.id.search_et);
		historyListView = (ListView) view.findViewById(R.id.list_search_history);
		view.findViewById(R.id.search_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				on.onBack();
			}
		});
		view.findViewById(R.id.search_go).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action is consumed; returning false leaves other
				// actions to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					return true;
				}
				return false;
			}
		});
		// the facility classes of the GIS server, by the words its query task knows
		addCategory(view, R.id.search_entrance, "出入口", R.drawable.search_rukou);
		addCategory(view, R.id.search_camp, "营地", R.drawable.icon_gcoding);
		addCategory(view, R.id.search_food, "农家乐", R.drawable.icon_gcoding);
		addCategory(view, R.id.search_medical, "医疗", R.drawable.icon_gcoding);
		addCategory(view, R.id.search_toilet, "垃圾", R.drawable.icon_gcoding);
		addCategory(view, R.id.search_peak, "山峰", R.drawable.icon_gcoding);
		// The rows are a fresh list built once here, so keywords searched or history added later
		// appear only when the view is created again.
		ArrayList<ListResult> rows = new ArrayList<ListResult>(keywordList);
		rows.addAll(historyList);
		historyListView.setAdapter(new ResultAdapter(getActivity(), R.layout.list_result_item, rows));
		historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Reads the row from the adapter because positions follow the combined list: with
				// two keywords, position 2 is the first history entry.
				ListResult result = (ListResult) parent.getAdapter().getItem(position);
				// Only the name and coorType are passed on; a keyword row carries coorType 1.
				Map<String, Object> attr = new HashMap<String, Object>();
				attr.put("name", result.getName());
				attr.put("coorType", result.getCoorType());
				on.OnPastResult(attr);
			}
		});
		return view;
	}

	private void addCategory(View view, int id, final String keyWord, final int drawable) {
		view.findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each button sends its own captured keyword and drawable, and the drawable
				// becomes the marker of the results.
				on.OnSearchBDPoi(keyWord, drawable);
			}
		});
	}

	/** A keyword search is kept in the panel's history as coorType 1, which searches by keyword again. */
	private void search() {
		String keyWord = editText.getText().toString().trim();
		if (keyWord.equals("")) {
			return;
		}
		// Inserting at index 0 keeps the newest keyword first; coordinates are zero since a
		// keyword has no place.
		keywordList.add(0, new ListResult(keyWord, "", R.drawable.search_history, 0, 0, 1));
		on.onSearch(keyWord, R.drawable.icon_gcoding_blue);
	}
}
