/*
 * Holds a key-manager factory and a trust-manager factory, then builds an SSLContext from them for
 * a named protocol. The trust manager must be set before initContext is called, while the key
 * manager is optional. getContext returns null until initContext succeeds, and setting a factory
 * afterwards doesn't change a context that was already built.
 */
package cfca.sadk.timestamp.client.socket;

import cfca.sadk.timestamp.exception.TSAException;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.util.Args;

/**
 * <p>title: CFCA TSC TscSSLContext</p>
 * <p>description: TscSSLContextManager 使用的SSL上下文<br/>
 */
final class TscSSLContext {
    /**
     * Assigned only at the end of initContext, so a failed call leaves any earlier context in
     * place.
     */
    private SSLContext context;
    private KeyManagerFactory keyManager;
    private TrustManagerFactory trustManager;

    public TscSSLContext() {
    }

    final void setKeyManager(KeyManagerFactory keyManager) {
        this.keyManager = keyManager;
    }

    final void setTrustManager(TrustManagerFactory trustManager) {
        this.trustManager = trustManager;
    }

    /**
     * @param protocol SSL协议
     * @throws TSAException trustManager为空、协议不支持或初始化失败
     */
    final void initContext(String protocol)
            throws TSAException {

        // A null protocol fails here with IllegalArgumentException rather than TSAException.
        Args.notNull(protocol, "protocol");

        if (this.trustManager == null) {
            throw new TSAException("trustManager required not be null!!!");
        }

        SSLContext context = null;
        try {
            context = SSLContext.getInstance(protocol);
        } catch (NoSuchAlgorithmException e) {
            throw new TSAException("SSLProtocol algorithm not supported: " + protocol, e);
        }

        try {
            KeyManager[] keyManagers = null;
            TrustManager[] trustManagers = null;
            // Without a key manager, keyManagers stays null, which SSLContext.init accepts, so no
            // keys are supplied from this object.
            if (this.keyManager != null) {
                keyManagers = keyManager.getKeyManagers();
            }
            trustManagers = trustManager.getTrustManagers();
            // Passing null for SecureRandom leaves the choice of randomness source to the
            // provider.
            context.init(keyManagers, trustManagers, null);
        } catch (KeyManagementException e) {
            throw new TSAException("KeyManagement invalid", e);
        }

        this.context = context;
    }

    final SSLContext getContext() {
        return this.context;
    }
}
