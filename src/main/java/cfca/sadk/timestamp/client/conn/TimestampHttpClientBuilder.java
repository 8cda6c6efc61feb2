/*
 * Turns a timestamp-client configuration into an Apache HttpClient builder that is ready for
 * build() but not yet built. It registers socket factories by scheme and puts them behind a pooled
 * connection manager. It adds a response interceptor that logs which local port served each
 * request, and it can route all traffic through a proxy, with optional credentials. Finally it
 * applies the configured timeouts. The pool is created early, so each error path that throws
 * closes it first.
 */
package cfca.sadk.timestamp.client.conn;

import cfca.sadk.timestamp.client.conf.TscCommonConf;
import cfca.sadk.timestamp.client.conf.TscDefine;
import cfca.sadk.timestamp.client.conf.TscLayeredConf;
import cfca.sadk.timestamp.client.logging.TscLogging;
import cfca.sadk.timestamp.client.socket.TscPlainConnectionSocketFactory;
import cfca.sadk.timestamp.client.socket.TscSSLHelper;
import cfca.sadk.timestamp.client.utils.TscStrings;
import cfca.sadk.timestamp.exception.TSAErrorCode;
import cfca.sadk.timestamp.exception.TSAException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpInetConnection;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Args;

/**
 * This class is used to build a <code>HttpClientBuilder</code> instance according to a {@link TscCommonConf} instance.
 */
final class TimestampHttpClientBuilder {
    /**
     * Only static use is intended, so the class cannot be instantiated.
     */
    private TimestampHttpClientBuilder() {
    }

    /**
     * Build an <code>HttpClientBuilder</code> instance with a particular HTTP timestamp configuration.
     *
     * @param tscCommonConf   HTTP timestamp configuration instance which must not be null
     * @param tscLayeredConf  HTTPS timestamp configuration instance which must not be null
     * @param sslContext      SSL context instance, can be null
     *
     * @return <code>HttpClientBuilder</code> instance
     */
    static HttpClientBuilder build(TscCommonConf tscCommonConf, TscLayeredConf tscLayeredConf, SSLContext sslContext) throws TSAException {
        // Args.notNull throws IllegalArgumentException for a null argument, so both configurations
        // are required, while sslContext may be null.
        Args.notNull(tscCommonConf, "tscCommonConf");
        Args.notNull(tscLayeredConf, "tscLayeredConf");
        TscLogging.SYSTEM_LOGGER.info("CFCA-TSC-UUID={}  HttpClient build running");

        final RegistryBuilder<ConnectionSocketFactory> registryBuilder = RegistryBuilder.<ConnectionSocketFactory>create();
        TscLogging.SYSTEM_LOGGER.info("CFCA-TSC-UUID={} HttpClient registry create okay");

        // The same threshold goes to the plain and the TLS socket factories, so a slow TCP connect
        // is flagged the same way for either scheme.
        long loggingWarnThresholdTime = tscCommonConf.getWarningThresholdTime();

        // Plain http is always registered, whether or not TLS is available.
        registryBuilder.register("http", TscPlainConnectionSocketFactory.getSocketFactory(loggingWarnThresholdTime));
        TscLogging.SYSTEM_LOGGER.info("CFCA-TSC-UUID={} HttpClient registry http okay");

        // Without an SSL context no "https" entry is registered, and the pool then has no socket
        // factory for https targets.
        if (sslContext != null) {
            final LayeredConnectionSocketFactory tscLayeredConnectionSocketFactory = TscSSLHelper.newLayeredConnectionSocketFactory(sslContext, tscLayeredConf, loggingWarnThresholdTime);
            registryBuilder.register("https", tscLayeredConnectionSocketFactory);
            TscLogging.SYSTEM_LOGGER.info("CFCA-TSC-UUID={} HttpClient registry https okay");
        }

        final Registry<ConnectionSocketFactory> registry = registryBuilder.build();
        TscLogging.SYSTEM_LOGGER.info("CFCA-TSC-UUID={} HttpClient registry build okay");

        // The pool exists before the proxy checks below, so those failure branches must close it
        // before throwing.
        final PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(registry);

        HttpClientBuilder httpBuilder = HttpClientBuilder.create();
        TscLogging.SYSTEM_LOGGER.info("CFCA-TSC-UUID={} HttpClient builder create okay");

        // Added last, so it runs after any other response interceptors on every response. It only
        // logs and never changes the response.
        httpBuilder.addInterceptorLast(new HttpResponseInterceptor() {
            @Override
            public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
                // The request's UUID is read from the context under TscDefine.HEADER_UUID. It is
                // null if the caller did not set it, and is only used in log text.
                final String tscUUID = (String)context.getAttribute(TscDefine.HEADER_UUID);
                final String url = tscCommonConf.getHttpURL();

                final HttpClientContext localContext = HttpClientContext.adapt(context);
                // The value -1 stays in the log whenever the local port cannot be found.
                int localPort = -1;
                if (localContext != null) {
                    final HttpInetConnection conn = localContext.getConnection(HttpInetConnection.class);
                    // A closed connection, or one that is not an HttpInetConnection, leaves the
                    // port at -1 and logs an error instead.
                    if (conn != null && conn.isOpen()) {
                        localPort = conn.getLocalPort();
                    }
                    else {
                        TscLogging.ERROR_LOGGER.error("CFCA-TSC-UUID={} connect to {} findLocalPort failed: HttpInetConnection=null", tscUUID, url);
                    }
                }
                else {
                    TscLogging.ERROR_LOGGER.error("CFCA-TSC-UUID={} connect to {} findLocalPort failed: HttpClientContext=null", tscUUID, url);
                }

                if (tscCommonConf.isHttpProxyEnable()) {
                    TscLogging.SYSTEM_LOGGER.info("CFCA-TSC-UUID={} connect to {} / proxy={} withLocalPort={}", tscUUID, url, tscCommonConf.getHttpProxyURL(), localPort);
                } else {
                    TscLogging.SYSTEM_LOGGER.info("CFCA-TSC-UUID={} connect to {} withLocalPort={}", tscUUID, url, localPort);
                }
            }
        });
        TscLogging.SYSTEM_LOGGER.info("CFCA-TSC-UUID={} HttpClient builder add Interceptor okay");

