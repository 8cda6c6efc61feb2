/*
 * Holds a key manager factory and a trust manager factory given through setters, and builds a
 * javax.net.ssl.SSLContext from them in initContext. initContext must run after the setters.
 * getContext returns null until initContext succeeds.
 */
package cfca.sadk.timestamp.client;

import cfca.sadk.timestamp.exception.TSAErrorCode;
import cfca.sadk.timestamp.exception.TSAException;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Timestamp定制包的SSLContext.java
 *
 */
@SuppressWarnings("unused")
final class SSLContext {

	private javax.net.ssl.SSLContext context;

	private KeyManagerFactory keyManager;

	private TrustManagerFactory trustManager;

	public SSLContext() {
	}

	final void setKeyManager(KeyManagerFactory keyManager) {
		this.keyManager = keyManager;
	}

	final void setTrustManager(TrustManagerFactory trustManager) {
		this.trustManager = trustManager;
	}

	@SuppressWarnings("unused")
	final void initContext(String protocol) throws TSAException {
		// Checked before the context is created, so a missing trust factory fails with
		// httpsMissingTrustManager and leaves any earlier context in place.
		if (trustManager == null) {
			throw new TSAException(TSAErrorCode.httpsMissingTrustManager, "trustManager required not be null!!!");
		}

		javax.net.ssl.SSLContext context = null;
		try {
			context = javax.net.ssl.SSLContext.getInstance(protocol);
		} catch (NoSuchAlgorithmException e) {
			throw new TSAException(TSAErrorCode.httpsSSLContentInstanceFailure,
					"SSLProtocol algorithm not supported: " + protocol, e);
		}
		/* KeyManager能为空 */
		try {
			KeyManager[] keyManagers = null;
			TrustManager[] trustManagers = null;
			if (keyManager != null) {
				keyManagers = keyManager.getKeyManagers();
			}
			trustManagers = trustManager.getTrustManagers();
			// A null key manager array means no client certificate can be offered. The null
			// SecureRandom lets the provider pick its default source.
			context.init(keyManagers, trustManagers, null);
		} catch (KeyManagementException e) {
			throw new TSAException(TSAErrorCode.httpsSSLContentInitFailure, "KeyManagement invalid", e);
		}
		// Assigned only after init succeeds, so a failed call never leaves a half-initialised
		// context visible through getContext.
		this.context = context;
	}

	final javax.net.ssl.SSLContext getContext() {
		return context;
	}
}
