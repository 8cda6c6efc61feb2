/*
 * Prepares the SSL context for the timestamp client from file-based stores named in
 * TscLayeredConf. A trust store and an optional key store are loaded as BKS when GM SSL is
 * configured and as JKS otherwise, turned into trust and key manager factories, and handed to a
 * TscSSLContext. buildTscSSLContextManager fixes the order: trust managers first, then key
 * managers when a key store path is set, then context initialization with the configured protocol.
 * While loading the key store, the single client certificate with a private key is extracted and
 * checked for expiry. The check is repeated every time the context is fetched.
 */
package cfca.sadk.timestamp.client.socket;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.timestamp.client.conf.TscLayeredConf;
import cfca.sadk.timestamp.client.logging.TscLogging;
import cfca.sadk.timestamp.client.utils.TscStrings;
import cfca.sadk.timestamp.exception.TSAException;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.util.Args;

/**
 *
 * <p>title: CFCA TSC TscSSLContextManager</p>
 * <p>description: 根据通信层配置加载信任库/密钥库并初始化SSL上下文<br/>
 *
 */
public final class TscSSLContextManager {

    /**
     * Collects the key and trust manager factories; initSSLContext then calls its initContext with
     * the protocol name.
     */
    private final TscSSLContext context;
    /**
     * 密钥库类型: 国密SSL为BKS,否则为JKS
     */
    private final String keystoreType;

    /**
     * Besides the keystore type, it selects the manager algorithm names from the configuration and
     * whether readSSLClientCert accepts more than one private-key entry.
     */
    private final boolean isGMSSL;
    /**
     * 客户端SSL公钥证书
     */
    private X509Cert sslClientCert = null;

    /**
     * @param isGMSSL 是否包含国密SSL
     */
    public TscSSLContextManager(boolean isGMSSL) {
        context = new TscSSLContext();
        // The store type is fixed here for both the trust store and the key store.
        keystoreType = isGMSSL ? "BKS" : "JKS";
        this.isGMSSL = isGMSSL;
    }

    /**
     * 初始化SSL KeyManagers
     *
     * @throws TSAException 加载SSL密钥库文件异常
     */
    private final void initSSLKeyManager(final TscLayeredConf tscLayeredConf) throws TSAException {
        // Loads the key store, records its client certificate and installs a KeyManagerFactory;
        // every failure is wrapped in a TSAException naming the file path.
        TscLogging.SYSTEM_LOGGER.info("TscSSLContextManager@initSSLKeyManager starting {}", tscLayeredConf);
        Args.notNull(tscLayeredConf, "TscSSLContextManager@initSSLKeyManager tscLayeredConf");
        final String jksKeyFilePath = Args.notNull(tscLayeredConf.getJksKeyStoreFilePath(),
                "TscSSLContextManager@initSSLKeyManager jksKeyStoreFilePath");
        final String jksKeyStoreFilePassword = Args.notNull(tscLayeredConf.getJksKeyStoreFilePassword(),
                "TscSSLContextManager@initSSLKeyManager jksKeyStoreFilePassword");
        // The key manager algorithm name depends on isGMSSL, so GM and standard SSL can use
        // different factories.
        final String managerAlgorithmType = tscLayeredConf.getKeyManagerAlgorithmType(this.isGMSSL);
        TscLogging.SYSTEM_LOGGER.info("TscSSLContextManager@initSSLKeyManager AlgorithmType={}, keystoreType={}",
                managerAlgorithmType, this.keystoreType);
        FileInputStream fis = null;
        try {
            // The same password unlocks the store, reads each private key in readSSLClientCert and
            // initializes the key manager factory.
            char[] password = jksKeyStoreFilePassword.toCharArray();
            fis = new FileInputStream(jksKeyFilePath);
            final KeyStore keyStore = KeyStore.getInstance(this.keystoreType);
            keyStore.load(fis, password);
            // The client certificate is read and expiry-checked before the factory is initialized,
            // so a store with no private-key entry or an expired certificate stops setup.
            this.sslClientCert = this.readSSLClientCert(keyStore, password);
            final KeyManagerFactory factory = KeyManagerFactory.getInstance(managerAlgorithmType);
            factory.init(keyStore, password);
            this.context.setKeyManager(factory);
            TscLogging.SYSTEM_LOGGER.info("TscSSLContextManager@initSSLKeyManager successulluy");
            // Overwrites the password characters once the store and factory have been initialized.
            for (int i = 0; i < password.length; i++) {
                password[i] = '\0';
            }
            password = null;
        } catch (UnrecoverableKeyException e) {
            throw new TSAException("jksFilePassword invalid for jksKeyFilePath: " + jksKeyFilePath, e);
        } catch (FileNotFoundException e) {
            throw new TSAException("jksKeyFilePath not found: " + jksKeyFilePath, e);
        } catch (NoSuchAlgorithmException e) {
            throw new TSAException("NoSuchAlgorithm jksKeyFilePath: " + jksKeyFilePath, e);
        } catch (KeyStoreException e) {
            throw new TSAException("KeyStoreFailed jksKeyFilePath: " + jksKeyFilePath, e);
        } catch (CertificateException e) {
            throw new TSAException("CertificateFailed jksKeyFilePath: " + jksKeyFilePath, e);
        } catch (IOException e) {
            throw new TSAException("IOFailed jksKeyFilePath: " + jksKeyFilePath, e);
        } catch (Exception e) {
            throw new TSAException("ExceptionFailed jksKeyFilePath: " + jksKeyFilePath, e);
        } finally {
            if (null != fis) {
                try {
                    // A failed close is only logged, so it never replaces an exception already on
                    // its way out.
                    fis.close();
                } catch (IOException e) {
                    TscLogging.ERROR_LOGGER.warn("TscSSLContextManager@initSSLKeyManager not closed successfully! {}", jksKeyFilePath, e);
                }
            }
        }
    }

