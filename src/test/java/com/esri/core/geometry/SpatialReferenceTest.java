package com.esri.core.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The map's spatial references as the engine describes them, and their serialized form.
 */
@RunWith(RobolectricTestRunner.class)
public class SpatialReferenceTest {
	@Test
	public void unitTypeAndTextOfTheMapSystems() {
		SpatialReference map = SpatialReference.create(4490);
		assertEquals(Unit.UnitType.ANGULAR, map.getUnit().getUnitType());
		assertEquals(SpatialReference.Type.GEOGRAPHIC, map.getCoordinateSystemType());
		SpatialReference mercator = SpatialReference.create(102100);
		assertEquals(1.0, ((LinearUnit) mercator.getUnit()).convertToMeters(1), 0);
		assertEquals(SpatialReference.Type.PROJECTED, mercator.getCoordinateSystemType());
		// a reference known by its text finds its ID and unit from the text
		SpatialReference byText = SpatialReference.create(mercator.getText());
		assertEquals(102100, byText.getID());
		assertEquals(9001, byText.getUnit().getID());
	}

	@Test
	public void serializationRestoresTheReference() throws Exception {
		for (SpatialReference sr : new SpatialReference[] { SpatialReference.create(4490),
				SpatialReference.createLocal(Unit.create(9002)) }) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new ObjectOutputStream(out).writeObject(sr);
			SpatialReference back = (SpatialReference) new ObjectInputStream(
					new ByteArrayInputStream(out.toByteArray())).readObject();
			assertNotSame(sr, back);
			assertEquals(sr.getID(), back.getID());
			assertEquals(sr.getUnit(), back.getUnit());
		}
	}
}
