package com.esri.android.tutorials.mymap.ImageService;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches an image over HTTP. It blocks, so it runs on a worker thread.
 */
public class ImageService {
	private Context context;

	public ImageService(Context context) {
		this.context = context;
	}

	/** The image at the address, or null when it can't be fetched or decoded. */
	public Bitmap getImage(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Each wait is capped at eight seconds, so a stalled server can't hold the worker; a
			// timeout lands in the catch and returns null.
			conn.setConnectTimeout(8000);
			conn.setReadTimeout(8000);
			// Any status other than 200 returns null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			byte[] data = Util.read(conn.getInputStream());
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
