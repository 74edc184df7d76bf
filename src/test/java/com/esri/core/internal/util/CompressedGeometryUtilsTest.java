/*
 * Checks two internal utilities on fixed input: decoding compressed polyline strings in both
 * layouts, and shifting extents and detecting x ranges that cross the ±180 line.
 */
package com.esri.core.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;

import org.junit.Test;

public class CompressedGeometryUtilsTest {

	@Test
	public void decodesBase32DeltasOverTheMultiplier() {
		// multiplier 10 ("a"), then (36, -2) and a step of (10, 0): points (3.6, -0.2) and (4.6, -0.2)
		Polyline line = (Polyline) CompressedGeometryUtils.decompressGeometry("+a+14-2+a+0");
		assertEquals(2, line.getPointCount());
		Point p = line.getPoint(1);
		// The second point is the first plus the step: x is (36 + 10) / 10 = 4.6 and y is (-2 + 0)
		// / 10 = -0.2.
		assertEquals(4.6, p.getX(), 1e-9);
		assertEquals(-0.2, p.getY(), 1e-9);
		// the newer layout: "+0", version, flags, multiplier, then the same points; z/m after "|" are skipped
		Polyline newer = (Polyline) CompressedGeometryUtils.decompressGeometry("+0+1+0+a+14-2+a+0|+5+5");
		assertEquals(3.6, newer.getPoint(0).getX(), 1e-9);
		assertEquals(2, newer.getPointCount());
	}

	@Test
	public void wrapsExtentsAcrossTheDateline() {
		SpatialReference wgs84 = SpatialReference.create(4326);
		Envelope env = new Envelope(170, 0, 210, 10);
		DatelineUtil.normalizeExtent(env, -180, 180, wgs84);
		// The 40-wide extent centred at 190 is moved whole by -360. The centre becomes 190 - 360 =
		// -170 and xmin becomes 170 - 360 = -190, so the extent keeps its width and reaches past
		// -180 instead of being clipped.
		assertEquals(-170, env.getCenterX(), 1e-9);
		assertEquals(-190, env.getXMin(), 1e-9);
		assertTrue(DatelineUtil.crossesDateline(170, 190, wgs84));
		assertFalse(DatelineUtil.crossesDateline(-10, 10, wgs84));
		// The same 170 to 190 range is not reported as crossing under the other spatial reference,
		// so the result depends on the reference and not only on the numbers.
		assertFalse(DatelineUtil.crossesDateline(170, 190, SpatialReference.create(2000)));
	}
}
