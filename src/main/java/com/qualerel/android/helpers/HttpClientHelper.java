package com.qualerel.android.helpers;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTP client for Baxide. Its sockets come from the platform's own SSL socket factory, because
 * the platform's copies of the old org.apache.http.conn.ssl classes hide the bundled ones. With
 * check set (the default) the server's certificate and host name are verified; with check
 * cleared, for old devices whose certificate stores are out of date, they are not.
 */
public class HttpClientHelper extends DefaultHttpClient {
	/**
	 * Set this before the first request, because it is read only once, when the connection manager
	 * is made.
	 */
	public boolean check = true;

	public HttpClientHelper(Context context) {
		super();
	}

	/**
	 * Called lazily on first use, so check is read after the caller has set it.
	 */
	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, new SocketFactory(null, false)));
		// The https scheme's host check follows check, so clearing it drops both the chain check
		// and the host name check.
		registry.register(new Scheme("https", 443, new SocketFactory(sslFactory(), check)));
		return new PoolingClientConnectionManager(registry);
	}

	private SSLSocketFactory sslFactory() {
		try {
			if (check) {
				// The default context checks certificate chains against the platform's trust
				// store.
				return SSLContext.getDefault().getSocketFactory();
			}
			SSLContext context = SSLContext.getInstance("TLS");
			// Null key managers and a null random source make init use the defaults, so no client
			// certificate is offered.
			context.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			return context.getSocketFactory();
		} catch (GeneralSecurityException e) {
			// Made unchecked because createClientConnectionManager cannot throw a checked
			// exception; it surfaces on the first request.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Plain sockets when ssl is null, otherwise sockets layered with TLS after connecting.
	 */
	private static class SocketFactory implements SchemeLayeredSocketFactory {
		private final SSLSocketFactory ssl;
		private final boolean verifyHost;

		SocketFactory(SSLSocketFactory ssl, boolean verifyHost) {
			this.ssl = ssl;
			this.verifyHost = verifyHost;
		}

		public Socket createSocket(HttpParams params) {
			// Left unconnected; connectSocket binds it and connects it with the request's
			// timeouts.
			return new Socket();
		}

		public Socket connectSocket(Socket sock, InetSocketAddress remote, InetSocketAddress local, HttpParams params) throws IOException {
			if (sock == null) {
				sock = new Socket();
			}
			if (local != null) {
				sock.bind(local);
			}
			// The read timeout is set before connecting, so it also bounds the reads of the TLS
			// handshake; 0 means no limit.
			sock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
			// A connection timeout of 0 waits without limit.
			sock.connect(remote, HttpConnectionParams.getConnectionTimeout(params));
			if (ssl == null) {
				return sock;
			}
			// The host name is passed for SNI and the host check; getHostName may do a reverse
			// lookup when the address has no name.
			return createLayeredSocket(sock, remote.getHostName(), remote.getPort(), params);
		}

		public Socket createLayeredSocket(Socket sock, String host, int port, HttpParams params) throws IOException {
			// With autoClose true, closing the TLS socket also closes sock.
			SSLSocket sslSocket = (SSLSocket) ssl.createSocket(sock, host, port, true);
			if (verifyHost) {
				SSLParameters sslParams = sslSocket.getSSLParameters();
				// HTTPS endpoint identification makes the handshake fail when the certificate does
				// not match the host.
				sslParams.setEndpointIdentificationAlgorithm("HTTPS");
				sslSocket.setSSLParameters(sslParams);
			}
			// The handshake runs here, so a certificate failure throws during connect rather than
			// on the first write.
			sslSocket.startHandshake();
			return sslSocket;
		}

		public boolean isSecure(Socket sock) {
			return ssl != null;
		}
	}
}
