package com.esri.core.ags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LayerServiceCapabilitiesTest {

	@Test
	public void operationsAreReadCaseInsensitivelyAndNullAllowsNothing() {
		LayerServiceCapabilities caps = new LayerServiceCapabilities("Query,Create,update,Editing");
		assertTrue(caps.isEditingSupported() && caps.isCreateSupported() && caps.isUpdateSupported() && caps.isQuerySupported());
		assertFalse(caps.isDeleteSupported());
		assertEquals(new LayerServiceCapabilities("Query,Create,update,Editing"), caps);

		LayerServiceCapabilities none = new LayerServiceCapabilities(null);
		assertFalse(none.isEditingSupported() || none.isCreateSupported() || none.isUpdateSupported()
				|| none.isDeleteSupported() || none.isQuerySupported());
	}
}
