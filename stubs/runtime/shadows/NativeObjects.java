package shadows;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native engine's object table: hands out unique non-zero handles for the
 * engine objects (layers, map surfaces) and keeps each object's state as named values.
 */
final class NativeObjects {
	private static final AtomicLong lastHandle = new AtomicLong(0x10000);
	private static final Map<Long, Map<String, Object>> objects = new ConcurrentHashMap<Long, Map<String, Object>>();

	private NativeObjects() {
	}

	static long create() {
		long handle = lastHandle.incrementAndGet();
		state(handle);
		return handle;
	}

	/** The state of a handle, made on first use (map surfaces are made by the Java side). */
	static Map<String, Object> state(long handle) {
		Map<String, Object> state = objects.get(handle);
		if (state == null) {
			objects.putIfAbsent(handle, Collections.synchronizedMap(new HashMap<String, Object>()));
			state = objects.get(handle);
		}
		return state;
	}

	static boolean exists(long handle) {
		return objects.containsKey(handle);
	}

	static void release(long handle) {
		objects.remove(handle);
	}

	static void put(long handle, String key, Object value) {
		state(handle).put(key, value);
	}

	@SuppressWarnings("unchecked")
	static <T> T get(long handle, String key, T otherwise) {
		Object value = state(handle).get(key);
		return value == null ? otherwise : (T) value;
	}

	/** A value made on first use and kept under the key. */
	@SuppressWarnings("unchecked")
	static <T> T part(long handle, String key, java.util.function.Supplier<T> maker) {
		Map<String, Object> state = state(handle);
		synchronized (state) {
			Object value = state.get(key);
			if (value == null) {
				value = maker.get();
				state.put(key, value);
			}
			return (T) value;
		}
	}
}
