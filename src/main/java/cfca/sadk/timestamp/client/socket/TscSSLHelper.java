/*
 * Static helpers for the TLS client layer. Two debug-only methods write an SSLSession's protocol,
 * cipher suite and certificate details to the debug logger. newLayeredConnectionSocketFactory
 * builds a TscLayeredConnectionSocketFactory from an optional SSLContext and a TscLayeredConf. The
 * configuration decides the protocol and cipher-suite lists and picks between a
 * certificate-checking hostname verifier and the shared IGNORE_HOSTNAME_VERIFIER.
 */
package cfca.sadk.timestamp.client.socket;

import cfca.sadk.timestamp.client.conf.TscLayeredConf;
import cfca.sadk.timestamp.client.logging.TscLogging;
import cfca.sadk.timestamp.client.utils.TscStrings;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.security.auth.x500.X500Principal;

import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.util.PublicSuffixMatcherLoader;
import org.apache.http.util.Args;

public final class TscSSLHelper {

	/**
	 * One stateless instance is shared by every factory built while hostname checking is off.
	 */
	private static final IgnoreHostnameVerifier IGNORE_HOSTNAME_VERIFIER = new IgnoreHostnameVerifier();

	private TscSSLHelper() {
	}

	/**
	 * Logging local certificates
	 * */
	public static final void loggingLocalCertificates(SSLSession session) {
		// When debug is off, or the session is null, the method returns without touching the
		// session at all.
		if (TscLogging.DEBUG_LOGGER.isDebugEnabled() && session != null) {
			// This step is touching socket I/O, may throws some exception, have
			// to catch here
			StringBuilder builder = new StringBuilder(1024 * 4);
			// The header is written before the try, so the protocol and cipher suite still reach
			// the log if reading the certificates fails.
			builder.append("\r\n").append("Secure session established");
			builder.append("\r\n").append(" negotiated protocol: ").append(session.getProtocol());
			builder.append("\r\n").append(" negotiated cipher suite: ").append(session.getCipherSuite());

			try {
				// SSLSession returns null here when no local certificate was sent, for example a
				// client without a key, and that leads to the "is null" branch.
				Certificate[] certs = session.getLocalCertificates();
				if (certs != null && certs.length > 0) {
					for (int i = 0; i < certs.length; i++) {
						builder.append("\r\n").append(" local certs: ").append(TscStrings.toBase64String(certs[i].getEncoded()));
					}

					// Only the first certificate, the end-entity one in the chain, is broken down
					// into principal and alternative names; the others appear only as Base64.
					X509Certificate x509 = (X509Certificate) certs[0];

					X500Principal local = x509.getSubjectX500Principal();
					builder.append("\r\n").append("  local principal: ").append(local);

					Collection<List<?>> alternativeNames = x509.getSubjectAlternativeNames();
					if (alternativeNames != null) {
						List<String> altNames = new ArrayList<String>();

						for (List<?> altName : alternativeNames) {
							if (!altName.isEmpty()) {
								// Each entry is a list of [Integer type, value], so index 1 holds
								// the name; an entry whose value is not a String makes this cast
								// throw, and control goes to the catch block.
								altNames.add((String) altName.get(1));
							}
						}

						builder.append("\r\n").append("  local alternative names: ").append(altNames);
					}

				} else {
					builder.append("\r\n").append(" local certs is null");
				}

				// Exactly one debug record is written per call, either here or in the catch block
				// with the exception attached.
				TscLogging.DEBUG_LOGGER.debug(builder.toString());
			} catch (Exception e) {
				// if reading or parsing the local certificates throws Exception,
				// that means something is wrong
				builder.append("\r\n").append(" local certs parse failed");
				TscLogging.DEBUG_LOGGER.debug(builder.toString(), e);
			}
		}
	}

