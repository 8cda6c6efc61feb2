/*
 * Builds TLS connections for Apache HttpClient by creating a plain socket, letting the parent
 * class connect it, then wrapping it in an SSLSocket from the configured SSLSocketFactory. On that
 * socket it applies the enabled protocols and cipher suites, runs the handshake and checks the
 * server certificate against the target host name, in that order. Each handshake and hostname
 * check is logged with the request UUID taken from the HttpContext. Its elapsed time is compared
 * with the warning threshold held by the parent class. All configuration is held in final fields
 * set once by the constructors.
 */
package cfca.sadk.timestamp.client.socket;

import cfca.sadk.timestamp.client.conf.TscDefine;
import cfca.sadk.timestamp.client.logging.TscLogging;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.annotation.Contract;
import org.apache.http.annotation.ThreadingBehavior;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Args;

/**
 *
 * <p>title: CFCA TSC TscLayeredConnectionSocketFactory</p>
 * <p>description: LayeredConnectionSocketFactory connectSocket<br/>
 *
 *
 */
@Contract(threading = ThreadingBehavior.SAFE)
public class TscLayeredConnectionSocketFactory extends TscConnectionSocketFactory
        implements LayeredConnectionSocketFactory {

    /**
     * Wraps already connected plain sockets in TLS; the first constructor takes it from the given
     * SSLContext.
     */
    private final SSLSocketFactory socketfactory;
    private final HostnameVerifier hostnameVerifier;
    /**
     * When null, the socket keeps its default enabled protocols minus those starting with "SSL";
     * when set, it replaces them outright.
     */
    private final String[] supportedProtocols;
    /**
     * When null, the socket's default cipher suites are left as they are.
     */
    private final String[] supportedCipherSuites;

    public TscLayeredConnectionSocketFactory(
            final SSLContext sslContext,
            final String[] supportedProtocols,
            final String[] supportedCipherSuites,
            HostnameVerifier hostnameVerifier,
            long loggingWarnThresholdTime) {
        // Args.notNull throws IllegalArgumentException for a null context before getSocketFactory
        // is reached.
        this(Args.notNull(sslContext, "SSL context").getSocketFactory(),
                supportedProtocols, supportedCipherSuites, hostnameVerifier, loggingWarnThresholdTime);
    }

    public TscLayeredConnectionSocketFactory(
            final SSLSocketFactory socketfactory,
            final String[] supportedProtocols,
            final String[] supportedCipherSuites,
            HostnameVerifier hostnameVerifier,
            long loggingWarnThresholdTime) {
        // The threshold in milliseconds goes to the parent class and is read back through
        // getLoggingWarnThresholdTime in handshake and verifyHostname.
        super(loggingWarnThresholdTime);
        this.socketfactory = Args.notNull(socketfactory, "SSL socket factory");
        this.supportedProtocols = supportedProtocols;
        this.supportedCipherSuites = supportedCipherSuites;
        // A null verifier falls back to the default supplied by TscSSLHelper.
        this.hostnameVerifier = hostnameVerifier != null ? hostnameVerifier : TscSSLHelper.getDefaultHostnameVerifier();
    }

    @Override
    public Socket createSocket(final HttpContext context) throws IOException {
        // Returns an unconnected plain socket from the JVM default factory; TLS is layered on only
        // after connectSocket has connected it.
        return SocketFactory.getDefault().createSocket();
    }

    @Override
    public Socket connectSocket(
            final int connectTimeout,
            final Socket socket,
            final HttpHost host,
            final InetSocketAddress remoteAddress,
            final InetSocketAddress localAddress,
            final HttpContext context) throws IOException {
        // The parent class performs the TCP connect, so connect timeout and local binding are
        // handled there.
        final Socket sock = super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
        // A socket that is already an SSLSocket is not wrapped again, but it still goes through
        // the handshake and the hostname check.
        if (sock instanceof SSLSocket) {
            // 已是SSL连接,直接握手并校验主机名
            SSLSocket sslsock = (SSLSocket) sock;
            this.handshake(sslsock, context);
            this.verifyHostname(sslsock, host.getHostName(), context);
            return sock;
        }
        // Otherwise the connected plain socket is wrapped; the host name comes from HttpHost while
        // the port comes from the resolved remote address.
        return this.createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
    }


    /**
     * Protocols and suites must be set before the handshake, because the handshake negotiates only
     * from the enabled lists. Hostname checking needs the session, so it comes after the
     * handshake.
     */
    public Socket createLayeredSocket(
            final Socket socket,
            final String target,
            final int port,
            final HttpContext context) throws IOException {
        // autoClose true means closing the returned SSLSocket also closes the underlying plain
        // socket.
        final SSLSocket sslsock = (SSLSocket) this.socketfactory.createSocket(
                socket,
                target,
                port,
                true);
        //设置协议和套件
        this.setEnabledProtocolsAndCipherSuites(sslsock);

        //预留的扩展方法
        this.prepareSocket(sslsock, context);

        //--握手
        this.handshake(sslsock, context);

        //校验服务端证书与目标主机名是否一致
        this.verifyHostname(sslsock, target, context);
        return sslsock;
    }

    /**
     * Applies the configured protocols and cipher suites to a not yet handshaken socket, then logs
     * the result at debug level.
     */
    final void setEnabledProtocolsAndCipherSuites(final SSLSocket sslsock) {
        if (this.supportedProtocols != null) {
            sslsock.setEnabledProtocols(this.supportedProtocols);
        } else {
            // 未配置协议时,去掉已启用协议中以SSL开头的协议
            final String[] allProtocols = sslsock.getEnabledProtocols();
            final List<String> enabledProtocols = new ArrayList<String>(allProtocols.length);
            for (String protocol : allProtocols) {
                // Example: enabled {SSLv3, TLSv1.2, TLSv1.3} becomes {TLSv1.2, TLSv1.3}.
                if (!protocol.startsWith("SSL")) {
                    enabledProtocols.add(protocol);
                }
            }
            // If every enabled protocol starts with "SSL" the list is empty, and the socket keeps
            // its original protocols rather than being given an empty array.
            if (!enabledProtocols.isEmpty()) {
                sslsock.setEnabledProtocols(enabledProtocols.toArray(
                        new String[enabledProtocols.size()]));
            }
        }
        if (this.supportedCipherSuites != null) {
            sslsock.setEnabledCipherSuites(this.supportedCipherSuites);
        }

        // The message is built only when debug logging is on, so there is no string work
        // otherwise.
        if (TscLogging.DEBUG_LOGGER.isDebugEnabled()) {
            final StringBuilder builder = new StringBuilder(256);
            builder.append("\nEnabled protocols: ");
            for (String enabledProtocol : sslsock.getEnabledProtocols()) {
                builder.append(enabledProtocol).append(",");
            }
            builder.append("\nEnabled cipher suites: ");
            for (String enabledCipherSuites : sslsock.getEnabledCipherSuites()) {
                builder.append("\n\t").append(enabledCipherSuites);
            }
            final String message = builder.toString();
            TscLogging.DEBUG_LOGGER.debug(message);
        }
    }

    /**
     * Runs after protocol setup and before the handshake; with an empty body it leaves the socket
     * unchanged.
     */
    final void prepareSocket(final SSLSocket socket, final HttpContext context) throws IOException {
    }

    /**
     * Starts the handshake, logs start, success and duration, and returns the resulting session.
     * On IOException it logs the elapsed time and rethrows the same exception, leaving the socket
     * open.
     */
    final SSLSession handshake(final SSLSocket sslsock, final HttpContext context) throws IOException {
        Args.notNull(sslsock, "handshake sslsock");

        // The context must not be null; the UUID attribute is used only in log text and may be
        // absent.
        final String tscUUID = (String) context.getAttribute(TscDefine.HEADER_UUID);

        final SocketAddress localAddr = sslsock.getLocalSocketAddress();
        final SocketAddress remoteAddr = sslsock.getRemoteSocketAddress();
        long startTime = System.currentTimeMillis();
        try {
            TscLogging.SYSTEM_LOGGER.info("CFCA-TSC-UUID={} sslsock {} handshake to {} starting", tscUUID, localAddr, remoteAddr);
            sslsock.startHandshake();
            long handshakeTime = (System.currentTimeMillis() - startTime);
            TscLogging.SYSTEM_LOGGER.info("CFCA-TSC-UUID={} sslsock {} handshake to {} successfully, handshakeTime={}ms",
                    tscUUID, localAddr, remoteAddr, handshakeTime);
            // Strictly greater than: with a 3000 ms threshold, a 3500 ms handshake logs both info
            // and warn, while exactly 3000 ms logs info only.
            if (handshakeTime > this.getLoggingWarnThresholdTime()) {
                TscLogging.ERROR_LOGGER.warn("CFCA-TSC-UUID={} sslsock {} handshake to {} successfully, handshakeTime={}ms, warningThresholdTime={}ms",
                        tscUUID, localAddr, remoteAddr, handshakeTime, this.getLoggingWarnThresholdTime());
            }
            return sslsock.getSession();
        } catch (IOException e) {
            long handshakeTime = (System.currentTimeMillis() - startTime);
            TscLogging.ERROR_LOGGER.error("CFCA-TSC-UUID={} sslsock {} handshake to {} failed, handshakeTime={}ms",
                    tscUUID, localAddr, remoteAddr, handshakeTime, e);
            throw e;
        }
    }

    /**
     * Confirms the server certificate matches hostname unless the verifier is the ignoring one. On
     * any IOException it closes the socket before rethrowing.
     */
    final void verifyHostname(final SSLSocket sslsock, final String hostname, final HttpContext context)
            throws IOException {
        Args.notNull(sslsock, "handshake sslsock");
        final String tscUUID = (String) context.getAttribute(TscDefine.HEADER_UUID);
        final SocketAddress localAddr = sslsock.getLocalSocketAddress();
        final SocketAddress remoteAddr = sslsock.getRemoteSocketAddress();

        // With the ignoring verifier there is no session fetch, no certificate logging and no
        // timing, only one info line.
        if (this.hostnameVerifier instanceof TscSSLHelper.IgnoreHostnameVerifier) {
            TscLogging.SYSTEM_LOGGER.info("CFCA-TSC-UUID={} sslsock {} handshake to {} verifyHostname ignore", tscUUID, localAddr, remoteAddr);
        } else {
            long startTime = System.currentTimeMillis();
            try {
                TscLogging.SYSTEM_LOGGER.info("CFCA-TSC-UUID={} sslsock {} handshake to {} verifyHostname starting", tscUUID, localAddr, remoteAddr);
                SSLSession session = sslsock.getSession();
                if (session == null) {
                    // In case the server decides to postpone SSL authentication
                    // until the response is sent back to the client,
                    // touch the input stream to trigger the handshake.
                    final InputStream in = sslsock.getInputStream();
                    in.available();
                    session = sslsock.getSession();
                    if (session == null) {
                        // In case getSession comes back null, initiate
                        // the handshake explicitly.  If it still returns
                        // null, the check below triggers the failure.
                        session = this.handshake(sslsock, context);
                    }
                }
                if (session == null) {
                    throw new SSLHandshakeException(String.format("CFCA-TSC-UUID=%s SSL session not available", tscUUID));
                }
                //write in log
                TscSSLHelper.loggingPeerCertificates(session);
                if (!this.hostnameVerifier.verify(hostname, session)) {
                    // The first entry of the peer chain is the server's own certificate; its
                    // subject alternative names go into the error message to show what was
                    // offered.
                    final Certificate[] certs = session.getPeerCertificates();
                    final X509Certificate x509 = (X509Certificate) certs[0];
                    final List<TscSubjectName> subjectAlts = TscSubjectName.getSubjectAltNames(x509);
                    throw new SSLPeerUnverifiedException(String.format(
                            "CFCA-TSC-UUID=%s Certificate for <%s> doesn't match any of the subject alternative names: %s",
                            tscUUID, hostname, subjectAlts));
                }
                // The measured time covers session retrieval, certificate logging and the verifier
                // call, not just the match.
                long handshakeVerifyTime = (System.currentTimeMillis() - startTime);
                TscLogging.SYSTEM_LOGGER.info("CFCA-TSC-UUID={} sslsock {} handshake to {} verifyHostname successfully, handshakeVerifyTime={}ms",
                        tscUUID, localAddr, remoteAddr, handshakeVerifyTime);
                if (handshakeVerifyTime > this.getLoggingWarnThresholdTime()) {
                    TscLogging.ERROR_LOGGER.warn("CFCA-TSC-UUID={} sslsock {} handshake to {} verifyHostname successfully, handshakeVerifyTime={}ms, warningThresholdTime={}ms",
                            tscUUID, localAddr, remoteAddr, handshakeVerifyTime, this.getLoggingWarnThresholdTime());
                }
            } catch (IOException e) {
                // Closing first keeps a socket that failed verification from being used, whether
                // the failure was a missing session or a name mismatch.
                closeSocket(sslsock);
                long handshakeVerifyTime = (System.currentTimeMillis() - startTime);
                TscLogging.ERROR_LOGGER.error("CFCA-TSC-UUID={} sslsock {} handshake to {} verifyHostname failed, handshakeVerifyTime={}ms",
                        tscUUID, localAddr, remoteAddr, handshakeVerifyTime, e);
                throw e;
            }
        }
    }

}
