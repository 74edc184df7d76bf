package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;

import org.codehaus.jackson.JsonParser;

/**
 * A request to a portal resource that answers with JSON: the input's parameters are sent with
 * the credentials, and the response is read by {@link #parse(JsonParser)} and then closed.
 */
abstract class PortalTask<V> extends ServiceTask<V> {
	private static final long serialVersionUID = 1L;

	PortalTask(PortalInput input, String url, UserCredentials credentials) {
		super(input, url, credentials);
	}

	Portal getPortal() {
		// The constructor takes only a PortalInput, so this cast holds for any input set through
		// it.
		return ((PortalInput) getActionInput()).portal;
	}

	abstract V parse(JsonParser parser) throws Exception;

	@Override
	public V execute() throws Exception {
		JsonParser parser = RestRequestHandler.fetchJsonAuth(serviceURL,
				getActionInput().generateRequestParams(), getServiceCredentials());
		try {
			return parse(parser);
		} finally {
			parser.close();
		}
	}
}
