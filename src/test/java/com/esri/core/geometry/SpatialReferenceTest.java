/*
 * Checks that a SpatialReference survives Java serialization: each one is written to an in-memory
 * byte stream and read back, and the copy must be a distinct object with the same ID and unit.
 */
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
 * The serialized form of the map's spatial references.
 */
@RunWith(RobolectricTestRunner.class)
public class SpatialReferenceTest {
	@Test
	public void serializationRestoresTheReference() throws Exception {
		// One reference is made from a numeric ID and one from a unit with createLocal, so both
		// ways of building a reference go through the round trip.
		for (SpatialReference sr : new SpatialReference[] { SpatialReference.create(4490),
				SpatialReference.createLocal(Unit.create(9002)) }) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new ObjectOutputStream(out).writeObject(sr);
			SpatialReference back = (SpatialReference) new ObjectInputStream(
					new ByteArrayInputStream(out.toByteArray())).readObject();
			// A distinct object shows the reference was rebuilt from the bytes rather than handed
			// back as is.
			assertNotSame(sr, back);
			assertEquals(sr.getID(), back.getID());
			assertEquals(sr.getUnit(), back.getUnit());
		}
	}
}
