// Stand-in for CFCA SADK's JSSEProvider. CFCA's provider implements the GMTLSv1.1 protocol (SM2/SM4/SM3 suites);
// no served package does, and a TLS stack would outgrow its callers. This plain provider registers
// SSLContext "GMTLSv1.1" and KeyManagerFactory / TrustManagerFactory "GMTX509" as thin delegates to the
// JDK's own TLS and X509 factories: the library's GM path (BKS stores, GMTX509 managers, GMTLSv1.1 context)
// runs, but what goes over the wire is standard TLS, not GM TLS.
package cfca.sadk.tls.sun.security.ssl;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

public final class JSSEProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public JSSEProvider() {
        super("CFCA_JSSE", 1.0, "stand-in: GMTLSv1.1 and GMTX509 delegating to the JDK's TLS");
        put("SSLContext.GMTLSv1.1", GMTLSContext.class.getName());
        put("KeyManagerFactory.GMTX509", GMTX509KeyManagerFactory.class.getName());
        put("TrustManagerFactory.GMTX509", GMTX509TrustManagerFactory.class.getName());
    }

    public static final class GMTLSContext extends SSLContextSpi {

        private final SSLContext delegate;

        public GMTLSContext() throws NoSuchAlgorithmException {
            // The JDK's "TLS" context offers only the JDK's standard protocol versions and suites.
            // A peer that speaks only GMTLSv1.1 cannot complete a handshake with a context built
            // here.
            this.delegate = SSLContext.getInstance("TLS");
        }

        protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException {
            delegate.init(km, tm, random);
        }

        protected SSLSocketFactory engineGetSocketFactory() {
            return delegate.getSocketFactory();
        }

        protected SSLServerSocketFactory engineGetServerSocketFactory() {
            return delegate.getServerSocketFactory();
        }

        protected SSLEngine engineCreateSSLEngine() {
            return delegate.createSSLEngine();
        }

        protected SSLEngine engineCreateSSLEngine(String host, int port) {
            return delegate.createSSLEngine(host, port);
        }

        protected SSLSessionContext engineGetServerSessionContext() {
            return delegate.getServerSessionContext();
        }

        protected SSLSessionContext engineGetClientSessionContext() {
            return delegate.getClientSessionContext();
        }
    }

    public static final class GMTX509KeyManagerFactory extends KeyManagerFactorySpi {

        private final KeyManagerFactory delegate;

        public GMTX509KeyManagerFactory() throws NoSuchAlgorithmException {
            this.delegate = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        }

        protected void engineInit(KeyStore keyStore, char[] password)
                throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
            delegate.init(keyStore, password);
        }

        protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
            delegate.init(spec);
        }

        protected KeyManager[] engineGetKeyManagers() {
            return delegate.getKeyManagers();
        }
    }

    public static final class GMTX509TrustManagerFactory extends TrustManagerFactorySpi {

        private final TrustManagerFactory delegate;

        public GMTX509TrustManagerFactory() throws NoSuchAlgorithmException {
            this.delegate = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        }

        protected void engineInit(KeyStore keyStore) throws KeyStoreException {
            delegate.init(keyStore);
        }

        protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
            delegate.init(spec);
        }

        protected TrustManager[] engineGetTrustManagers() {
            return delegate.getTrustManagers();
        }
    }
}
