/*
 * Stand-in for the phone the app runs on: under Robolectric, its host, it starts the server
 * stand-in and points the JVM's HTTP proxy at it, gives the device a GPS fix through Robolectric's
 * location shadow, starts location2, runs the main looper until the map reports INITIALIZED,
 * prints the visible views and the map's layers and saves a picture of the window to
 * target/screen.png. Run: mvn -q test -Dtest=AppLauncher
 */
package com.esri.android.tutorials.mymap.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.android.tutorials.mymap.R;
import com.esri.android.tutorials.mymap.location2;
import com.esri.android.tutorials.mymap.server.StubServer;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	/** Where the device is: the county town in the middle of the trails (WGS84). */
	public static final double FIX_LONGITUDE = 121.43, FIX_LATITUDE = 29.29;

	@Test
	public void run() throws Exception {
		location2 activity = start().get();
		View root = activity.getWindow().getDecorView();
		System.out.println("Visible views:");
		printViews(root, "  ");
		MapView map = (MapView) activity.findViewById(R.id.map);
		System.out.println("Map layers (spatial reference " + map.getSpatialReference() + ", centre " + map.getCenter()
				+ ", resolution " + map.getResolution() + "):");
		for (Layer layer : map.getLayers())
			System.out.println("  " + layer.getClass().getSimpleName() + (layer.getUrl() == null || layer.getUrl().isEmpty() ? "" : " " + layer.getUrl())
					+ (layer instanceof GraphicsLayer ? " graphics=" + ((GraphicsLayer) layer).getNumberOfGraphics() : "")
					+ " initialized=" + layer.isInitialized() + " visible=" + layer.isVisible());
		File png = new File("target/screen.png");
		ImageIO.write(screenshot(root, map), "png", png);
		System.out.println("Screen saved to " + png.getAbsolutePath());
	}

	/**
	 * Starts location2 as a phone would: server stand-in and proxy, location permission and a GPS
	 * fix with network location on, then the activity, run until its map is loaded (INITIALIZED).
	 */
	public static ActivityController<location2> start() {
		StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
		ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(LocationManager.class));
		gps.setLocationEnabled(true);
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// A phone has network location on too; the app takes any disabled provider for GPS off.
		gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(FIX_LONGITUDE);
		fix.setLatitude(FIX_LATITUDE);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// One fix is given and never repeated, so the device stays put; a real receiver keeps
		// reporting new fixes.
		gps.simulateLocation(fix);
		ActivityController<location2> controller = Robolectric.buildActivity(location2.class).setup();
		MapView map = (MapView) controller.get().findViewById(R.id.map);
		runUntil(map::isLoaded, "the map to load");
		return controller;
	}

	/**
	 * Runs the main looper (and its clock) in small steps while background requests answer, until
	 * the condition holds; fails after 20 s.
	 */
	public static void runUntil(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static void printViews(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		String id = "";
		if (v.getId() != View.NO_ID) {
			try {
				id = " #" + v.getResources().getResourceEntryName(v.getId());
			} catch (RuntimeException e) {
				id = "";
			}
		}
		int[] at = new int[2];
		v.getLocationInWindow(at);
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + id + " [" + at[0] + "," + at[1] + " " + v.getWidth() + "x"
				+ v.getHeight() + "]" + text);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printViews(((ViewGroup) v).getChildAt(i), indent + "  ");
	}

	/**
	 * The window as drawn from its view tree: backgrounds, texts, image frames, and on the map its
	 * graphics placed by the map's own screen conversion. Robolectric's legacy graphics (the only
	 * kind on every platform) keep no pixels, so the picture is composed here.
	 */
	static BufferedImage screenshot(View root, MapView map) {
		BufferedImage image = new BufferedImage(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		paint(g, root, map);
		g.dispose();
		return image;
	}

	private static void paint(Graphics2D g, View v, MapView map) {
		if (v.getVisibility() != View.VISIBLE || v.getWidth() == 0 || v.getHeight() == 0)
			return;
		int[] at = new int[2];
		v.getLocationInWindow(at);
		Drawable bg = v.getBackground();
		if (bg instanceof ColorDrawable) {
			g.setColor(new Color(((ColorDrawable) bg).getColor(), true));
			g.fillRect(at[0], at[1], v.getWidth(), v.getHeight());
		} else if (bg != null || v instanceof ImageView) {
			Integer fill = fillOf(bg);
			// Drawables other than plain colours and shapes with a fill colour come out as a
			// translucent grey frame, not as the window would show them.
			g.setColor(fill != null ? new Color(fill, true) : new Color(0x80, 0x80, 0x80, 0x60));
			g.fillRoundRect(at[0] + 1, at[1] + 1, v.getWidth() - 2, v.getHeight() - 2, 8, 8);
		}
		Integer src = v instanceof ImageView ? fillOf(((ImageView) v).getDrawable()) : null;
		if (src != null) {
			int inset = Math.min(v.getWidth(), v.getHeight()) / 4;
			g.setColor(new Color(src, true));
			g.fillRoundRect(at[0] + inset, at[1] + inset, v.getWidth() - 2 * inset, v.getHeight() - 2 * inset, 8, 8);
		}
		if (v == map)
			paintMap(g, map, at);
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			TextView t = (TextView) v;
			try {
				g.setColor(new Color(t.getCurrentTextColor(), true));
				// Text is drawn as one line, vertically centred from the left padding, whatever
				// the view's gravity or wrapping.
				g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(8, (int) t.getTextSize())));
				g.drawString(t.getText().toString(), at[0] + t.getPaddingLeft(),
						at[1] + (v.getHeight() + g.getFontMetrics().getAscent()) / 2);
			} catch (Throwable noFont) {
				// A machine without fonts still gets the frames.
			}
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				paint(g, ((ViewGroup) v).getChildAt(i), map);
	}

	/** The fill colour of a plain or shape drawable in its current state, or null. */
	private static Integer fillOf(Drawable d) {
		d = d == null ? null : d.getCurrent();
		if (d instanceof ColorDrawable)
			return ((ColorDrawable) d).getColor();
		if (d instanceof GradientDrawable && ((GradientDrawable) d).getColor() != null)
			return ((GradientDrawable) d).getColor().getColorForState(d.getState(), 0);
		return null;
	}

	/** The base map's colour, then each graphics layer's lines and points in screen position. */
	private static void paintMap(Graphics2D g, MapView map, int[] at) {
		// The base map is one flat colour; no map tiles are drawn.
		g.setColor(new Color(0xF2, 0xEF, 0xE9));
		g.fillRect(at[0], at[1], map.getWidth(), map.getHeight());
		if (!map.isLoaded())
			return;
		Color[] colours = { Color.BLUE, Color.RED, new Color(0x48, 0x86, 0x59), Color.MAGENTA };
		int n = 0;
		for (Layer layer : map.getLayers()) {
			if (!(layer instanceof GraphicsLayer) || ((GraphicsLayer) layer).getGraphicIDs() == null)
				continue;
			g.setColor(colours[n++ % colours.length]);
			g.setStroke(new BasicStroke(4));
			for (int id : ((GraphicsLayer) layer).getGraphicIDs()) {
				Graphic graphic = ((GraphicsLayer) layer).getGraphic(id);
				if (graphic == null || graphic.getGeometry() == null)
					continue;
				if (graphic.getGeometry() instanceof Point) {
					Point s = map.toScreenPoint((Point) graphic.getGeometry());
					if (s != null)
						g.fillOval(at[0] + (int) s.getX() - 8, at[1] + (int) s.getY() - 8, 16, 16);
				} else if (graphic.getGeometry() instanceof MultiPath) {
					MultiPath path = (MultiPath) graphic.getGeometry();
					for (int i = 1; i < path.getPointCount(); i++) {
						Point a = map.toScreenPoint(path.getPoint(i - 1)), b = map.toScreenPoint(path.getPoint(i));
						if (a != null && b != null)
							g.drawLine(at[0] + (int) a.getX(), at[1] + (int) a.getY(), at[0] + (int) b.getX(),
									at[1] + (int) b.getY());
					}
				}
			}
		}
	}
}
