/*
 * Lets the user pick a route start point by typing a keyword, searching an ArcGIS QueryTask and an
 * HTTP tips service at SERVERURL in parallel for each non-empty edit. A shared counter, tipSeq,
 * tags each keyword's requests so a reply from an earlier keyword is thrown away. Hits from both
 * sources are merged into resultList, with ArcGIS hits at the front, and the ListView is re-bound
 * after each reply. Choosing a row reports name, x, y and coorType through OnPastResultListener
 * and records a copy in historyList, which is shown when the view is first built.
 */
package com.esri.android.tutorials.mymap;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.android.tutorials.mymap.Adapter.ResultAdapter;
import com.esri.android.tutorials.mymap.tasks.QueryTask;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Navi_p_startFragment extends Fragment
{
	private ImageButton backButton;
	private EditText editText;
	private TextView textView;
	private ListView myListView;
	/**
	 * Current keyword's merged hits. A new list is created for every keyword, so earlier hits
	 * never mix in.
	 */
	private ArrayList<ListResult> resultList = new ArrayList<ListResult>();
	/**
	 * Sequence number of the newest keyword. Replies compare their captured copy with it: after
	 * "s" then "st" it is 2, and a reply launched at 1 is dropped.
	 */
	private int tipSeq = 0;
	/**
	 * Chosen start points, newest first. It may be the caller's own list object; see
	 * SetHistoryResultList.
	 */
	private ArrayList<ListResult> historyList = new ArrayList<ListResult>();
	private LinearLayout mLocationButton;
	private LinearLayout mStoreButton;
	private LinearLayout mSelectPointButton;

	/**
	 * Empty listener, so clicks before AddOnResultListener do nothing instead of failing.
	 */
	private OnPastResultListener on = new OnPastResultListener()
	{

		@Override
		public void OnPastResult(Map<String, Object> results)
		{
		}

		@Override
		public void OnBack()
		{
			
		}
		

	};
	/**
	 * Holds a single listener; each call overwrites the previous one.
	 */
	public void AddOnResultListener(OnPastResultListener onpastresultListener)
	{
		this.on = onpastresultListener;
	}
	public interface OnPastResultListener
	{
		public void OnPastResult(Map<String, Object> results);
		public void OnBack();
	}
	@Override
	public void onPause()
	{
		super.onPause();
		// Clears the keyword when the fragment pauses. Empty text fails the watcher's check, so no
		// request is sent.
		editText.setText("");
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.navi_p_start, container, false);
		backButton = (ImageButton) view.findViewById(R.id.navi_start_back);
		editText = (EditText) view.findViewById(R.id.navi_start_et);
		// Set before the TextWatcher is registered and with focus cleared, so this reset does not
		// start a search.
		editText.setText("");
		editText.clearComposingText();
		editText.clearFocus();
		
		myListView = (ListView) view.findViewById(R.id.list_start_search);

	

		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				on.OnBack();
			}
		});
		// The location, saved-place and select-point rows currently only show a toast.
		mLocationButton = (LinearLayout) view
				.findViewById(R.id.NaviMLocationStart);
		mLocationButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
			
				Toast.makeText(getActivity(), "敬请期待", Toast.LENGTH_SHORT).show();

			}

		});

		mStoreButton = (LinearLayout) view.findViewById(R.id.NaviMStoreStart);
		mStoreButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				
				Toast.makeText(getActivity(), "敬请期待", Toast.LENGTH_SHORT).show();
			}

		});
		mSelectPointButton = (LinearLayout) view
				.findViewById(R.id.NaviMSelectStart);
		mSelectPointButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Toast.makeText(getActivity(), "敬请期待", Toast.LENGTH_SHORT)
						.show();

			}
		});
		editText.addTextChangedListener(new TextWatcher()
		{

			// Fires on every keystroke, so each change starts a fresh ArcGIS query and HTTP
			// request. Replies from older keywords that arrive later are dropped.
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
			
				// 只有编辑框获得焦点时才会显示下面的提示列表
				if (editText.isFocused() && !editText.getText().toString().equals(""))
				{
					String keyWord = editText.getText().toString();
					getTip(keyWord);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				ListResult result;
				try
				{
					// The adapter may hold history entries or search hits; both are ListResult, so
					// either can be picked.
					result = (ListResult) myListView.getAdapter().getItem(
							position);

					Map<String, Object> ResultAttr = new HashMap<String, Object>();
					ResultAttr.put("name", result.getName());
					
					ResultAttr.put("x", result.getX());
					ResultAttr.put("y", result.getY());
					// coorType tells the receiver which source produced the coordinates: 2 for
					// ArcGIS, 1 for the tips service, or the copied value for a history entry.
					ResultAttr.put("coorType", result.getCoorType());
					on.OnPastResult(ResultAttr);
					// Added only after OnPastResult returns normally. An exception anywhere in the
					// block is swallowed and skips this step.
					addHistoryListResult(result);
				}
				catch(Exception e )
				{
					
				}
				
			}
		});
		// Binds the history so the list is not blank before typing.
		updateHistory();
		return view;
	}

	/**
	 * 获取指定关键字的匹配信息
	 * 
	 * @param keyWord
	 */
	private void getTip(String keyWord)
	{
		// New list object for each keyword. Replies for an older keyword are ignored.
		tipSeq++;
		// Each search path captures tipSeq after this increment, tying its reply to this keyword.
		resultList = new ArrayList<ListResult>();
		getTipFromArcgisServer(keyWord);
		getTipFromGaodeServer(keyWord);
	}

	/**
	 * 从ArcGis服务器中读取提示信息
	 * 
	 * @param keyWord
	 */
	private void getTipFromArcgisServer(String keyWord)
	{
		PictureMarkerSymbol p = new PictureMarkerSymbol();
		// Snapshot compared in the callback to tell whether a newer keyword has started.
		final int seq = tipSeq;

		QueryTask arcServerTask = new QueryTask(0.0, 0.0, 0.0, 0.0, keyWord, p,
				p);
		arcServerTask
				.AddOnFinishGraphicListListener(new QueryTask.OnFinishGraphicListListener()
				{
					@Override
					public void OnFinishGraphic(ArrayList<Graphic> graphicList)
					{
						if (seq != tipSeq)
						{
							return;
						}
		
						// Every kept hit goes to index 0, so ArcGIS hits stay above tips-service
						// rows but in reverse order, e.g. [A, B] then an existing tip C gives [B,
						// A, C].
						for (int i = 0; i < graphicList.size(); i++)
						{
							Graphic g = graphicList.get(i);
							Map<String, Object> attr = g.getAttributes();
							int TypeName = 0;
							if (attr.get("FromType") != null)
							{
								// A non-null FromType must be an Integer or the cast throws. Types
								// 2 and 3 read the name from different attribute keys, and every
								// other type yields an empty name.
								TypeName = (Integer) attr.get("FromType");
							}

							double x = 0;
							double y = 0;
							String name = "";
							String address = "";

							if (TypeName == 2)
							{
								// Both accepted types expect Point geometry; its x and y become
								// the row's coordinates.
								Point p = (Point) g.getGeometry();
								name = attr.get("名称").toString();
								address = "宁海县登山步道点";
								x = p.getX();
								y = p.getY();
							} else if (TypeName == 3)
							{
								Point p = (Point) g.getGeometry();
								name = attr.get("name").toString();
								address = "宁海县登山步道线路";
								x = p.getX();
								y = p.getY();
							}
							// Graphics whose type was not 2 or 3, or whose name attribute is
							// empty, are left out.
							if (!name.equals(""))
							{
								ListResult result = new ListResult(name,
										address, R.drawable.search80, x, y, 2);
								resultList.add(0, result);
							}

						}
						
						//若发现数据有误，直接退出,防止程序崩溃
						try
						{
							// Rebuilds the adapter over the whole merged list. If construction or
							// binding throws, the failure is only logged and the previous adapter
							// stays.
							ResultAdapter adapter = new ResultAdapter(
									getActivity(), R.layout.list_result_item,
									resultList);
							myListView.setAdapter(adapter);
						}
						catch(Exception e)
						{
							Log.d("ArrayAdapter", "ResultAdapter_start");
						}		
					}
				});
		arcServerTask.StartArcServerQueryTask();
	}

	/**
	 * 从高德服务器中读取提示消息
	 * 
	 * @param keyWord
	 */
	private void getTipFromGaodeServer(String keyWord)
	{
		String serverUrl = SERVERURL;
		// 关键字需编码后才能放入查询参数
		String word;
		try
		{
			// URL-encodes the keyword in UTF-8, e.g. a space becomes "+". If the charset were
			// rejected, the unencoded keyword is used.
			word = URLEncoder.encode(keyWord, "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			word = keyWord;
		}
		serverUrl += "?word=" + word;
		final String FINALURL = serverUrl;
		final int seq = tipSeq;
		// The GET runs off the main thread, which Android requires for network access. Only the
		// response text crosses back, via handler.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				HttpURLConnection connection = null;
				try
				{
					URL url = new URL(FINALURL);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					// Both connect and read are limited to 8000 ms. A timeout or any other
					// exception prints a trace and sends nothing, leaving only ArcGIS hits.
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					connection.setDoInput(true);
					connection.setDoOutput(false);
					InputStream in = connection.getInputStream();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in));
					StringBuilder response = new StringBuilder();
					String line;
					// Joins all lines without separators into one JSON string.
					while ((line = reader.readLine()) != null)
					{
						response.append(line);
					}
					Message message = new Message();
					message.obj = response.toString();
					// arg1 carries the keyword's sequence number so handleMessage can drop
					// outdated replies.
					message.arg1 = seq;
					handler.sendMessage(message);
				} catch (Exception e)
				{
					e.printStackTrace();
				} finally
				{
					if (connection != null)
					{
						connection.disconnect();
					}
				}
			}
		}).start();
	}

	/**
	 * A no-argument Handler delivers on the thread that constructed the fragment, so handleMessage
	 * and the list update run there instead of on the worker.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// A reply for a superseded keyword is discarded before parsing.
			if (msg.arg1 != tipSeq)
			{
				return;
			}
			String response = (String) msg.obj;
			parseServerString(response);
		}
	};

	/**
	 * 解析高德服务器的提示消息
	 * 
	 * @param str
	 */
	private void parseServerString(String str)
	{
		try
		{
			// Adds to the keyword's list from getTip, as the end picker does, so ArcGIS hits that
			// arrived before this reply stay shown whichever server answers first.
			// Expects data.tip_list[i].tip with x, y, name, district and address. A missing key
			// stops the parse.
			JSONObject json = new JSONObject(str);
			JSONObject data = json.getJSONObject("data");
			JSONArray list = data.getJSONArray("tip_list");
			for (int i = 0; i < list.length(); i++)
			{
				JSONObject obj = list.getJSONObject(i);
				JSONObject tip = obj.getJSONObject("tip");

				// A JSON null reads back from getString as "null"; such tips lack coordinates and
				// are skipped before getDouble.
				if (tip.getString("x").equals("null")
						|| tip.getString("y").equals("null"))
				{
					continue;
				}

				String name = tip.getString("name");
				// District and street address are joined by one space, e.g. "D" and "A" give "D
				// A".
				String address = tip.getString("district") + " "
						+ tip.getString("address");
				double x = tip.getDouble("x");
				double y = tip.getDouble("y");

				ListResult result = new ListResult(name, address,
						R.drawable.search80, x, y, 1);
				// Tips-service rows are appended with coorType 1, after any ArcGIS rows already at
				// the front.
				resultList.add(result);
			}
			
				try
				{
					ResultAdapter adapter = new ResultAdapter(getActivity(),
							R.layout.list_result_item, resultList);
					myListView.setAdapter(adapter);
				}
				catch(Exception e)
				{
					Log.d("ArrayAdapter", "ResultAdapter_start");
				}	
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * 添加历史搜索记录
	 * @param listResult
	 */
	private void addHistoryListResult(ListResult listResult)
	{
		// Stores a copy with the history icon, added at the front. Picking the same place twice
		// gives two entries.
		ListResult l=new	ListResult(listResult.getName(), listResult.getAddress(), R.drawable.search_history, listResult.getX(), listResult.getY(), listResult.getCoorType());
		historyList.add(0, l);
	}
	
	/**
	 * 更新历史搜索记录
	 */
	private void updateHistory()
	{
	
		try
		{
			// Only onCreateView calls this, so new picks show up the next time the view is built.
			ResultAdapter adapter = new ResultAdapter(getActivity(), R.layout.list_result_item, historyList);
			myListView.setAdapter(adapter);
		}
		catch(Exception e)
		{
			Log.d("s",e.toString());
		}
	}
	
	/**
	 * 为历史搜索列表赋值
	 */
	public void SetHistoryResultList(ArrayList<ListResult> historyList1)
	{
		// Assigns the reference, not a copy, so picks later added by addHistoryListResult land in
		// the caller's list too. Call this before onCreateView for the history to be shown.
		this.historyList=historyList1;
	}
	/**
	 * Base URL of the tips service; the encoded keyword is appended as the "word" parameter.
	 */
	private static final String SERVERURL = "http://tips-server.example/amap/GetTips";



	
}
