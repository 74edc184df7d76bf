package com.esri.core.internal.io.handler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The https socket factory of the library's HTTP client, on a context from SslContextFactory.
 * The host name is checked against the certificate unless all signers are trusted.
 */
@SuppressWarnings("deprecation")
public class KeyStoreSocketFactory implements LayeredSocketFactory {

	private final SSLSocketFactory factory;

	/**
	 * The system trust store with the self-signed certificate rules.
	 */
	public KeyStoreSocketFactory() {
		try {
			// This constructor declares no checked exception, so a failure to build the context is
			// rethrown unchecked.
			this.factory = SslContextFactory.createSslContext().getSocketFactory();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public KeyStoreSocketFactory(KeyStore clientStore, String privateKeyPassword, KeyStore trustStore) throws IOException {
		this.factory = SslContextFactory.createSslContext(clientStore, privateKeyPassword, trustStore).getSocketFactory();
	}

	public Socket createSocket() throws IOException {
		return factory.createSocket();
	}

	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
			HttpParams params) throws IOException {
		// The cast holds for a socket this factory created with createSocket.
		SSLSocket socket = (SSLSocket) (sock != null ? sock : createSocket());
		// Binds only when a local address or a positive port is given; a negative port becomes 0,
		// meaning any port.
		if (localAddress != null || localPort > 0) {
			socket.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
		}
		// The connect timeout comes from the client parameters; 0 waits without limit.
		socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		// The read timeout is set before the handshake, so a stalled handshake also times out.
		socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		return handshake(socket);
	}

	public boolean isSecure(Socket sock) {
		return sock instanceof SSLSocket;
	}

	/**
	 * TLS over a connection already open, e.g. a tunnel through a proxy.
	 */
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over the open socket; autoClose decides whether closing this socket also
		// closes that one.
		return handshake((SSLSocket) factory.createSocket(socket, host, port, autoClose));
	}

	private static SSLSocket handshake(SSLSocket socket) throws IOException {
		// Host name checking must be set before startHandshake to apply to this handshake.
		if (!SelfSignedCertificateState.trustAllSigners) {
			SSLParameters parameters = socket.getSSLParameters();
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			socket.setSSLParameters(parameters);
		}
		// Handshaking here makes certificate and host name failures surface during connect, not on
		// the first read.
		socket.startHandshake();
		return socket;
	}
}
