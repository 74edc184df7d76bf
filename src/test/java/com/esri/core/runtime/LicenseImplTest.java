/*
 * Checks that a freshly made LicenseImpl rejects every check, whether given licence info, a
 * string, null, extension strings or a client ID, each giving INVALID, while its level reads as
 * DEVELOPER.
 */
package com.esri.core.runtime;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseImplTest {

	@Test
	public void noCheckPassesWithoutTheValidator() {
		LicenseImpl licence = new LicenseImpl();
		assertEquals(LicenseResult.INVALID, licence.checkLicenseInfo(null));
		assertEquals(LicenseResult.INVALID, licence.checkLicenseString("some-licence-string"));
		assertEquals(LicenseResult.INVALID, licence.checkLicenseString(null));
		assertEquals(LicenseResult.INVALID, licence.checkExtensionLicenseStrings(new String[] { "ext" }));
		assertEquals(LicenseResult.INVALID, licence.validateClientId("client"));
		assertEquals(LicenseLevel.DEVELOPER, licence.getLicenseLevel());
	}
}
