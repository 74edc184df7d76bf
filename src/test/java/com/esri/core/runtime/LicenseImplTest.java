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

	@Test
	public void onlyTheExactCodeOfVALIDIsValidAndUnknownLevelsAreTheLowest() {
		assertEquals(LicenseResult.VALID, LicenseResult.fromValue(1));
		for (int code : new int[] { 0, -1, 2, 99, Integer.MIN_VALUE, Integer.MAX_VALUE }) {
			assertEquals(LicenseResult.INVALID, LicenseResult.fromValue(code));
		}
		assertEquals(LicenseLevel.STANDARD, LicenseLevel.fromValue(2));
		assertEquals(LicenseLevel.DEVELOPER, LicenseLevel.fromValue(-1));
		assertEquals(LicenseLevel.DEVELOPER, LicenseLevel.fromValue(1000));
	}
}
