/*
 * Keeps each group's child layer handles in a Java list stored under the group's handle, in place
 * of the ArcGIS runtime's native group layer, so changing that list only changes what these
 * methods report back.
 */
package shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.esri.android.map.GroupLayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native group layer: the ordered handles of its child layers, found by index or
 * by name.
 */
@Implements(value = GroupLayer.class, isInAndroidSdk = false)
public class ShadowGroupLayer extends ShadowLayer {

	private static List<Long> children(long handle) {
		return NativeObjects.part(handle, "children", ArrayList::new);
	}

	@Implementation
	protected long nativeCreateLayer() {
		return NativeObjects.create();
	}

	@Implementation
	protected long nativeCreateAddGraphicLayerRequestCallback() {
		return NativeObjects.create();
	}

	@Implementation
	protected int nativeLayerCount(long handle) {
		List<Long> children = children(handle);
		synchronized (children) {
			return children.size();
		}
	}

	@Implementation
	protected int nativeAddLayer(long handle, long layerHandle) {
		List<Long> children = children(handle);
		synchronized (children) {
			children.add(layerHandle);
			return children.size() - 1;
		}
	}

	@Implementation
	protected boolean nativeInsertLayer(long handle, long layerHandle, int index) {
		List<Long> children = children(handle);
		synchronized (children) {
			children.add(Math.max(0, Math.min(index, children.size())), layerHandle);
			return true;
		}
	}

	@Implementation
	protected long nativeGetLayerByIndex(long handle, int index) {
		List<Long> children = children(handle);
		synchronized (children) {
			return index >= 0 && index < children.size() ? children.get(index) : 0;
		}
	}

	@Implementation
	protected boolean nativeQueryLayerByIndex(long handle, long layerHandle, int index) {
		return nativeGetLayerByIndex(handle, index) == layerHandle;
	}

	/** The first child whose name is the given one, ignoring case, or 0. */
	@Implementation
	protected long nativeGetLayerByName(long handle, String name) {
		List<Long> children = children(handle);
		synchronized (children) {
			for (long child : children) {
				if (name != null && name.equalsIgnoreCase(NativeObjects.get(child, "name", null)))
					return child;
			}
			return 0;
		}
	}

	@Implementation
	protected boolean nativeQueryLayerByName(long handle, long layerHandle, String name) {
		return layerHandle != 0 && nativeGetLayerByName(handle, name) == layerHandle;
	}

	@Implementation
	protected void nativeRemoveLayer(long handle, int index) {
		List<Long> children = children(handle);
		synchronized (children) {
			if (index >= 0 && index < children.size())
				children.remove(index);
		}
	}

	@Implementation
	protected void nativeClear(long handle) {
		List<Long> children = children(handle);
		synchronized (children) {
			children.clear();
		}
	}

	/** The union of the children's full extents. */
	@Implementation
	protected double[] nativeGetGroupLayerFullExtent(long handle) {
		double[] union = null;
		List<Long> children = children(handle);
		synchronized (children) {
			for (long child : children) {
				double[] e = NativeObjects.get(child, "fullExtent", null);
				if (e == null)
					continue;
				union = union == null ? e.clone()
						: new double[] { Math.min(union[0], e[0]), Math.min(union[1], e[1]),
								Math.max(union[2], e[2]), Math.max(union[3], e[3]) };
			}
		}
		return union;
	}
}
