/*
 * Tests HTTPS transport: one-way TLS with hostname checking, mutual TLS with a client key store,
 * GM TLS with BKS stores, a TimestampClient using its configured or a caller-supplied SSLContext,
 * properties keys for mutual TLS, and builder validation. Two TSAs are started once for all tests.
 * The https one serves TLS only; the mutual one also asks for a client certificate and signs with
 * an RSA key. Each reads its stores from its own folder with one shared password. The builder
 * helper sets protocol and trust store first, and each test adds key store or hostname options
 * before build.
 */
package cfca.sadk.timestamp.client;

import static cfca.sadk.timestamp.client.TestTsa.assertCode;
import static cfca.sadk.timestamp.client.TestTsa.assertVerifiedTimestamp;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cfca.sadk.timestamp.client.api.CreateMessageImprint;
import cfca.sadk.timestamp.client.api.SSLProtocolEnum;
import cfca.sadk.timestamp.client.api.TSClient;
import cfca.sadk.timestamp.client.api.TimestampClient;
import cfca.sadk.timestamp.client.api.TimestampConfig;
import cfca.sadk.timestamp.client.bean.HashAlgorithm;
import cfca.sadk.timestamp.client.bean.MessageImprint;
import cfca.sadk.timestamp.client.socket.TscSocketFactory;
import cfca.sadk.timestamp.client.utils.TscPasswordTool;
import cfca.sadk.timestamp.exception.TSAErrorCode;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpsTest {

    /**
     * Password of every trust and key store the TSAs write, in JKS and BKS form alike.
     */
    static final String PASSWORD = "changeit";

    static TestTsa https;

    static TestTsa mutual;

    static MessageImprint imprint;

    @BeforeAll
    static void startTsa() throws Exception {
        https = TestTsa.start("--https");
        // This TSA refuses clients that present no certificate, as mutualTlsNeedsClientKeyStore
        // shows.
        mutual = TestTsa.start("--https", "--client-auth", "--key", "rsa");
        // One imprint is reused; each request still gets its own timestamp.
        imprint = CreateMessageImprint.WITH_SM3_AND.sourceMessage("https".getBytes(StandardCharsets.UTF_8));
    }

    @AfterAll
    static void stopTsa() {
        https.tsa.stop();
        mutual.tsa.stop();
    }

    /**
     * The trust store path may be null here, so a test can set it again later or leave it out.
     */
    static TSClientFactory.BuilderWithHttps builder(String url, SSLProtocolEnum protocol, String trustStore) throws Exception {
        return new TSClientFactory.BuilderWithHttps(url).sslProtocol(protocol).jksTrustStore(trustStore, PASSWORD);
    }

    @Test
    void oneWayTlsChecksHostname() throws Exception {
        // The URL names localhost, so the default hostname check passes.
        assertVerifiedTimestamp(builder(https.url(), SSLProtocolEnum.TLSv1_2, https.file("trust.jks")).build(), https, imprint);

        // Swapping in the IP address makes the host in the URL differ from localhost while the
        // server stays the same.
        String byAddress = https.url().replace("localhost", "127.0.0.1");
        TSClient checked = builder(byAddress, SSLProtocolEnum.TLSv1_2, https.file("trust.jks")).build();
        // With hostname checking left on, the mismatch surfaces as an HTTP send/receive failure
        // rather than a TLS-specific code.
        assertCode(TSAErrorCode.serverUrlSendReceivedHTTPFailure, () -> checked.requestTimestamp(imprint));
        // Turning the check off lets the same address succeed, here over TLSv1.3, so both protocol
        // versions are exercised.
        assertVerifiedTimestamp(builder(byAddress, SSLProtocolEnum.TLSv1_3, https.file("trust.jks")).checkHostname(false).build(), https, imprint);
    }

    @Test
    void mutualTlsNeedsClientKeyStore() throws Exception {
        TSClientFactory.BuilderWithHttps withKey = builder(mutual.url(), SSLProtocolEnum.TLSv1_2, mutual.file("trust.jks"));
        assertVerifiedTimestamp(withKey.jksKeyStore(mutual.file("client.jks"), PASSWORD).build(), mutual, imprint);

        TSClient withoutKey = builder(mutual.url(), SSLProtocolEnum.TLSv1_2, mutual.file("trust.jks")).build();
        // Without the key store the handshake is refused, and it is reported under the same code
        // as other transport errors.
        assertCode(TSAErrorCode.serverUrlSendReceivedHTTPFailure, () -> withoutKey.requestTimestamp(imprint));
    }

    @Test
    void gmTlsWithBksStores() throws Exception {
        // For GMTLSv1_1 the jks-named builder methods take the .bks files.
        assertVerifiedTimestamp(builder(https.url(), SSLProtocolEnum.GMTLSv1_1, https.file("trust.bks")).build(), https, imprint);
        TSClientFactory.BuilderWithHttps withKey = builder(mutual.url(), SSLProtocolEnum.GMTLSv1_1, mutual.file("trust.bks"));
        assertVerifiedTimestamp(withKey.jksKeyStore(mutual.file("client.bks"), PASSWORD).build(), mutual, imprint);
    }

    @Test
    void timestampClientTakesConfiguredOrOwnContext() throws Exception {
        // The config takes the protocol as text and has no key store, which is enough for the
        // one-way https TSA.
        TimestampConfig config = new TimestampConfig().setSslProtocol("TLSv1.2")
                .setJksTrustFilePath(https.file("trust.jks")).setJksTruestFilePassword(PASSWORD);
        TimestampClient client = TimestampFactory.newTimestampClient(config);
        // The one-argument form builds its connection from the SSL settings in the config.
        client.setTimestampURL(https.url());
        assertNotNull(client.requestTimestamp(HashAlgorithm.SM3, imprint.getHashedMessage()));

        // An https URL with a null context is refused before anything is sent.
        assertCode(TSAErrorCode.serverUrlHTTPSRequireSSLContext, () -> client.setTimestampURL(https.url(), null));

        KeyStore trust = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(https.file("trust.jks"))) {
            trust.load(in, PASSWORD.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        // No key managers are given because the https TSA does not ask for a client certificate;
        // trust comes from the same trust.jks.
        SSLContext own = SSLContext.getInstance("TLS");
        own.init(null, tmf.getTrustManagers(), null);
        // This context replaces the one built from the config for later requests on this client.
        client.setTimestampURL(https.url(), own);
        assertNotNull(client.requestTimestamp(imprint));

        // The wrapped factory is exercised through both overloads, by host name and by
        // InetAddress, against the TSA's port; try-with-resources closes both sockets.
        TscSocketFactory factory = new TscSocketFactory(own.getSocketFactory());
        int port = https.tsa.getPort();
        try (Socket byName = factory.createSocket("localhost", port);
                Socket byAddress = factory.createSocket(InetAddress.getLoopbackAddress(), port)) {
            assertTrue(byName.isConnected() && byAddress.isConnected());
        }
    }

    @Test
    void propertiesKeysSetUpMutualTls() throws Exception {
        // The key store password is written encrypted and the trust store password plain, so both
        // forms are accepted for the SSL keys.
        File file = new File(mutual.dir, "https.properties");
        String text = "timestamp.http.url=" + mutual.url() + "\n"
                + "timestamp.ssl.protocol=TLSv1.2\n"
                + "timestamp.ssl.jksTrustFilePath=" + mutual.file("trust.jks").replace('\\', '/') + "\n"
                + "timestamp.ssl.jksTrustFilePassword=" + PASSWORD + "\n"
                + "timestamp.ssl.jksKeyStoreFilePath=" + mutual.file("client.jks").replace('\\', '/') + "\n"
                + "timestamp.ssl.jksKeyStoreFilePassword=ENCRYPT@" + TscPasswordTool.encryptPassword(PASSWORD) + "\n";
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        assertVerifiedTimestamp(TSClientFactory.buildWithConfigFile(file.getPath()), mutual, imprint);
    }

    @Test
    void builderChecksMissingSettings() throws Exception {
        // The http scheme is refused as soon as the builder is constructed, before any other
        // setting.
        assertCode(TSAErrorCode.serverUrlInvalidMalformedURL, () -> new TSClientFactory.BuilderWithHttps(mutual.url().replace("https", "http")));
        // With no trust store set, build fails with the path-missing code.
        assertCode(TSAErrorCode.httpsSSLTrustManagerFilePathMissing,
                () -> new TSClientFactory.BuilderWithHttps(mutual.url()).sslProtocol(SSLProtocolEnum.TLSv1_2).build());
        // A trust store path with a null password fails with the password-missing code instead.
        assertCode(TSAErrorCode.httpsSSLTrustManagerFilePasswordMissing, () -> builder(mutual.url(), SSLProtocolEnum.TLSv1_2, null)
                .jksTrustStore(mutual.file("trust.jks"), null).build());
        // The trust store is set but no protocol, so build has no protocol to fall back on.
        assertCode(TSAErrorCode.sslProtocolInvalid,
                () -> new TSClientFactory.BuilderWithHttps(mutual.url()).jksTrustStore(mutual.file("trust.jks"), PASSWORD).build());
    }
}
