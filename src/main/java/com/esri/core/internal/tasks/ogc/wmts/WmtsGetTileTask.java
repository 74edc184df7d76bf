package com.esri.core.internal.tasks.ogc.wmts;

import com.esri.core.internal.io.handler.RequestContext;
import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * A WMTS GetTile request: execute() fetches the tile's bytes, from the filled-in REST template or with
 * the KVP query on the service URL (without any query it had).
 */
public class WmtsGetTileTask extends ServiceTask<byte[]> {
	private static final long serialVersionUID = 1L;

	public WmtsGetTileTask(WmtsGetTileParameters params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	@Override
	public byte[] execute() throws Exception {
		WmtsGetTileParameters params = (WmtsGetTileParameters) actionInput;
		String url;
		if (params.template != null) {
			url = params.tileUrl();
		} else {
			// The KVP parameters are added by the request, so any query already on the service URL
			// is dropped rather than mixed with them.
			url = serviceURL.indexOf('?') < 0 ? serviceURL : serviceURL.substring(0, serviceURL.indexOf('?'));
		}
		// The credentials are tied to the template when it names the server, otherwise to the
		// service URL as given, query included.
		RequestContext context = RequestContext.create(params.useTemplate ? params.template : serviceURL,
				credentials);
		InputStream stream = RestRequestHandler.fetchStream(url, params.generateRequestParams(), context);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// read returns -1 at the end. With a non-empty buffer it never returns 0, so the loop
			// ends only there.
			for (int n; (n = stream.read(buffer)) > 0;)
				bytes.write(buffer, 0, n);
			return bytes.toByteArray();
		} finally {
			// The stream is closed even when reading fails.
			stream.close();
		}
	}
}
