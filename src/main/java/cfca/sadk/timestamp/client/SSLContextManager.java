/*
 * Builds SSL material for a timestamp server from a TimestampConfig. buildTLSContextManager
 * validates the URL. For https it picks keystore and manager algorithm types according to whether
 * the configured protocol is GMTLSv1.1, loads the trust store, optionally loads a client key
 * store, and then initialises the wrapped SSLContext. For http it returns a manager whose context
 * is never initialised. The GMTLSv1.1 path also registers two security providers, guarded by a
 * static flag shared across instances.
 */
package cfca.sadk.timestamp.client;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.org.bouncycastle.jce.provider.BouncyCastleProvider;
import cfca.sadk.timestamp.client.api.TimestampConfig;
import cfca.sadk.timestamp.exception.TSAErrorCode;
import cfca.sadk.timestamp.exception.TSAException;
import cfca.sadk.tls.sun.security.ssl.JSSEProvider;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSLContext管理类. 定制
 *
 */
@SuppressWarnings("unused")
class SSLContextManager {

	/**
	 * slf4j日志记录器
	 */
	static final Logger logger = LoggerFactory.getLogger(SSLContextManager.class);

	/* 国密SSL协议 */
	public static final String GMSSL = "GMTLSv1.1";

	/**
	 * Filled by the init methods in the order trust, key, then context. Its getContext stays null
	 * for managers built for http.
	 */
	final SSLContext context = new SSLContext();

	private final String keystoreType;
	private final String algorithmType;

	/**
	 * Set once the first GMTLSv1.1 manager has added the providers, so later GMTLSv1.1 managers
	 * skip Security.addProvider.
	 */
	private static boolean isAddProvider = false;

	SSLContextManager(boolean isGMSSL) {
		// Both init methods use the pair chosen here: BKS stores with GMTX509 factories for
		// GMTLSv1.1, and JKS with SunX509 otherwise.
		if (isGMSSL) {
			keystoreType = "BKS";
			algorithmType = "GMTX509";
			if (!isAddProvider) {
				// Security.addProvider appends to the end of the provider list and leaves the list
				// unchanged if a provider with the same name is already installed.
				Security.addProvider(new BouncyCastleProvider());
				Security.addProvider(new JSSEProvider());
				isAddProvider = true;
			}
		} else {
			keystoreType = "JKS";
			algorithmType = "SunX509";
		}
	}

