/*
 * Main map screen: it hosts a MapView and a lower panel whose content is swapped between fragments
 * by the toolbar buttons. onCreate builds MyMapViewManager and MyFragmentManager around a shared
 * callback, and that callback routes every fragment change through showFragmentHideInput. The same
 * method also hides the progress dialog and the soft keyboard. Scanned codes come back through
 * onActivityResult and add store items by ID. The map state is saved on pause and restored on
 * resume. The back key needs two presses within two seconds to exit.
 */
package com.esri.android.tutorials.mymap;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.android.map.MapView;
import com.esri.android.tutorials.mymap.zxing.activity.CaptureActivity;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;

public class location2 extends AppCompatActivity {

	MapView mMapView;
	private String mMapViewState;
	private boolean selectPoiFlag = false;
	/**
	 * initFragment passes this same list instance to MyFragmentManager, so both sides see one
	 * history.
	 */
	public ArrayList<ListResult> historyList = new ArrayList<>();     //历史搜索记录

	private MyMapViewManager myMapViewManager;
	private MyFragmentManager myFragmentManager;
	private FragmentManager fm;


	private ImageButton btnZoomIn;
	private ImageButton btnZoomOut;
	private ImageButton btnMap;
	private ImageButton btnHome;
	private ImageButton btnOthers;

	/**
	 * Static, so it outlives the activity instance that assigned it.
	 */
	public static TextView BtnSearch;
	private Button BtnNavigate;
	private Button BtnRoute;
	private Button BtnScan;
	private Button BtnStore;
	private Button BtnLocation;

	private ImageView mapSelector;
	private ImageView mapShade;

	public ArrayList<String> StoreContext;

