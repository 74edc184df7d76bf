/*
 * Checks that CaptureActivity.decode reads a QR code drawn into the luminance plane of a synthetic
 * NV21 preview frame, and that it returns null for a frame of all zero bytes.
 */
package com.esri.android.tutorials.mymap.zxing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;

public class CaptureActivityTest {

	@Test
	public void decodesTheQrCodeOfAPreviewFrameAndNothingFromAnEmptyOne() throws Exception {
		int w = 320, h = 240;
		BitMatrix code = new QRCodeWriter().encode("dsq?bq;o!point_3,line_7", BarcodeFormat.QR_CODE, 200, 200);
		// NV21: the luminance plane, then the interleaved chroma at half height
		byte[] frame = new byte[w * h * 3 / 2];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// The 200×200 code is placed at offset (60, 20), so it covers x 60–259 and y
				// 20–219 inside the 320×240 frame. Every other luminance byte stays light (235),
				// and the chroma bytes stay zero.
				int cx = x - 60, cy = y - 20;
				boolean dark = cx >= 0 && cy >= 0 && cx < 200 && cy < 200 && code.get(cx, cy);
				frame[y * w + x] = (byte) (dark ? 20 : 235);
			}
		}
		assertEquals("dsq?bq;o!point_3,line_7", CaptureActivity.decode(frame, w, h));
		assertNull(CaptureActivity.decode(new byte[w * h * 3 / 2], w, h));
	}
}
