/*
 * Shows saved points of interest and saved routes in two tabbed lists, and forwards item clicks
 * and back presses to an OnStoreFragmentListener. The static lists pois, routes and ids and the
 * two static adapters are shared across instances, so their contents outlive any single view. The
 * nowPager field records the active tab and decides which list the manage, select-all, cancel and
 * delete handlers act on. Deleting items also removes their ids from ids, and onDestroyView saves
 * the remaining ids as one comma-joined string through ReadAndSaveStoreInfo.
 * AddStoreFragmentListener must be called for clicks to reach a host, because the default listener
 * ignores every callback.
 */
package com.esri.android.tutorials.mymap;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.esri.android.tutorials.mymap.Adapter.MyStorePoiAdapter;
import com.esri.android.tutorials.mymap.Adapter.MyStoreRouteAdapter;
import com.esri.android.tutorials.mymap.Adapter.StorePoiAdapter;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StoreFragment extends Fragment
{

	/**
	 * Names the two tabs; nowPager holds one of these values to route the shared buttons to the
	 * POI list or the route list.
	 */
	private enum storeInfo
	{
		StorePoi, StoreRoute
	}

	public interface OnStoreFragmentListener
	{
		public void OnBack();

		public void OnShowRouteInMap(ListRoute listRoute, Graphic linegraphic);
		
		public void OnPastResult(Map<String, Object> result);

		public void OnShowInNavi();

		public void OnShowInMap();

		public void OnShowPoiInMap(String name, int resID);
	}

	/**
	 * The default listener does nothing, so item and back clicks cause no null dereference before
	 * AddStoreFragmentListener installs a real one.
	 */
	public OnStoreFragmentListener on = new OnStoreFragmentListener()
	{

		@Override
		public void OnPastResult(Map<String, Object> result)
		{

		}

		@Override
		public void OnBack()
		{

		}

		@Override
		public void OnShowRouteInMap(ListRoute listRoute, Graphic linegraphic)
		{

		}

		@Override
		public void OnShowInNavi()
		{

		}

		@Override
		public void OnShowInMap()
		{

		}

		@Override
		public void OnShowPoiInMap(String name, int resID)
		{

		}

	};
	/**
	 * These lists are static, so they keep their items after the view is destroyed; the adapters
	 * wrap these same lists, so any change appears only after notifyDataSetChanged.
	 */
	public static ArrayList<ListPoi> pois = new ArrayList<ListPoi>();
	public static ArrayList<ListRoute> routes = new ArrayList<ListRoute>();

	/**
	 * Holds saved ids as strings: a POI's object id as is, and a route's OBJECTID with a "line_"
	 * prefix; onDestroyView persists this list.
	 */
	public static ArrayList<String> ids = new ArrayList<String>();

	/**
	 * Set to StorePoi in onCreateView and changed only by the two tab click handlers.
	 */
	private storeInfo nowPager;

	private View view;
	private ListView routeListView;
	private ListView poiListView;

	private ImageButton backButton;
	private Button storeManagerButton;

	private LinearLayout storeManagerMenu;

	private TextView tv_store_point;
	private TextView tv_store_route;

	private Button cancelButton;
	private Button allSelectButton;
	/**
	 * Static and reassigned on every onCreateView; their flage field serves here as the
	 * management-mode switch for each list.
	 */
	public static MyStorePoiAdapter MyPoiAdapter;
	public static MyStoreRouteAdapter MyRouteAdapter;
	private RelativeLayout store_point;
	private RelativeLayout store_route;
	private RelativeLayout no_store_info_layout;
	private Button deleteButton;

	/**
	 * Replaces the default listener; the argument is stored without a null check.
	 */
	public void AddStoreFragmentListener(OnStoreFragmentListener on)
	{

		this.on = on;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{

		view = inflater.inflate(R.layout.store, container, false);

		backButton = (ImageButton) view.findViewById(R.id.route_back);
		storeManagerButton = (Button) view.findViewById(R.id.store_manager);

		cancelButton = (Button) view.findViewById(R.id.cancel_allselect);
		allSelectButton = (Button) view.findViewById(R.id.allselect);
		deleteButton = (Button) view.findViewById(R.id.store_delete);

		// The POI tab is active on each new view, which is why the visibility check below looks
		// only at pois.
		nowPager = storeInfo.StorePoi;

		routeListView = (ListView) view.findViewById(R.id.list_store_route);
		poiListView = (ListView) view.findViewById(R.id.list_store_point);

		new StorePoiAdapter(getActivity(),
				R.layout.list_result_item, pois);
		new com.esri.android.tutorials.mymap.Adapter.RouteAdapter(getActivity(),
				R.layout.list_route_item, routes);

		// New adapters replace the static ones, so the newest view's adapters are always the ones
		// notified.
		MyPoiAdapter = new MyStorePoiAdapter(getActivity(), pois);

		MyRouteAdapter = new MyStoreRouteAdapter(getActivity(), routes);

		store_point = (RelativeLayout) view.findViewById(R.id.rela_store_point);
		store_route = (RelativeLayout) view.findViewById(R.id.rela_store_route);

		no_store_info_layout = (RelativeLayout) view
				.findViewById(R.id.noStoreInfoLayout);
		// With no saved POIs, the manage button is hidden and disabled and the empty-state layout
		// is shown instead of either list.
		if (pois.size() == 0)
		{
			storeManagerButton.setClickable(false);
			storeManagerButton.setVisibility(View.INVISIBLE);
			no_store_info_layout.setVisibility(View.VISIBLE);

			store_point.setVisibility(View.INVISIBLE);
			store_route.setVisibility(View.INVISIBLE);
		}
		else
		{
			storeManagerButton.setClickable(true);
			storeManagerButton.setVisibility(View.VISIBLE);
			no_store_info_layout.setVisibility(View.INVISIBLE);

			store_point.setVisibility(View.VISIBLE);
			store_route.setVisibility(View.INVISIBLE);
		}

		storeManagerMenu = (LinearLayout) view.findViewById(R.id.store_manager_menu);

		tv_store_point = (TextView) view.findViewById(R.id.tv_store_point);

		tv_store_route = (TextView) view.findViewById(R.id.tv_store_route);

		// Makes the route tab active: it swaps the highlight colors and shows the route list or
		// the empty state, depending on whether routes is empty.
		tv_store_route.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				tv_store_route.setBackgroundColor(Color.parseColor("#488659"));
				tv_store_route.setTextColor(Color.WHITE);
				tv_store_point.setTextColor(0xff626161);
				tv_store_point.setBackgroundColor(Color.parseColor("#f8f8f8"));
				if (routes.size() == 0)
				{

					storeManagerButton.setVisibility(View.INVISIBLE);
					storeManagerButton.setClickable(false);
					no_store_info_layout.setVisibility(View.VISIBLE);

					store_point.setVisibility(View.INVISIBLE);
					store_route.setVisibility(View.INVISIBLE);
				}
				else
				{
					storeManagerButton.setClickable(true);
					storeManagerButton.setVisibility(View.VISIBLE);
					no_store_info_layout.setVisibility(View.INVISIBLE);

					store_point.setVisibility(View.INVISIBLE);
					store_route.setVisibility(View.VISIBLE);
				}

				nowPager = storeInfo.StoreRoute;

			}
		});

		// The same switch as the route tab, mirrored for POIs, so the two handlers must be kept in
		// step when either changes.
		tv_store_point.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				tv_store_route.setBackgroundColor(Color.parseColor("#f8f8f8"));
				tv_store_route.setTextColor(0xff626161);
				tv_store_point.setTextColor(Color.WHITE);
				tv_store_point.setBackgroundColor(Color.parseColor("#488659"));

				if (pois.size() == 0)
				{

					storeManagerButton.setVisibility(View.INVISIBLE);
					storeManagerButton.setClickable(false);
					no_store_info_layout.setVisibility(View.VISIBLE);

					store_point.setVisibility(View.INVISIBLE);
					store_route.setVisibility(View.INVISIBLE);
				}
				else
				{
					storeManagerButton.setClickable(true);
					storeManagerButton.setVisibility(View.VISIBLE);
					no_store_info_layout.setVisibility(View.INVISIBLE);
					store_point.setVisibility(View.VISIBLE);
					store_route.setVisibility(View.INVISIBLE);
				}
				nowPager = storeInfo.StorePoi;
			}
		});
		poiListView.setAdapter(MyPoiAdapter);

		routeListView.setAdapter(MyRouteAdapter);

		// Hands the tapped route and its line graphic to the listener; any exception, including a
		// failed cast, is printed and swallowed so the tap cannot crash the fragment.
		routeListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				try
				{
					ListRoute listRoute = (ListRoute) parent.getAdapter().getItem(position);
					on.OnShowRouteInMap(listRoute, listRoute.getGraphicLine());

				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		});

		poiListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				try {
					
					// Copies the tapped POI into a map under the keys name, address, x, y and
					// coorType, and the listener receives only this map, not the ListPoi.
					ListPoi result = (ListPoi) parent.getAdapter().getItem(position);
					Map<String, Object> resultAttr = new HashMap<String, Object>();
					resultAttr.put("name", result.getName());
					resultAttr.put("address", result.getAddress());
					resultAttr.put("x", result.getX());
					resultAttr.put("y", result.getY());
					resultAttr.put("coorType", result.getCoorType());
					on.OnPastResult(resultAttr);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		backButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				on.OnBack();
			}
		});

		// Toggles management mode for the active tab only; while the mode is on, the other tab is
		// made unclickable so nowPager cannot change until the mode is turned off.
		storeManagerButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (nowPager == storeInfo.StorePoi)
				{
					MyPoiAdapter.flage = !MyPoiAdapter.flage;

					if (MyPoiAdapter.flage)
					{
						storeManagerButton.setText("取消");
						storeManagerMenu.setVisibility(storeManagerMenu.VISIBLE);
						tv_store_route.setClickable(false);
					}

					else
					{
						storeManagerButton.setText("管理");
						storeManagerMenu.setVisibility(storeManagerMenu.GONE);
						tv_store_route.setClickable(true);
					}
					MyPoiAdapter.notifyDataSetChanged();
				}
				else
				{
					MyRouteAdapter.flage = !MyRouteAdapter.flage;

					if (MyRouteAdapter.flage)
					{
						storeManagerButton.setText("取消");
						storeManagerMenu.setVisibility(storeManagerMenu.VISIBLE);
						tv_store_point.setClickable(false);
					}

					else
					{
						storeManagerButton.setText("管理");
						storeManagerMenu.setVisibility(storeManagerMenu.GONE);
						tv_store_point.setClickable(true);
					}

					MyRouteAdapter.notifyDataSetChanged();
				}
			}
		});

		// Clears every item's check mark, but only while management mode is on for the active tab;
		// otherwise the click does nothing.
		cancelButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (nowPager == storeInfo.StorePoi)
				{
					if (MyPoiAdapter.flage)
					{
						for (int i = 0; i < pois.size(); i++)
						{
							pois.get(i).isCheck = false;
						}
						MyPoiAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					if (MyRouteAdapter.flage)
					{
						for (int i = 0; i < routes.size(); i++)
						{
							routes.get(i).isCheck = false;
						}
						MyRouteAdapter.notifyDataSetChanged();
					}

				}
			}
		});
		// Checks every item in the active list, again only while management mode is on.
		allSelectButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (nowPager == storeInfo.StorePoi)
				{

					if (MyPoiAdapter.flage)
					{
						for (int i = 0; i < pois.size(); i++)
						{
							ListPoi lp = pois.get(i);
							lp.isCheck = true;

						}
						MyPoiAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					if (MyRouteAdapter.flage)
					{
						for (int i = 0; i < routes.size(); i++)
						{
							ListRoute lr = routes.get(i);
							lr.isCheck = true;
						}
						MyRouteAdapter.notifyDataSetChanged();
					}
				}
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dialog();
			}

		});
		return view;
	}

	/**
	 * Asks for confirmation before deleting the checked items of the active tab; the negative
	 * button only dismisses the dialog.
	 */
	protected void dialog()
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("确认要删除所标记点吗？");
		builder.setTitle("提示");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				if (nowPager == storeInfo.StorePoi)
				{
					// Checked items are collected first and removed after the loop, because
					// removing inside the index loop would skip one: with A and B both checked,
					// removing A at i=0 shifts B to index 0 while i moves to 1, so B would be
					// missed.
					ArrayList<ListPoi> PoiDeleteItems = new ArrayList<ListPoi>();
					if (MyPoiAdapter.flage)
					{
						for (int i = 0; i < pois.size(); i++)
						{

							if (pois.get(i).isCheck)
							{
								PoiDeleteItems.add(pois.get(i));
								String id = pois.get(i).getObjectId();
								// List.remove(Object) drops the first equal string and does
								// nothing if the id is absent, so an id that was never saved is
								// harmless.
								ids.remove(id);

							}
						}
						pois.removeAll(PoiDeleteItems);
						// Once the list is empty, the management UI is reset and the empty state
						// is shown, because the hidden manage button can no longer turn the mode
						// off.
						if (pois.size() == 0)
						{
							storeManagerButton.setText("管理");
							storeManagerMenu.setVisibility(storeManagerMenu.GONE);
							storeManagerButton.setVisibility(storeManagerButton.INVISIBLE);
							storeManagerButton.setClickable(false);
							no_store_info_layout.setVisibility(no_store_info_layout.VISIBLE);
							store_point.setVisibility(store_point.INVISIBLE);
							store_route.setVisibility(store_route.INVISIBLE);
							// the manager button is hidden now, so unlock the other tab here
							tv_store_route.setClickable(true);
						}
						PoiDeleteItems.clear();
						MyPoiAdapter.notifyDataSetChanged();
					}
				}
				else
				{

					ArrayList<ListRoute> RouteDeleteItems = new ArrayList<ListRoute>();

					if (MyRouteAdapter.flage)
					{
						for (int i = 0; i < routes.size(); i++)
						{
							if (routes.get(i).isCheck)
							{
								// The "line_" prefix has to match the form in which route ids are
								// stored in ids, or ids.remove finds nothing and the route id
								// stays saved.
								String id = "line_" + routes.get(i).getOBJECTID();
								RouteDeleteItems.add(routes.get(i));
								ids.remove(id);
							}
						}
						// removeAll drops every element equal to a collected item, using
						// ListRoute's equals.
						routes.removeAll(RouteDeleteItems);
						if (routes.size() == 0)
						{
							storeManagerButton.setText("管理");
							storeManagerMenu.setVisibility(storeManagerMenu.GONE);
							storeManagerButton.setVisibility(storeManagerButton.INVISIBLE);
							storeManagerButton.setClickable(false);
							no_store_info_layout.setVisibility(no_store_info_layout.VISIBLE);
							store_point.setVisibility(store_point.INVISIBLE);
							store_route.setVisibility(store_route.INVISIBLE);
							// the manager button is hidden now, so unlock the other tab here
							tv_store_point.setClickable(true);

						}
						RouteDeleteItems.clear();
						MyRouteAdapter.notifyDataSetChanged();

					}
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		new ReadAndSaveStoreInfo(getActivity());
		// An empty list is saved as an empty string; otherwise each id is followed by a comma, so
		// ["12", "line_7"] becomes "12,line_7," with a trailing comma.
		if (ids.size() == 0)
		{
			ReadAndSaveStoreInfo.saveStroeInfoToLocal("");
		}
		else
		{
			// Runs each time the view is destroyed, so the saved string reflects any deletions
			// made while this view was shown.
			int size = ids.size();
			String storeInfo = "";

			for (int i = 0; i < size; i++)
			{
				storeInfo += ids.get(i) + ",";
			}
			ReadAndSaveStoreInfo.saveStroeInfoToLocal(storeInfo);
		}

	}

}