	/**
	 * Logging peer certificates
	 * */
	public static final void loggingPeerCertificates(SSLSession session) {
		if (TscLogging.DEBUG_LOGGER.isDebugEnabled() && session != null) {
			// This step is touching socket I/O, may throws some exception, have
			// to catch here
			StringBuilder builder = new StringBuilder(1024 * 4);
			builder.append("\r\n").append("Secure session established");
			builder.append("\r\n").append(" negotiated protocol: ").append(session.getProtocol());
			builder.append("\r\n").append(" negotiated cipher suite: ").append(session.getCipherSuite());

			try {
				// SSLSession throws SSLPeerUnverifiedException here when the peer was not
				// authenticated, so that case is logged through the catch block.
				Certificate[] certs = session.getPeerCertificates();
				if (certs != null && certs.length > 0) {
					for (int i = 0; i < certs.length; i++) {
						builder.append("\r\n").append(" peer certs: ").append(TscStrings.toBase64String(certs[i].getEncoded()));
					}
					X509Certificate x509 = (X509Certificate) certs[0];

					X500Principal peer = x509.getSubjectX500Principal();
					builder.append("\r\n").append("  peer principal: ").append(peer);

					Collection<List<?>> peerAlternativeNames = x509.getSubjectAlternativeNames();
					if (peerAlternativeNames != null) {

						List<String> altNames = new ArrayList<String>();
						for (List<?> altName : peerAlternativeNames) {
							if (!altName.isEmpty()) {
								altNames.add((String) altName.get(1));
							}
						}

						builder.append("\r\n").append("  peer alternative names: ").append(altNames);
					}

					// Unlike the local-certificate method, this also records the issuer of the
					// peer's end-entity certificate and the issuer's alternative names.
					X500Principal issuer = x509.getIssuerX500Principal();
					builder.append("\r\n").append("  issuer principal: ").append(issuer);

					Collection<List<?>> issuerAlternativeNames = x509.getIssuerAlternativeNames();
					if (issuerAlternativeNames != null) {

						List<String> altNames = new ArrayList<String>();
						for (List<?> altName : issuerAlternativeNames) {
							if (!altName.isEmpty()) {
								altNames.add((String) altName.get(1));
							}
						}

						builder.append("\r\n").append("  issuer alternative names: ").append(altNames);
					}
				} else {
					builder.append("\r\n").append(" peer certs is null");
				}

				TscLogging.DEBUG_LOGGER.debug(builder.toString());

			} catch (Exception e) {
				// if call getPeerCertificates throws Exception, that means
				// something is wrong
				builder.append("\r\n").append(" peer certs parse failed");
				TscLogging.DEBUG_LOGGER.debug(builder.toString(), e);
			}
		}
	}

	/**
	 * Default HostnameVerifier instance <br>
	 * It will check server identity by subject-alt-name in server's certificates
	 * */
	public static final HostnameVerifier getDefaultHostnameVerifier() {
		// A new verifier is built on every call, using HttpClient's default public-suffix matcher
		// when comparing the host against certificate names.
		return new DefaultHostnameVerifier(PublicSuffixMatcherLoader.getDefault());
	}

	public static final LayeredConnectionSocketFactory newLayeredConnectionSocketFactory(SSLContext sslContext, TscLayeredConf tscLayeredConf, long loggingWarnThresholdTime) {
		// The configuration is mandatory, but sslContext may be null, in which case a null socket
		// factory is passed on.
		Args.notNull(tscLayeredConf, "tscLayeredConf");

		TscSocketFactory sslSocketFactory = sslContext == null ? null : new TscSocketFactory(sslContext.getSocketFactory());

		final boolean isGMSSL = tscLayeredConf.isGMSSL();

		// When isGMSSL() is true, both lists are passed as null instead of the configured
		// protocols and cipher suites.
		String[] supportedProtocols = isGMSSL ? null : tscLayeredConf.getSupportedProtocols();
		String[] supportedCipherSuites = isGMSSL ? null : tscLayeredConf.getSupportedCipherSuites();

		HostnameVerifier hostnameVerifier = null;

		// For example, isHostnameChecker() false selects IGNORE_HOSTNAME_VERIFIER, so any server
		// name is accepted for the session.
		if (tscLayeredConf.isHostnameChecker()) {
			hostnameVerifier = getDefaultHostnameVerifier();
		} else {
			hostnameVerifier = IGNORE_HOSTNAME_VERIFIER;
		}

		return new TscLayeredConnectionSocketFactory(sslSocketFactory, supportedProtocols, supportedCipherSuites, hostnameVerifier,
				loggingWarnThresholdTime);
	}

	/**
	 * verify returns true for every hostname and session, without reading either.
	 */
	static final class IgnoreHostnameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	}
}