	/**
	 * A null path or password fails at once. An empty password string is passed on to the key
	 * store.
	 */
	final void initSSLKeyManager(String jksKeyFilePath, String jksKeyStoreFilePassword) throws TSAException {
		logger.debug("TLSContextManager@initSSLKeyManager running {}", jksKeyFilePath);

		if (jksKeyFilePath == null) {
			throw new TSAException(TSAErrorCode.httpsSSLKeyManagerFilePathMissing, "jksKeyFilePath must not be null!");
		}
		if (jksKeyStoreFilePassword == null) {
			throw new TSAException(TSAErrorCode.httpsSSLKeyManagerFilePasswordMissing,
					"jksFilePassword must not be null!");
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(jksKeyFilePath);
			KeyStore keyStore = KeyStore.getInstance(keystoreType);
			// The same password opens the store and also recovers its private keys. A key stored
			// under a different password therefore fails with UnrecoverableKeyException, which is
			// mapped to httpsSSLKeyManagerFilePasswordInvalid.
			keyStore.load(fis, jksKeyStoreFilePassword.toCharArray());
			KeyManagerFactory factory = KeyManagerFactory.getInstance(algorithmType);
			factory.init(keyStore, jksKeyStoreFilePassword.toCharArray());
			context.setKeyManager(factory);
			logger.debug("TLSContextManager@initSSLKeyManager successulluy");
		} catch (UnrecoverableKeyException e) {
			throw new TSAException(TSAErrorCode.httpsSSLKeyManagerFilePasswordInvalid,
					"jksFilePassword invalid", e);
		} catch (FileNotFoundException e) {
			throw new TSAException(TSAErrorCode.httpsSSLKeyManagerFilePathNotFound,
					"jksKeyFilePath not found: " + jksKeyFilePath, e);
		} catch (NoSuchAlgorithmException e) {
			throw new TSAException(TSAErrorCode.httpsSSLKeyManagerAlgorithmInvalid, jksKeyFilePath + ": " + e.getMessage(),
					e);
		} catch (KeyStoreException e) {
			throw new TSAException(TSAErrorCode.httpsSSLKeyManagerKeyStoreInvalid, jksKeyFilePath + ": " + e.getMessage(),
					e);
		} catch (CertificateException e) {
			throw new TSAException(TSAErrorCode.httpsSSLKeyManagerCertificateInvalid,
					jksKeyFilePath + ": " + e.getMessage(), e);
		} catch (IOException e) {
			throw new TSAException(TSAErrorCode.httpsSSLKeyManagerIOError, jksKeyFilePath + ": " + e.getMessage(), e);
		} catch (Exception e) {
			throw new TSAException(TSAErrorCode.httpsSSLKeyManagerUnknownError, jksKeyFilePath + ": " + e.getMessage(),
					e);
		} finally {
			// A failure to close is only logged, so it never replaces the result or the exception
			// already in flight.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					logger.warn(jksKeyFilePath + " is not closed successfully!");
				}
			}
			logger.debug("TLSContextManager@initSSLKeyManager finished");
		}
	}

	final void initSSLTrustManager(String jksTrustFilePath, String jksTruestFilePassword) throws TSAException {
		logger.debug("TLSContextManager@initSSLTrustManager running {}", jksTrustFilePath);

		if (jksTrustFilePath == null) {
			throw new TSAException(TSAErrorCode.httpsSSLKeyManagerFilePathMissing, "jksTrustFilePath must not be null!");
		}
		if (jksTruestFilePassword == null) {
			throw new TSAException(TSAErrorCode.httpsSSLKeyManagerFilePasswordMissing,
					"jksTruestFilePassword must not be null!");
		}
		FileInputStream fis = null;
		try {
			// Here the password is used only when loading the store. TrustManagerFactory.init
			// takes the loaded store without any password.
			KeyStore keyStore = KeyStore.getInstance(keystoreType);
			fis = new FileInputStream(jksTrustFilePath);
			keyStore.load(fis, jksTruestFilePassword.toCharArray());
			TrustManagerFactory factory = TrustManagerFactory.getInstance(algorithmType);
			factory.init(keyStore);
			context.setTrustManager(factory);
			logger.debug("TLSContextManager@initSSLKeyManager successfully");
		} catch (FileNotFoundException e) {
			throw new TSAException(TSAErrorCode.httpsSSLTrustManagerFilePathNotFound,
					"jksTrustFilePath not found: " + jksTrustFilePath, e);
		} catch (NoSuchAlgorithmException e) {
			throw new TSAException(TSAErrorCode.httpsSSLTrustManagerAlgorithmInvalid,
					jksTrustFilePath + ": " + e.getMessage(), e);
		} catch (KeyStoreException e) {
			throw new TSAException(TSAErrorCode.httpsSSLTrustManagerKeyStoreInvalid,
					jksTrustFilePath + ": " + e.getMessage(), e);
		} catch (CertificateException e) {
			throw new TSAException(TSAErrorCode.httpsSSLTrustManagerCertificateInvalid,
					jksTrustFilePath + ": " + e.getMessage(), e);
		} catch (IOException e) {
			throw new TSAException(TSAErrorCode.httpsSSLTrustManagerIOError, jksTrustFilePath + ": " + e.getMessage(), e);
		} catch (Exception e) {
			throw new TSAException(TSAErrorCode.httpsSSLTrustManagerUnknownError,
					jksTrustFilePath + ": " + e.getMessage(), e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					logger.warn(jksTrustFilePath + " is not closed successfully!");
				}
			}
			logger.debug("TLSContextManager@initSSLTrustManager finished");
		}
	}

	final void initSSLContext(String protocol) throws TSAException {
		// Must follow initSSLTrustManager; otherwise initContext fails with
		// httpsMissingTrustManager.
		context.initContext(protocol);
	}

	static final SSLContextManager buildTLSContextManager(TimestampConfig config) throws TSAException {

		/*
		 * 初始化校验TLSContextManager
		 */
		if (config == null) {
			throw new TSAException(TSAErrorCode.httpsSSLContextManagerBuildFailureMissingConfig,
					"missing TimestampConfig");
		}
		// isEmpty also rejects a URL made only of whitespace.
		if (isEmpty(config.getHttpURL())) {
			throw new TSAException(TSAErrorCode.httpsSSLContextManagerBuildFailureMissingHttpURL, "missing httpURL");
		}

		/* 校验serverUrl的合法性与支持协议 */
		URL serverUrl = null;
		try {
			serverUrl = new URL(config.getHttpURL());
		} catch (MalformedURLException e) {
			throw new TSAException(TSAErrorCode.httpsSSLContextManagerBuildFailureInvalidHttpURL,
					"invalid httpURL other than start with http or https: " + config.getHttpURL(), e);
		}
		String protocol = serverUrl.getProtocol();
		// Turns a scheme that parses but is not http-based, such as ftp, into
		// httpsSSLContextManagerBuildFailureNotSupportProtocol.
		if (!protocol.startsWith("http")) {
			throw new TSAException(TSAErrorCode.httpsSSLContextManagerBuildFailureNotSupportProtocol,
					"do not support other than http or https: " + serverUrl);
		}

		SSLContextManager sslManager = null;
		/*
		 * 初始化TLSContextManager
		 */
		if (protocol.startsWith("https")) {
			// Example: "gmtlsv1.1" matches ignoring case and selects BKS with GMTX509, while
			// "TLSv1.2" selects JKS with SunX509. The same sslProtocol value later names the
			// context protocol.
			boolean isGMSSL = SSLContextManager.GMSSL.equalsIgnoreCase(config.getSslProtocol());
			sslManager = new SSLContextManager(isGMSSL);

			// A trust store is mandatory for https and is loaded before the key store. The key
			// store is optional and read only when its path is non-blank.
			if (isEmpty(config.getJksTrustFilePath())) {
				throw new TSAException(TSAErrorCode.httpsSSLContextManagerBuildFailureRequiredTrustFile,
						"required JksTrustFilePath: " + config.getJksTrustFilePath());
			}
			sslManager.initSSLTrustManager(config.getJksTrustFilePath(), config.getJksTruestFilePassword());

			if (!isEmpty(config.getJksKeyStoreFilePath())) {
				sslManager.initSSLKeyManager(config.getJksKeyStoreFilePath(), config.getJksKeyStoreFilePassword());
			}
			// Runs last, after both managers are set. For http the else branch skips all loading.
			sslManager.initSSLContext(config.getSslProtocol());
		} else {
			sslManager = new SSLContextManager(false);
		}
		return sslManager;
	}

	/**
	 * True for null, "" and whitespace-only values such as "  ". A value like " a " counts as
	 * non-empty. HTTPRequester uses this check for its credentials.
	 */
	static final boolean isEmpty(String value) {
		return value == null || value.isEmpty() || value.trim().length() == 0;
	}
}
