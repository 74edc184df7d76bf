package shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.esri.core.internal.util.LocalGDBUtil;

import java.io.IOException;

/**
 * Stand-in for the native local geodatabase query: the ids of a table's rows in LocalFeatureStore
 * that a query's where clause, object ids and extent select.
 */
@Implements(value = LocalGDBUtil.class, isInAndroidSdk = false)
public class ShadowLocalGDBUtil {

	@Implementation
	protected static long[] nativeQueryIds(long handle, int layer, String queryJson) throws IOException {
		return LocalFeatureStore.table(handle, layer).query(queryJson);
	}
}