        // The proxy URL must be present and parse as a URL. Otherwise the pool is closed and a
        // TSAException with serverUrlInvalidMalformedURL is thrown.
        if (tscCommonConf.isHttpProxyEnable()) {
            if (TscStrings.isEmpty(tscCommonConf.getHttpProxyURL())) {
                connManager.close();
                String message = "invalid proxy=" + tscCommonConf.getHttpProxyURL();
                TscLogging.ERROR_LOGGER.error(message);
                throw new TSAException(TSAErrorCode.serverUrlInvalidMalformedURL, message);
            }

            TscLogging.SYSTEM_LOGGER.info("connect to proxy {} ", tscCommonConf.getHttpProxyURL());
            try {
                URL proxyURL = new URL(tscCommonConf.getHttpProxyURL());
                // URL.getPort() returns -1 when the URL has no explicit port, which HttpHost
                // treats as the scheme's default port.
                HttpHost proxyHost = new HttpHost(proxyURL.getHost(), proxyURL.getPort(), proxyURL.getProtocol());
                // Every request is routed through this single proxy host, whatever the target.
                DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyHost);
                httpBuilder.setRoutePlanner(routePlanner);

                String userInfo = proxyURL.getUserInfo();
                // Credentials come only from the URL's user-info part. For user info "u:p", split
                // gives ["u","p"], so the user name is u and the password is p.
                if (!TscStrings.isEmpty(userInfo)) {
                    String[] userpass = userInfo.split(":");
                    // Any other split count, such as "u" (1 part) or "u:p:x" (3 parts), sets no
                    // credentials, and the proxy is used unauthenticated.
                    if (userpass.length == 2) {
                        String proxyUserName = userpass[0];
                        String proxyPassword = userpass[1];

                        TscLogging.SYSTEM_LOGGER.info("connect to proxy with credentials {}:****** ", proxyUserName);

                        Credentials credentials = new UsernamePasswordCredentials(proxyUserName, proxyPassword);
                        // The scope is limited to the proxy's host and port, so these credentials
                        // are offered only to that proxy.
                        AuthScope authScope = new AuthScope(proxyURL.getHost(), proxyURL.getPort());
                        CredentialsProvider credsProvider = new BasicCredentialsProvider();
                        credsProvider.setCredentials(authScope, credentials);
                        httpBuilder.setDefaultCredentialsProvider(credsProvider);
                    }
                }
            } catch (MalformedURLException e) {
                // Thrown by the URL constructor above. The pool is closed and the cause is kept in
                // the TSAException.
                connManager.close();
                String message = "invalid proxy=" + tscCommonConf.getHttpProxyURL();
                TscLogging.ERROR_LOGGER.error(message, e);
                throw new TSAException(TSAErrorCode.serverUrlInvalidMalformedURL, message, e);
            }
            TscLogging.SYSTEM_LOGGER.info("CFCA-TSC-UUID={} HttpClient builder add proxy okay");
        }

        // RequestConfig reads these values in milliseconds: socket timeout is the read inactivity
        // limit, connect timeout is the TCP connect limit, and request timeout is the wait for a
        // pooled connection.
        int socketTimeout = tscCommonConf.getHttpSocketTimeout();
        int connectTimeout = tscCommonConf.getHttpConnectTimeout();
        int requestTimeout = tscCommonConf.getHttpRequestTimeout();

        RequestConfig.Builder requestConfigBuilder = RequestConfig.custom().setSocketTimeout(socketTimeout);
        requestConfigBuilder.setConnectTimeout(connectTimeout);
        requestConfigBuilder.setConnectionRequestTimeout(requestTimeout);

        RequestConfig config = requestConfigBuilder.build();
        httpBuilder.setDefaultRequestConfig(config);

        // The pool is attached only after every check has passed, so on success no close happens
        // here, and the pool's lifetime follows the client later built from this builder.
        httpBuilder.setConnectionManager(connManager);
        TscLogging.SYSTEM_LOGGER.info("CFCA-TSC-UUID={}  HttpClient build okay");
        return httpBuilder;
    }

}
