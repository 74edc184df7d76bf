package com.esri.core.analysis;

import com.esri.core.geometry.Point;
import com.esri.core.internal.util.ApplicationDirectory;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.raster.FunctionRasterSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedList;

/**
 * Creates, draws and holds parameters for Viewshed calculation.
 * <p>
 *  The parameters include the observer point and its Z offset. These
 *  parameters can be set through setters.
 * </p>
 */
public class Viewshed implements Function {

	/**
	 * Native object id; 0 means not created or disposed, and all native calls are skipped while it
	 * is 0.
	 */
	private long handle = 0;

	private final String name = "Viewshed";

	// On Android the analysis native libraries have to be loaded first.
	static {
		// Loaded only on Android; on other runtimes the native libraries must already be loaded.
		if (System.getProperty("java.runtime.name").contains("Android")) {
			System.loadLibrary("RSSupport");
			System.loadLibrary("rs.main");
			System.loadLibrary("render_script_analysis");
		}
	}

	/**
	 * Creates a Viewshed for the surface defined by the raster file at the
	 * specified path.
	 * 
	 * @param raster Path to a raster data set.
	 * @throws IllegalArgumentException if the path is null or empty.
	 * @throws FileNotFoundException if the raster file does not exist.
	 * @throws RuntimeException if the native object could not be created.
	 */
	public Viewshed(String raster) throws IllegalArgumentException, FileNotFoundException, RuntimeException {
		System.out.println("The Viewshed class is available as Beta functionality since the 10.2.4 release. Please send us your feedback on this functionality through the public forums. Please see license information.");
		
		if(StringUtil.isNullOrEmpty(raster)) {
			throw new IllegalArgumentException(
				"The path to the raster data cannot be null or empty string.");
		}

		File rasterFile = new File(raster);
		if(!rasterFile.exists()) {
			throw new FileNotFoundException("Could not find file located at: " + raster);
		}

		// Native failures are wrapped in RuntimeException with the cause kept; handle stays 0.
		try {
			handle = nativeCreate(raster, ApplicationDirectory.getDirectory().getAbsolutePath());
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getName() {
		return name;
	}
	
	/**
	 * Builds a one-element function chain holding only this viewshed; each call returns a new
	 * raster source.
	 */
	public FunctionRasterSource getOutputFunctionRasterSource() {
		FunctionRasterSource frs = new FunctionRasterSource();

		LinkedList<Function> chain = new LinkedList<Function>();
		chain.add(this);

		frs.setFunctions(chain);
		return frs;
	}

	/**
	 * Gets the observer position of Viewshed class. The Observer Point
	 * determinates whether Target should be Visible or Not Visible.
	 */
	public Point getObserver() {
		// Returns null when disposed or when the native result is not exactly three values.
		if (handle != 0) {
			double[] xyz = nativeGetObserver(handle);
			if (xyz != null && xyz.length == 3) {
				return new Point(xyz[0], xyz[1], xyz[2]);
			}
		}

		return null;
	}

	/**
	 * Sets new observer point for viewshed calculation.
	 * 
	 * @param observer
	 *            The position of the observer point.
	 */
	public void setObserver(Point observer) {
		// The point's Z is ignored; null or empty points leave the observer unchanged.
		if (handle != 0 && observer != null && !observer.isEmpty()) {
			nativeSetObserver(handle, observer.getX(), observer.getY());
		}
	}

	/**
	 * Gets the Z value added to a value from source raster that defines
	 * estimated height of an observer.
	 * 
	 * @return The value (offset) added to the Z value (height) of the surface.
	 */
	public double getObserverZOffset() {
		if (handle != 0) {
			double zOffset = nativeGetObserverZOffset(handle);
			return zOffset;
		}
		// -1 marks a disposed object and cannot be distinguished from a real offset of -1.
		return -1;
	}

	/**
	 * Sets new value for Z offset.
	 * 
	 * @param observerZOffset
	 *            New Z Offset for the observer.
	 */
	public void setObserverZOffset(double observerZOffset) {
		if (handle != 0) {
			nativeSetObserverZOffset(handle, observerZOffset);
		}
	}

	@Override
	public long getId() {
		return handle;
	}

	@Override
	public void dispose() {
		// Resetting the handle prevents a second native close from finalize.
		if (handle != 0) {
			nativeClose(handle);

			handle = 0;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		dispose();
	}

	native double[] nativeGetObserver(long handle);
	native double nativeGetObserverZOffset(long handle);
	native long nativeCreate(String raster, String temp_dir);
	native void nativeClose(long handle);
	native void nativeSetObserver(long handle, double x, double y);
	native void nativeSetObserverZOffset(long handle, double z_offset);

	native void nativeSetNoDataColor(long handle, int color);
	native void nativeSetNonVisibleColor(long handle, int color);
	native void nativeSetVisibleColor(long handle, int color);
}
