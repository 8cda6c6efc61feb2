/*
 * Sends DER timestamp requests and ping packets to one fixed server URL over HTTP or HTTPS, using
 * an HttpClient built once in the constructor. Both calls go through post, which adds a
 * per-request id header and Basic auth, requires status 200 and the expected reply Content-Type,
 * and copies the body into a buffer. The auth info is read on every post rather than captured at
 * construction. Closing the requester closes its HttpClient; when a requester is replaced, its
 * owner must close it.
 */
package cfca.sadk.timestamp.client.conn;

import cfca.sadk.timestamp.client.TimestampUUID;
import cfca.sadk.timestamp.client.conf.TscAuthInfoConf;
import cfca.sadk.timestamp.client.conf.TscCommonConf;
import cfca.sadk.timestamp.client.conf.TscDefine;
import cfca.sadk.timestamp.client.conf.TscLayeredConf;
import cfca.sadk.timestamp.client.logging.TscLogging;
import cfca.sadk.timestamp.client.utils.TscStrings;
import cfca.sadk.timestamp.exception.TSAErrorCode;
import cfca.sadk.timestamp.exception.TSAException;
import cfca.sadk.timestamp.exception.TSAHttpStatusInfoException;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Arrays;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 时间戳服务的 HTTP/HTTPS 请求者：用 {@link TimestampHttpClientBuilder} 建造 HttpClient，发送时间戳请求与 Ping<br/>
 */
public final class TimestampHttpRequester implements Closeable {

    /**
     * Parsed once from the config URL, so later changes to the config's URL do not affect this
     * requester.
     */
    private final URI serverUrl;

    /**
     * Kept by reference and read on each post, so credentials changed on this object apply to
     * later requests.
     */
    private final TscAuthInfoConf authInfoConf;

    private final CloseableHttpClient httpClient;

    /**
     * @param commonConf   通用配置（服务地址、超时、代理）
     * @param layeredConf  SSL 配置
     * @param authInfoConf HTTP Basic 认证信息，每次请求时读取
     * @param sslContext   SSL 上下文，https 时必须
     * @throws TSAException 建造失败
     */
    public TimestampHttpRequester(TscCommonConf commonConf, TscLayeredConf layeredConf, TscAuthInfoConf authInfoConf,
            SSLContext sslContext) throws TSAException {
        // URI.create throws IllegalArgumentException for a malformed URL, before the SSL check
        // runs.
        this.serverUrl = URI.create(commonConf.getHttpURL());
        // An https URL needs an SSLContext; for plain http, a null context is accepted.
        if (commonConf.isHttps() && sslContext == null) {
            throw new TSAException(TSAErrorCode.serverUrlHTTPSRequireSSLContext, "SSLContext missing: " + serverUrl);
        }
        this.authInfoConf = authInfoConf;
        this.httpClient = TimestampHttpClientBuilder.build(commonConf, layeredConf, sslContext).build();
    }

