package com.esri.android.tutorials.mymap;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NavigateFragmentTest {

	@Test
	public void startsARouteOnlyOnceBothPointsAreChosen() {
		final List<Integer> started = new ArrayList<>();
		NavigateFragment fragment = new NavigateFragment();
		fragment.AddNavigateFragmentListener(new NavigateFragment.OnNavigateFragmentListener() {
			public void OnShowSelectStartPointFragment() {}
			public void OnShowSelectEndPointFragment() {}
			public void onBack() {}
			public void onSearch(String result) {}
			public void OnStartRouteTask(int RouteType) { started.add(RouteType); }
			public void OnRefreshContext() {}
		});
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		// "go here" sets only the end
		fragment.TxtEnd = "北山古道入口";
		fragment.getView().findViewById(R.id.button_navigo).performClick();
		assertEquals(0, started.size());
		fragment.TxtStart = "宁海县城";
		fragment.getView().findViewById(R.id.button_bus).performClick();
		fragment.getView().findViewById(R.id.button_navigo).performClick();
		assertEquals(List.of(2), started);
	}
}
