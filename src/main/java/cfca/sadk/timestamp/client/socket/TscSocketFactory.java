/*
 * An SSLSocketFactory that wraps a delegate factory. If the delegate's class name starts with a
 * fixed prefix, the factory takes the delegate's default cipher suites, moves
 * TscDefine.TLS_SM2PKEA_SM2DSA to the front, and reports that same list as both default and
 * supported. Otherwise it keeps copies of the delegate's own two lists. The two-argument
 * createSocket overloads open the socket in separate steps; the other overloads forward straight
 * to the delegate.
 */
package cfca.sadk.timestamp.client.socket;

import cfca.sadk.timestamp.client.conf.TscDefine;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLSocketFactory;

import org.apache.http.util.Args;

public final class TscSocketFactory extends SSLSocketFactory {

	private final String[] defaultCipherSuites;
	private final String[] supportedCipherSuites;
	private final SSLSocketFactory sslSocketDelegate;

	public TscSocketFactory(final SSLSocketFactory sslSocketDelegate) {
		super();
		// A null delegate is rejected here with IllegalArgumentException, so every later call can
		// use it.
		this.sslSocketDelegate = Args.notNull(sslSocketDelegate, "sslSocketDelegate");
		
		final String classFullName = sslSocketDelegate.getClass().getName();

		if (classFullName.startsWith("cfca")) {
			String[] cipherSuites = sslSocketDelegate.getDefaultCipherSuites();
			
			ArrayList<String> suitesList = new ArrayList<String>(Arrays.asList(cipherSuites));
			
			// remove followed by add(0, …) puts the suite first exactly once; for example [A, S,
			// B] becomes [A, B] and then [S, A, B], and a list without S becomes [S, A, B].
			suitesList.remove(TscDefine.TLS_SM2PKEA_SM2DSA);

			suitesList.add(0, TscDefine.TLS_SM2PKEA_SM2DSA);

			cipherSuites = suitesList.toArray(new String[suitesList.size()]);

			this.defaultCipherSuites = cipherSuites.clone();
			// Under this prefix the supported list is built from the default list, so the
			// delegate's getSupportedCipherSuites() is never consulted.
			this.supportedCipherSuites = cipherSuites.clone();
		} else {
			this.defaultCipherSuites = sslSocketDelegate.getDefaultCipherSuites().clone();
			this.supportedCipherSuites = sslSocketDelegate.getSupportedCipherSuites().clone();
		}
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return this.defaultCipherSuites;
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return this.supportedCipherSuites;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		// The delegate makes an unconnected socket, which is then bound to port 0 so the system
		// picks the local address and port, and is then connected.
		Socket socket = sslSocketDelegate.createSocket();
		socket.bind(new InetSocketAddress(0));
		socket.connect(new InetSocketAddress(host, port));
		return socket;
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		Socket socket = sslSocketDelegate.createSocket();
		socket.bind(new InetSocketAddress(0));
		socket.connect(new InetSocketAddress(host, port));
		return socket;
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// The layered overload wraps an already connected socket and is forwarded unchanged, as
		// are the two overloads that take a local address.
		return sslSocketDelegate.createSocket(s, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return sslSocketDelegate.createSocket(host, port, localAddress, localPort);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return sslSocketDelegate.createSocket(address, port, localAddress, localPort);
	}

}