    /**
     * Loads the trust store and installs a TrustManagerFactory built from it; unlike the key
     * store, no certificate is extracted and no password is needed for the factory.
     */
    final void initSSLTrustManager(final TscLayeredConf layeredConf) throws TSAException {
        TscLogging.SYSTEM_LOGGER.info("TscSSLContextManager@initSSLTrustManager starting {}", layeredConf);
        Args.notNull(layeredConf, "TscSSLContextManager@initSSLKeyManager layeredConf");
        final String jksTrustFilePath = Args.notNull(layeredConf.getJksTrustFilePath(),
                "TscSSLContextManager@initSSLKeyManager JksTrustFilePath");
        final String jksTrustFilePassword = Args.notNull(layeredConf.getJksTrustFilePassword(),
                "TscSSLContextManager@initSSLKeyManager JksTrustFilePassword");
        final String managerAlgorithmType = layeredConf.getTrustManagerAlgorithmType(this.isGMSSL);
        TscLogging.SYSTEM_LOGGER.info("TscSSLContextManager@initSSLTrustManager AlgorithmType={}, keystoreType={}",
                managerAlgorithmType, this.keystoreType);
        FileInputStream fis = null;
        try {
            final KeyStore keyStore = KeyStore.getInstance(this.keystoreType);
            fis = new FileInputStream(jksTrustFilePath);
            keyStore.load(fis, jksTrustFilePassword.toCharArray());
            final TrustManagerFactory factory = TrustManagerFactory.getInstance(managerAlgorithmType);
            // The certificates in this store become the trust anchors used to validate the server
            // chain.
            factory.init(keyStore);
            this.context.setTrustManager(factory);
            TscLogging.SYSTEM_LOGGER.info("TscSSLContextManager@initSSLTrustManager successulluy");
        } catch (FileNotFoundException e) {
            throw new TSAException("jksTrustFilePath not found: " + jksTrustFilePath, e);
        } catch (NoSuchAlgorithmException e) {
            throw new TSAException("NoSuchAlgorithm jksTrustFilePath: " + jksTrustFilePath, e);
        } catch (KeyStoreException e) {
            throw new TSAException("KeyStoreFailed jksTrustFilePath: " + jksTrustFilePath, e);
        } catch (CertificateException e) {
            throw new TSAException("CertificateFailed jksTrustFilePath: " + jksTrustFilePath, e);
        } catch (IOException e) {
            throw new TSAException("IOFailed jksTrustFilePath: " + jksTrustFilePath, e);
        } catch (Exception e) {
            throw new TSAException("ExceptionFailed jksTrustFilePath: " + jksTrustFilePath, e);
        } finally {
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException e) {
                    TscLogging.ERROR_LOGGER.warn("TscSSLContextManager@initSSLTrustManager not closed successfully! {}", jksTrustFilePath, e);
                }
            }
        }
    }

    /**
     * Must run after the trust and key managers are set, since the context is built from whatever
     * factories the holder has at that point.
     */
    final void initSSLContext(String protocol) throws TSAException {
        this.context.initContext(protocol);
    }

    /**
     * 根据通信层配置创建SSL上下文管理器
     *
     * @param layeredConf TscLayeredConf 通信层配置
     * @return TscSSLContextManager
     * @throws TSAException 初始化失败
     */
    public final static TscSSLContextManager buildTscSSLContextManager(final TscLayeredConf layeredConf) throws TSAException {
        Args.notNull(layeredConf, "TscSSLContextManager@buildTscSSLContextManager layeredConf");
        boolean isGMSSL = layeredConf.isGMSSL();
        TscSSLContextManager sslManager = new TscSSLContextManager(isGMSSL);
        //只有配置了jksTrustFilePath才初始化SSL上下文
        if (!TscStrings.isEmpty(layeredConf.getJksTrustFilePath())) {
            TscLogging.SYSTEM_LOGGER.info("TscSSLContextManager@buildTscSSLContextManager running");
            sslManager.initSSLTrustManager(layeredConf);
            // The key store is optional and is only loaded alongside a trust store, enabling
            // client-certificate authentication.
            if (!TscStrings.isEmpty(layeredConf.getJksKeyStoreFilePath())) {
                sslManager.initSSLKeyManager(layeredConf);
            }
            sslManager.initSSLContext(layeredConf.getSslProtocol());
            TscLogging.SYSTEM_LOGGER.info("TscSSLContextManager@buildTscSSLContextManager successulluy");
        }

        return sslManager;
    }

    /**
     * 获取有效期内的客户端SSL证书对应的SSL上下文
     *
     * @return SSLContext 获取成功返回SSL上下文,否则抛出异常
     * @throws TSAException 客户端证书已过期
     */
    public final SSLContext sslContextWithNotExpiredCert() throws TSAException {
        //	在每次请求的时候对证书进行有效期校验
        verifyCertExpiredDate(this.sslClientCert);
        // When no key store was loaded the client certificate is null, the expiry check is
        // skipped, and the context is returned as is.
        return this.context.getContext();
    }

    /**
     * 从密钥库中读取带私钥的客户端证书;非国密SSL时只允许存在一个
     *
     * @param keystore
     * @param password
     * @return X509Cert, keystore为null时,返回结果为null
     * @throws TSAException
     */
    private final X509Cert readSSLClientCert(final KeyStore keystore, final char[] password)
            throws TSAException {
        X509Cert sslClientCert = null;
        if (keystore != null) {
            try {
                final Enumeration<String> aliases = keystore.aliases();
                String alias = null;
                Key key = null;
                Certificate cert = null;
                boolean found = false;
                // Every alias is checked for a private key. Example with aliases a (key), b
                // (certificate only), c (key): under GM SSL the certificate of c is kept, since
                // the last match wins. Otherwise reaching c throws, because a second key entry was
                // already found.
                while (aliases.hasMoreElements()) {
                    alias = aliases.nextElement();
                    // getKey returns null for certificate-only entries, so trusted certificates in
                    // the same store are skipped.
                    key = keystore.getKey(alias, password);
                    if (key != null) {
                        if (!this.isGMSSL && found) {
                            throw new TSAException("more than one cert for rsa-dual-ssl");
                        }
                        cert = keystore.getCertificate(alias);
                        found = true;
                    }
                }
                // A store with no private-key entry leaves cert null and fails here.
                if (cert == null) {
                    throw new TSAException("less than one cert for dual-ssl");
                }

                // The certificate is re-encoded into the SADK X509Cert type and must be within its
                // end date to be stored.
                sslClientCert = verifyCertExpiredDate(new X509Cert(cert.getEncoded()));
            } catch (UnrecoverableKeyException e) {
                throw new TSAException("readSSLClientCert failed", e);
            } catch (CertificateEncodingException e) {
                throw new TSAException("readSSLClientCert failed", e);
            } catch (KeyStoreException e) {
                throw new TSAException("readSSLClientCert failed", e);
            } catch (NoSuchAlgorithmException e) {
                throw new TSAException("readSSLClientCert failed", e);
            } catch (PKIException e) {
                throw new TSAException("readSSLClientCert failed", e);
            }
        }
        return sslClientCert;
    }

    /**
     * 判断证书是否在有效期内
     *
     * @return 传入的证书
     * @throws TSAException 证书已过期
     */
    private final X509Cert verifyCertExpiredDate(final X509Cert cert) throws TSAException {
        // A null certificate passes through without a check.
        if (cert != null) {
            final Date nowDate = new Date();
            // Only the end of validity is compared; a certificate whose notBefore lies in the
            // future passes this check.
            if (nowDate.after(cert.getNotAfter())) {
                // The dates are formatted only to build the error message, which names serial
                // number, validity window and subject.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
                String notBefore = dateFormat.format(cert.getNotBefore());
                String notAfter = dateFormat.format(cert.getNotAfter());
                throw new TSAException(String.format("cert-%s has expired,<%s, %s>: %s",
                        cert.getStringSerialNumber(), notBefore, notAfter, cert.getSubject()));
            }
        }
        return cert;
    }

}
