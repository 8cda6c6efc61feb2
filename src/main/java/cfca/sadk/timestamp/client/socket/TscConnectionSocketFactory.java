/*
 * Creates and connects plain TCP sockets for HttpClient, logging each step under the request's
 * UUID. It binds the socket first, to the given local address or an OS-chosen port, so it can
 * record the local port in the context before connecting. It then times the connect and warns when
 * the connect takes longer than the threshold. On failure it closes the socket and rethrows. A
 * refused connect is rethrown with the UUID and local port added to the message.
 */
package cfca.sadk.timestamp.client.socket;

import cfca.sadk.timestamp.client.conf.TscDefine;
import cfca.sadk.timestamp.client.logging.TscLogging;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.apache.http.HttpHost;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Args;

class TscConnectionSocketFactory implements ConnectionSocketFactory {
    /**
     * Milliseconds. A connect is flagged only when its measured time is strictly greater than this
     * value.
     */
    final long loggingWarnThresholdTime;

    TscConnectionSocketFactory(long loggingWarnThresholdTime) {
        this.loggingWarnThresholdTime = loggingWarnThresholdTime;
    }

    public Socket createSocket(HttpContext context) throws IOException {
        // Returns an unbound, unconnected socket. Binding and connecting happen in connectSocket.
        return new Socket();
    }

    public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context) throws IOException {
        Args.notNull(socket, "socket");
        Args.notNull(host, "HTTP host");
        Args.notNull(remoteAddress, "Remote address");

        // The context is dereferenced without a check, so it must not be null.
        String tscUUID = (String)context.getAttribute(TscDefine.HEADER_UUID);
        TscLogging.SYSTEM_LOGGER.info("CFCA-TSC-UUID={} Socket create for {} starting", tscUUID, remoteAddress);
        Socket sock = socket != null ? socket : createSocket(context);
        TscLogging.SYSTEM_LOGGER.info("CFCA-TSC-UUID={} Socket create for {} okay", tscUUID, remoteAddress);

        if (localAddress != null) {
            sock.bind(localAddress);
        } else {
            // Port 0 lets the OS choose a free ephemeral port, so the local port is known before
            // the connect starts.
            final InetSocketAddress socketAddress = new InetSocketAddress(0);
            sock.bind(socketAddress);
        }
        TscLogging.SYSTEM_LOGGER.info("CFCA-TSC-UUID={} Socket bind for {} okay", tscUUID, remoteAddress);

        // Recording the port before connecting keeps it available in the context even when the
        // connect fails.
        context.setAttribute(TscDefine.ID_TSC_LOCAL_PORT, sock.getLocalPort());
        SocketAddress localSocketAddress = sock.getLocalSocketAddress();
        long startTime = System.currentTimeMillis();
        long connectTime = 0;
        try {
            TscLogging.SYSTEM_LOGGER.info("CFCA-TSC-UUID={} socket assignLocalPort={} connet to {} starting", tscUUID, sock.getLocalPort(), remoteAddress);
            sock.connect(remoteAddress, connectTimeout);

            // The address is read again because after connecting it reflects the concrete local
            // address in use.
            localSocketAddress = sock.getLocalSocketAddress();
            connectTime = System.currentTimeMillis() - startTime;
            TscLogging.SYSTEM_LOGGER.info("CFCA-TSC-UUID={} socket {} connet to {} successfully: tcp-connectTime={}ms[timeout={}]", tscUUID, localSocketAddress, remoteAddress, connectTime, connectTimeout);
            // For example, with a threshold of 3000 a connect that takes 3200 ms is warned about,
            // while one that takes exactly 3000 ms is not.
            if (connectTime > getLoggingWarnThresholdTime()) {
                TscLogging.ERROR_LOGGER.warn("CFCA-TSC-UUID={} socket {} connet to {} successfully: tcp-connectTime={}ms[timeout={}]"
                        + ", warningThresholdTime={}ms", tscUUID, localSocketAddress, remoteAddress, connectTime, connectTimeout, getLoggingWarnThresholdTime());
            }
            return sock;
        } catch (ConnectException e) {
            int localPort = sock.getLocalPort();
            context.setAttribute(TscDefine.ID_TSC_LOCAL_PORT, localPort);

            connectTime = System.currentTimeMillis() - startTime;
            TscLogging.ERROR_LOGGER.error("CFCA-TSC-UUID={} socket {} connet to {} failed: tcp-connectTime={}ms[timeout={}]", tscUUID, localSocketAddress, remoteAddress, connectTime, connectTimeout, e);
            closeSocket(sock);
            // A port of 0 means no local port is known, so the original exception is rethrown
            // unchanged. Otherwise a new ConnectException is thrown that carries only the original
            // message.
            if (localPort != 0) {
                throw new ConnectException(String.format("CFCA-TSC-UUID=%s withLocalPort=%s: %s", tscUUID, localPort, e.getMessage()));
            } else {
                throw e;
            }
        } catch (IOException e) {
            connectTime = System.currentTimeMillis() - startTime;
            TscLogging.ERROR_LOGGER.error("CFCA-TSC-UUID={} socket {} connet to {} failed: tcp-connectTime={}ms[timeout={}]", tscUUID, localSocketAddress, remoteAddress, connectTime, connectTimeout, e);
            closeSocket(sock);
            throw e;
        }
    }

    /**
     * Errors from close are ignored, so the connect failure that led here is the one that
     * propagates.
     */
    final void closeSocket(Socket sock) {
        if (sock != null) {
            try {
                sock.close();
            }
            catch (IOException ignore) {
            }
        }
    }

    final long getLoggingWarnThresholdTime() {
        return loggingWarnThresholdTime;
    }
}
