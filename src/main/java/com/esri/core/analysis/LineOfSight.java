package com.esri.core.analysis;

import com.esri.android.map.Layer;
import com.esri.core.geometry.Point;
import com.esri.core.internal.util.ApplicationDirectory;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.renderer.UniqueValueRenderer;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Creates, draws and holds parameters for Line Of Sight calculation.
 * <p>
 * The parameters include the observer and target points and their Z offsets.
 * These parameters can be set through setters.
 * </p>
 */
public class LineOfSight implements Function {
	/**
	 * Native object id; 0 means not created or already disposed, and every native call below is
	 * skipped while it is 0.
	 */
	private long handle = 0;
	private final String name = "Line of Sight";

	// On Android the analysis native libraries have to be loaded first.
	static {
		// The libraries are loaded only when the runtime name contains "Android"; elsewhere the
		// native methods depend on libraries being loaded by other means.
		if (System.getProperty("java.runtime.name").contains("Android")) {
			System.loadLibrary("RSSupport");
			System.loadLibrary("rs.main");
			System.loadLibrary("render_script_analysis");
		}
	}
	
	/**
	 * Creates a LineOfSight for the surface defined by the raster file at the
	 * specified path.
	 * @param raster Path to a raster data set.
	 * @throws IllegalArgumentException if the path is null or empty.
	 * @throws FileNotFoundException if the raster file does not exist.
	 * @throws RuntimeException if the native object could not be created.
	 */
	public LineOfSight(String raster)
		throws IllegalArgumentException, FileNotFoundException,	RuntimeException {
		
		System.out.println("The LineOfSight class is available as Beta functionality since the 10.2.4 release. Please send us your feedback on this functionality through the public forums. Please see license information.");
		
		// Checked before touching the file system so a null path gives IllegalArgumentException
		// rather than an exception from File.
		if(StringUtil.isNullOrEmpty(raster)) {
			throw new IllegalArgumentException(
				"The path to the raster data cannot be null or empty string.");
		}

		File rasterFile = new File(raster);
		if(!rasterFile.exists()) {
			throw new FileNotFoundException("Could not find file located at: " + raster);
		}

		// Any failure in native creation is wrapped, so callers see RuntimeException with the
		// cause attached; handle stays 0 in that case.
		try {
			// The application directory is passed as the native temp directory.
			handle = nativeCreate(raster, ApplicationDirectory.getDirectory().getAbsolutePath());
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public long getId() {
		return handle;
	}
	
	/**
	 * Gets the observer of LineOfSight class. The position of the Observer
	 * determinates whether Target should be Visible or Not Visible.
	 * @return The observer point, or null if it is not available.
	 */
	public Point getObserver() {
		// Returns null after dispose or when the native side does not give exactly three
		// coordinates (x, y, z).
		if (handle != 0) {
			double[] xyz = nativeGetObserver(handle);
			if (xyz != null && xyz.length == 3) {
				return new Point(xyz[0], xyz[1], xyz[2]);
			}
		}
		
		return null;
	}
	
	/**
	 * Sets new Observer point for line of sight calculation.
	 * @param observer The point.
	 */
	public void setObserver(Point observer) {
		// Only x and y are passed; the point's Z is ignored, and a null or empty point leaves the
		// observer unchanged without error.
		if (handle != 0 && observer != null && !observer.isEmpty()) {
			nativeSetObserver(handle, observer.getX(), observer.getY());
		}
	}
	
	/**
	 * Gets the Z value added to a value from source raster that defines estimated height of an observer.
	 * @return The observer Z offset, or -1 if the object has been disposed.
	 */
	public double getObserverZOffset() {
		if (handle != 0) {
			double zOffset = nativeGetObserverZOffset(handle);
			return zOffset;
		}
		// -1 only signals a disposed object; a real offset of -1 cannot be told apart from it.
		return -1;
	}
	
	/**
	 * Sets new value for Z offset for the observer.
	 * @param observerZOffset New Z Offset for the observer.
	 */
	public void setObserverZOffset(double observerZOffset) {
		if (handle != 0) {
			nativeSetObserverZOffset(handle, observerZOffset);
		}
	}
	
	/**
	 * Gets the target of LineOfSight class. The position of the Target
	 * determinates whether Target should be Visible or Not Visible.
	 * @return The target point, or null if it is not available.
	 */
	public Point getTarget() {
		if (handle != 0) {
			double[] xyz = nativeGetTarget(handle);
			if (xyz != null && xyz.length == 3) {
				return new Point(xyz[0], xyz[1], xyz[2]);
			}
		}
		
		return null;
	}
	
	/**
	 * Sets new Target point for line of sight calculation.
	 * @param target The point.
	 */
	public void setTarget(Point target) {
		// Like setObserver, only x and y reach the native side, and null or empty points are
		// silently ignored.
		if (handle != 0 && target != null && !target.isEmpty()) {
			nativeSetTarget(handle, target.getX(), target.getY());
		}
	}
	
	/**
	 * Gets the Z value added to a value from source raster that defines estimated height of a target.
	 * @return The target Z offset, or -1 if the object has been disposed.
	 */
	public double getTargetZOffset() {
		if (handle != 0) {
			double zOffset = nativeGetTargetZOffset(handle);
			return zOffset;
		}
		// -1 is the disposed marker and overlaps with a genuine offset of -1.
		return -1;
	}
	
	/**
	 * Sets new value for Z offset for the target.
	 * @param targetZOffset New Z Offset for the target.
	 */
	public void setTargetZOffset(double targetZOffset) {
		if (handle != 0) {
			nativeSetTargetZOffset(handle, targetZOffset);
		}
	}
	
	/**
	 * Sets new Unique Value Renderers for rendering Observer points and Line of Sight (optic line).
	 * A renderer is only used if it has at least one unique value info and is
	 * based on the "visibility" field; otherwise null is passed on for it.
	 * @param observerRenderer Unique Value Renderer used to render Observer points.
	 * @param lineOfSightRenderer Unique Value Renderer used to render Line of Sight (optic line).
	 */
	public void setSightRenderers(UniqueValueRenderer observerRenderer, UniqueValueRenderer lineOfSightRenderer) {
		// Exceptions from toJson or the native call are rethrown as RuntimeException.
		try {
			if (handle != 0) {
				// A renderer that fails the visibility check is sent as null rather than rejected,
				// so the caller is not told it was dropped.
				String observerRendererJSON = isVisibilityRenderer(observerRenderer) ? observerRenderer.toJson() : null;
				String lineOfSightRendererJSON = isVisibilityRenderer(lineOfSightRenderer) ? lineOfSightRenderer.toJson() : null;
				
		        nativeSetSightRenderers(handle, observerRendererJSON, lineOfSightRendererJSON);
			}
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * True only for a non-null renderer with at least one unique value info whose first field is
	 * exactly "visibility" (case-sensitive).
	 */
	private boolean isVisibilityRenderer(UniqueValueRenderer renderer) {
		if (renderer == null ||
			renderer.getUniqueValueInfos() == null ||
			renderer.getUniqueValueInfos().size() <= 0 ||
			!"visibility".equals(renderer.getField1())) {
			
			return false;
		}
		return true;
	}
	
	/**
	 * Each call builds a new layer bound to this object; the layer reads the id at init time, so
	 * calling this after dispose yields a layer in the error state.
	 */
	public Layer getOutputLayer() {
		Layer osLayer = new LineOfSightLayer(this);
		
		return osLayer;
	}
	
	@Override
	public void dispose() {
		// Zeroing the handle makes dispose idempotent, so the later finalize call does not close
		// the native object twice.
		if(handle != 0) {
			nativeClose(handle);
			handle = 0;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Releases the native object if the caller never called dispose.
		dispose();
	}

	native double[] nativeGetObserver(long handle);
	native double nativeGetObserverZOffset(long handle);
	native double[] nativeGetTarget(long handle);
	native double nativeGetTargetZOffset(long handle);
	native long nativeCreate(String raster, String temp_dir);
	native void nativeClose(long handle);
	native void nativeSetObserver(long handle, double x, double y);
	native void nativeSetObserverZOffset(long handle, double z_offset);
	native void nativeSetTarget(long handle, double x, double y);
	native void nativeSetTargetZOffset(long handle, double z_offset);
	native void nativeSetSightRenderers(long handle, String observer_renderer_json, String line_of_sight_renderer_json);
}