    /**
     * 发送时间戳请求
     *
     * @param timestampRequestBytes 时间戳请求（DER）
     * @return 时间戳响应（DER）
     * @throws TSAException 发送或接收失败，HTTP 状态非 200 时为 {@link TSAHttpStatusInfoException}
     */
    public byte[] requestTimestamp(byte[] timestampRequestBytes) throws TSAException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        // Sends with the RFC 3161 query Content-Type and requires the RFC 3161 reply type back.
        post(timestampRequestBytes, TscDefine.TIMESTAMP_RFC3161_QUERY, TscDefine.TIMESTAMP_RFC3161_REPLY, reply);
        return reply.toByteArray();
    }

    /**
     * Ping：服务须原样返回数据
     *
     * @param data Ping 数据
     * @return HTTP 状态码
     * @throws TSAException 发送或接收失败，或返回数据不一致
     */
    public int ping(byte[] data) throws TSAException {
        ByteArrayOutputStream pong = new ByteArrayOutputStream();
        int statusCode = post(data, TscDefine.TIMESTAMP_PING_QUERY, TscDefine.TIMESTAMP_PONG_REPLY, pong);
        // The reply must equal the sent bytes exactly. For example, sending 3 bytes and getting 2
        // back fails as an invalid packet even with status 200.
        if (!Arrays.equals(data, pong.toByteArray())) {
            throw new TSAException(TSAErrorCode.serverUrlRecvInvalidPacket, "pong not equals ping: " + serverUrl);
        }
        return statusCode;
    }

    /* POST data, check status 200 and the reply's Content-Type, write the reply's body; returns the status code */
    private int post(byte[] data, String contentType, String replyType, ByteArrayOutputStream reply) throws TSAException {
        // A fresh id is made for each post. It goes into the request header, the execution context
        // and every log or error message below, so one failed call can be traced across them.
        final String tscUUID = TimestampUUID.UUID.randomUUID();
        HttpPost post = new HttpPost(serverUrl);
        post.setHeader(TscDefine.HEADER_UUID, tscUUID);
        post.setHeader(HttpHeaders.CONTENT_TYPE, contentType);
        addBasicAuth(post);
        post.setEntity(new ByteArrayEntity(data));

        HttpClientContext context = HttpClientContext.create();
        context.setAttribute(TscDefine.HEADER_UUID, tscUUID);
        try (CloseableHttpResponse response = httpClient.execute(post, context)) {
            int statusCode = response.getStatusLine().getStatusCode();
            // Any status other than 200 fails before the body is read, with the status code
            // carried in the exception.
            if (statusCode != HttpStatus.SC_OK) {
                TscLogging.ERROR_LOGGER.error("CFCA-TSC-UUID={} {} response status={}", tscUUID, serverUrl, statusCode);
                throw new TSAHttpStatusInfoException(statusCode);
            }
            // A reply without an entity or without a Content-Type is treated the same as a wrong
            // type.
            Header replyHeader = response.getEntity() == null ? null : response.getEntity().getContentType();
            // The whole header value is compared, ignoring only case, so a value with added
            // parameters such as "; charset=..." does not match.
            if (replyHeader == null || !replyType.equalsIgnoreCase(replyHeader.getValue())) {
                throw new TSAException(TSAErrorCode.serverUrlRecvInvalidPacket,
                        "CFCA-TSC-UUID=" + tscUUID + " Content-Type is not " + replyType + ": " + replyHeader);
            }
            // Reads the full body into the caller's buffer; try-with-resources closes the response
            // afterwards.
            reply.write(EntityUtils.toByteArray(response.getEntity()));
            return statusCode;
        } catch (IOException e) {
            throw new TSAException(TSAErrorCode.serverUrlSendReceivedHTTPFailure,
                    "CFCA-TSC-UUID=" + tscUUID + " " + serverUrl + ": " + e.getMessage(), e);
        }
    }

    /* 标准 Basic Auth, 参考 RFC 2617 */
    private void addBasicAuth(HttpPost post) throws TSAException {
        String username = authInfoConf.getHttpAuthUsername();
        String password = authInfoConf.getHttpAuthPassword();
        // The header is sent only with a non-empty username and a non-null password. An empty
        // password is allowed and gives "user:" before encoding.
        if (!TscStrings.isEmpty(username) && password != null) {
            try {
                // The credentials are encoded with TscDefine.CHARSET; a charset the JVM lacks
                // becomes a TSAException.
                byte[] userInfo = (username + ":" + password).getBytes(TscDefine.CHARSET);
                post.setHeader(HttpHeaders.AUTHORIZATION, "Basic " + TscStrings.toBase64String(userInfo));
            } catch (UnsupportedEncodingException e) {
                throw new TSAException(TSAErrorCode.serverUrlHTTPAddBasicAuthFailure, e);
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Releases the HTTP client, after which this requester cannot send.
        httpClient.close();
    }
}