	/**
	 * Assigned in initButtun; showFragmentHideInput and onKeyDown dereference it, so neither may
	 * run before initButtun.
	 */
	public static ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location2);


		// Overriding onBackPressed makes the back key dismiss the dialog.
		mProgressDialog = new ProgressDialog(this) {
			@Override
			public void onBackPressed() {
				mProgressDialog.dismiss();
			}
		};
		StoreContext = new ArrayList<String>();

		// Both managers get this one callback, so fragments they open go through the same
		// dialog-hiding and keyboard-hiding path as the buttons.
		MyFragmentManager.ShowFragment showFragment = new MyFragmentManager.ShowFragment() {
			@Override
			public void show(Fragment fragment) {
				showFragmentHideInput(fragment);
			}
		};
		mMapView = (MapView) findViewById(R.id.map);
		// MyMapViewManager has to exist first because it is passed into the MyFragmentManager
		// constructor.
		myMapViewManager = new MyMapViewManager(mMapView, this, showFragment);
		myFragmentManager = new MyFragmentManager(showFragment, myMapViewManager, this);

		checkNetworkInfo();

		initFragment();
		initButtun();

		ReadAndSaveStoreInfo r = new ReadAndSaveStoreInfo(this);
		r.addLocalStoreInfo();
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}

	/**
	 * 检查当前网络
	 */
	private void checkNetworkInfo() {
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// getNetworkInfo can return null for a type the device lacks; that case is treated as
		// DISCONNECTED.
		NetworkInfo.State mobile = mobileInfo != null ? mobileInfo.getState() : NetworkInfo.State.DISCONNECTED;
		NetworkInfo.State wifi = wifiInfo != null ? wifiInfo.getState() : NetworkInfo.State.DISCONNECTED;

		// The alert is shown only when neither mobile nor Wi-Fi is connected or connecting.
		if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING)
			// Mobile
		{

		} else if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING)
			// Wifi
		{

		} else {
			buildAlertMessageNoNet();
		}
	}

	/**
	 * 当检查不到网络时弹窗
	 */
	private void buildAlertMessageNoNet() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage("请打开网络").setCancelable(false)

				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The dialog cannot be cancelled, so OK, which opens the Wi-Fi settings
						// screen, is the only way out of it.
						startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
					}
				});

		AlertDialog alert = builder.create();

		alert.show();
	}

	private void initFragment() {
		// fm is used by every button listener and by showFragmentHideInput, so this must run
		// before any of them fire.
		fm = getFragmentManager();
		myFragmentManager.setHistoryList(historyList);
	}

	private void initButtun() {
		final MyFragmentManager mf = myFragmentManager;
		dialog = HelpClass.GetDialog(this);

		mapSelector = (ImageView) findViewById(R.id.ani_iv);
		// Moves the selector up 105 pixels from its laid-out position before hiding it.
		mapSelector.setY(mapSelector.getY() - 105);
		mapSelector.setVisibility(View.GONE);

		mapShade = (ImageView) findViewById(R.id.ani_iv1);

		mapShade.setVisibility(View.GONE);
		btnZoomIn = (ImageButton) findViewById(R.id.zom_in);
		btnZoomIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMapView.zoomin(true);
			}
		});
		btnZoomOut = (ImageButton) findViewById(R.id.zom_out);
		btnZoomOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMapView.zoomout(true);
			}
		});


		btnMap = (ImageButton) findViewById(R.id.mapButtun);
		btnHome = (ImageButton) findViewById(R.id.homeButtun);
		btnOthers = (ImageButton) findViewById(R.id.othersButtun);

		BtnSearch = (TextView) findViewById(R.id.button_search);
		BtnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Replaces the panel directly with the "searchFragment" tag and skips
				// showFragmentHideInput, so the keyboard and dialog are left as they are.
				fm.beginTransaction().replace(R.id.frm_mapFunction, mf.sf, "searchFragment").commit();
			}
		});
		BtnNavigate = (Button) findViewById(R.id.button_daohang);
		BtnRoute = (Button) findViewById(R.id.button_lujingtj);
		BtnScan = (Button) findViewById(R.id.button_scan);
		BtnStore = (Button) findViewById(R.id.button_store);
		BtnLocation = (Button) findViewById(R.id.button_location);

		BtnLocation.getBackground().setAlpha(200);
		BtnStore.getBackground().setAlpha(200);
		BtnScan.getBackground().setAlpha(200);
		BtnNavigate.getBackground().setAlpha(200);
		BtnRoute.getBackground().setAlpha(200);

		BtnNavigate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFragmentHideInput(mf.navigateFragment);
			}
		});
		BtnRoute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFragmentHideInput(mf.routeFragment);
			}
		});
		// Every touch listener returns false, so the click listeners set on the same buttons still
		// fire. Pressing raises the background alpha to 255, and releasing brings it back to 200.
		BtnLocation.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					v.getBackground().setAlpha(255);
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					v.getBackground().setAlpha(200);
					// Centres on the static location kept by MyMapViewManager.
					mMapView.centerAt(MyMapViewManager.mLocation, true);
				}
				return false;
			}

		});
		BtnRoute.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					v.getBackground().setAlpha(255);
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					v.getBackground().setAlpha(200);
				}
				return false;
			}

		});
		BtnNavigate.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					v.getBackground().setAlpha(255);
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					v.getBackground().setAlpha(200);
				}
				return false;
			}
		});
		BtnScan.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					v.getBackground().setAlpha(255);
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					v.getBackground().setAlpha(200);
					Intent openCameraIntent = new Intent(location2.this, CaptureActivity.class);
					// Request code 0; onActivityResult checks only the result code.
					startActivityForResult(openCameraIntent, 0);
				}
				return false;
			}

		});
		BtnStore.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					v.getBackground().setAlpha(255);
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					v.getBackground().setAlpha(200);
					showFragmentHideInput(mf.storeFragment);
				}
				return false;
			}
		});


		// Each tab button gives its own background the highlighted drawable and resets the other
		// two before it swaps the fragment.
		btnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnMap.setBackgroundResource(R.drawable.menu_ditu);
				btnHome.setBackgroundResource(R.drawable.menu_zhuye_do);
				btnOthers.setBackgroundResource(R.drawable.menu_zhuangbei);
				showFragmentHideInput(mf.homeFragment);
			}
		});
		btnOthers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnMap.setBackgroundResource(R.drawable.menu_ditu);
				btnHome.setBackgroundResource(R.drawable.menu_zhuye);
				btnOthers.setBackgroundResource(R.drawable.menu_zhuangbei_do);
				showFragmentHideInput(mf.othersFragment);
			}
		});
		btnMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnMap.setBackgroundResource(R.drawable.menu_ditu_do);
				btnHome.setBackgroundResource(R.drawable.menu_zhuye);
				btnOthers.setBackgroundResource(R.drawable.menu_zhuangbei);
				showFragmentHideInput(mf.mapEmptyFragment);
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();

		// client is created at the end of onCreate, which always runs before onStart.
		client.connect();
		Action viewAction = Action.newAction(
				Action.TYPE_VIEW,
				"location2 Page",
				Uri.parse("http://host/path"),
				Uri.parse("android-app://com.esri.android.tutorials.mymap/http/host/path")
		);
		AppIndex.AppIndexApi.start(client, viewAction);
	}
	
	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The state is captured before pausing the map, so onResume can restore it after
		// unpausing.
		mMapViewState = mMapView.retainState();
		mMapView.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mMapView != null) {
			mMapView.unpause();
			if (mMapViewState != null) {
				mMapView.restoreState(mMapViewState);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		Action viewAction = Action.newAction(
				Action.TYPE_VIEW,
				"location2 Page",
				Uri.parse("http://host/path"),
				Uri.parse("android-app://com.esri.android.tutorials.mymap/http/host/path")
		);
		AppIndex.AppIndexApi.end(client, viewAction);
		client.disconnect();
	}
	
	/**
	 * FragmentOnShowType becomes 1 for the navigation fragment and 2 for the route fragment; any
	 * other fragment leaves the previous value unchanged.
	 */
	private void showFragmentHideInput(Fragment fragment) {
		if(dialog.isShowing()) {
			dialog.hide();
		}
		// 1: navigation shown, 2: route shown
		if(fragment == myFragmentManager.navigateFragment) {
			myFragmentManager.FragmentOnShowType = 1;
		} else if (fragment == myFragmentManager.routeFragment) {
			myFragmentManager.FragmentOnShowType = 2;
		}
		fm.beginTransaction().replace(R.id.frm_mapFunction, fragment).commit();
		View v = getWindow().peekDecorView();
		// The keyboard is hidden only once the window has a decor view and a token, which it may
		// lack early in the activity's life.
		if (null != v && null!= v.getWindowToken()) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0 );
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			String scanResult = data.getExtras().getString("result");
			Log.d("scan", scanResult);
			// Only results whose part before "!" equals the fixed marker are handled; the part
			// after it is read as comma-separated IDs.
			if(scanResult.split("!")[0].equals("dsq?bq;o")) {
				String[] ids = scanResult.split("!")[1].split(",");
				for (int i = 0; i < ids.length; i++) {
					String id = ids[i];
					// Example: a result carrying IDs "a,b" where "b" is already in
					// StoreFragment.ids sends only "a" to ParseIDToListItem.
					if (!StoreFragment.ids.contains(id)) {
						ParseIDToListItem p = new ParseIDToListItem();
						p.Excute(id);
					}
				}
			}
		}
	}




	private static ProgressDialog mProgressDialog;

	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

			// Example: a first press always shows the toast because exitTime starts at 0. A second
			// press 1500 ms later exits, while one 2500 ms later shows the toast again and resets
			// the timer.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				if(dialog.isShowing()) {
					dialog.hide();
				}
				showFragmentHideInput(myFragmentManager.mapEmptyFragment);
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				// finish() closes the activity, and System.exit(0) then ends the whole process.
				System.exit(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private GoogleApiClient client;
}
