package com.esri.android.tutorials.mymap;

import static org.junit.Assert.assertEquals;

import com.esri.core.geometry.Point;

import org.junit.Test;

public class HelpClassTest {

	@Test
	public void offsetsThereAndBackWithinAMetreAndMeasuresKilometres() {
		// Tiananmen: the published offset moves it about 530 m east and 150 m north
		double x = 116.391349, y = 39.907375;
		double gx = HelpClass.Tiandi2GaodeX(x, y), gy = HelpClass.Tiandi2GaodeY(x, y);
		assertEquals(116.397590, gx, 1e-5);
		assertEquals(39.908776, gy, 1e-5);
		// 1e-5 degrees is about a metre
		assertEquals(x, HelpClass.Gaode2TianX(gx, gy), 1e-5);
		assertEquals(y, HelpClass.Gaode2TianY(gx, gy), 1e-5);
		// outside China nothing moves
		assertEquals(2.35, HelpClass.Gaode2TianX(2.35, 48.85), 0);
		// Beijing to Shanghai
		assertEquals(1067.3, HelpClass.DistanceOfPoint(new Point(116.4074, 39.9042), new Point(121.4737, 31.2304)), 0.5);
		// As a double, 2.675 sits just below 2.675, and 2.675 * 100 comes to just under 267.5, so
		// expecting 2.68 rules out rounding the raw binary value.
		assertEquals(2.68, HelpClass.DoubleFormat(2.675, 2), 0);
	}
}
