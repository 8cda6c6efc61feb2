/*
 * Tests ping, HTTP basic authentication and HTTP proxy use against two plain HTTP TSAs started
 * once: one without credentials and one requiring user u and password p. deadUrl gives a URL whose
 * port nothing listens on, so direct connections to it fail. Only a request that really took
 * another route can then succeed.
 */
package cfca.sadk.timestamp.client;

import static cfca.sadk.timestamp.client.TestTsa.assertCode;
import static cfca.sadk.timestamp.client.TestTsa.assertVerifiedTimestamp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cfca.sadk.timestamp.client.api.CreateMessageImprint;
import cfca.sadk.timestamp.client.api.TSClient;
import cfca.sadk.timestamp.client.api.TimestampClient;
import cfca.sadk.timestamp.client.api.TimestampConfig;
import cfca.sadk.timestamp.client.bean.HashAlgorithm;
import cfca.sadk.timestamp.client.bean.MessageImprint;
import cfca.sadk.timestamp.client.conf.TscDefine;
import cfca.sadk.timestamp.exception.TSAErrorCode;
import cfca.sadk.timestamp.exception.TSAHttpStatusInfoException;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PingAuthProxyTest {

    static final byte[] PING = "ping".getBytes(StandardCharsets.UTF_8);

    static TestTsa tsa;

    static TestTsa auth;

    static MessageImprint imprint;

    @BeforeAll
    static void startTsa() throws Exception {
        tsa = TestTsa.start();
        auth = TestTsa.start("--user", "u", "--password", "p");
        imprint = CreateMessageImprint.WITH_SM3_AND.sourceMessage(PING);
    }

    @AfterAll
    static void stopTsa() {
        tsa.tsa.stop();
        auth.tsa.stop();
    }

    /**
     * Port 0 lets the system pick a free port; the socket closes on return, leaving the port with
     * no listener.
     */
    static String deadUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/tsa";
        }
    }

    @Test
    void pingEchoesAndRefusesBadLengthBeforeSending() throws Exception {
        TimestampClient client = TimestampFactory.newTimestampClient(new TimestampConfig().setHttpURL(tsa.url()));
        // ping returns the HTTP status; both client kinds get 200 from the open TSA.
        assertEquals(200, client.ping(PING));
        assertEquals(200, new TSClientFactory.BuilderWithHttp(tsa.url()).build().ping(PING));

        TimestampClient nowhere = TimestampFactory.newTimestampClient(new TimestampConfig().setHttpURL(deadUrl()));
        // Lengths MAX_PING_LENGTH + 1 and 0 are both refused with UnknownError, even though the
        // URL is dead.
        assertCode(TSAErrorCode.UnknownError, () -> nowhere.ping(new byte[TscDefine.MAX_PING_LENGTH + 1]));
        assertCode(TSAErrorCode.UnknownError, () -> nowhere.ping(new byte[0]));
        // A valid ping to the dead URL fails as a transport error, which shows the two checks
        // above ran before any connection.
        assertCode(TSAErrorCode.serverUrlSendReceivedHTTPFailure, () -> nowhere.ping(PING));
    }

    @Test
    void basicAuthGoesOnRequestsAndPings() throws Exception {
        // Credentials given to the builder apply both to timestamp requests and to pings.
        TSClient withAuth = new TSClientFactory.BuilderWithHttp(auth.url()).authUsername("u").authPassword("p").build();
        assertVerifiedTimestamp(withAuth, auth, imprint);
        assertEquals(200, withAuth.ping(PING));

        TimestampClient client = TimestampFactory.newTimestampClient(new TimestampConfig().setHttpURL(auth.url()));
        TSAHttpStatusInfoException e = assertThrows(TSAHttpStatusInfoException.class, () -> client.requestTimestamp(imprint));
        // Without credentials the TSA answers 401, and the client raises an exception carrying
        // that status instead of a parsed response.
        assertEquals(401, e.getHttpResponseCode());
        assertThrows(TSAHttpStatusInfoException.class, () -> client.ping(PING));
        // Credentials set later on the same client are enough for the next ping.
        client.setTimestampHttpAuthInfo("u", "p");
        assertEquals(200, client.ping(PING));
    }

    @Test
    void requestsGoThroughHttpProxy() throws Exception {
        String deadUrl = deadUrl();
        // The proxy address is the TSA itself, so success against the dead target shows the
        // request really went through the proxy.
        String proxyUrl = "http://127.0.0.1:" + tsa.tsa.getPort();
        assertVerifiedTimestamp(new TSClientFactory.BuilderWithHttp(deadUrl).httpProxyUrl(proxyUrl).httpProxyEnable(true).build(), tsa, imprint);

        // With the proxy disabled the proxy URL is ignored, and the dead target fails.
        TSClient direct = new TSClientFactory.BuilderWithHttp(deadUrl).httpProxyUrl(proxyUrl).httpProxyEnable(false).build();
        assertCode(TSAErrorCode.serverUrlSendReceivedHTTPFailure, () -> direct.requestTimestamp(imprint));

        TimestampClient client = TimestampFactory.newTimestampClient();
        // The three-argument form takes a java.net.Proxy directly; the context is null because the
        // URL is http.
        client.setTimestampURL(deadUrl, null, new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", tsa.tsa.getPort())));
        client.requestTimestamp(HashAlgorithm.SM3, PING);
    }
}
