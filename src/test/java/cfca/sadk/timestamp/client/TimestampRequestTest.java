/*
 * Tests timestamp requests over HTTP to two TSAs, one signing with SM2 and one with RSA. It covers
 * building message imprints, the nonce and certReq options, the policy mode, verifying and parsing
 * stored response bytes, checks the client makes before sending, and TSA rejections reported by
 * status text. The client helper builds a TimestampClient from a URL alone, and each call returns
 * a new client. Options changed in one test therefore do not carry over to another.
 */
package cfca.sadk.timestamp.client;

import static cfca.sadk.timestamp.client.TestTsa.assertCode;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cfca.sadk.org.bouncycastle.crypto.digests.SHA256Digest;
import cfca.sadk.timestamp.client.api.CreateMessageImprint;
import cfca.sadk.timestamp.client.api.Timestamp;
import cfca.sadk.timestamp.client.api.TimestampClient;
import cfca.sadk.timestamp.client.api.TimestampConfig;
import cfca.sadk.timestamp.client.api.TimestampHelper;
import cfca.sadk.timestamp.client.bean.HashAlgorithm;
import cfca.sadk.timestamp.client.bean.MessageImprint;
import cfca.sadk.timestamp.client.bean.TSARequestPolicy;
import cfca.sadk.timestamp.exception.TSAErrorCode;
import cfca.sadk.timestamp.exception.TSAException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class TimestampRequestTest {

    static final byte[] TEXT = "hello timestamp".getBytes(StandardCharsets.UTF_8);

    static TestTsa sm2;

    static TestTsa rsa;

    @BeforeAll
    static void startTsa() throws Exception {
        sm2 = TestTsa.start("--key", "sm2");
        rsa = TestTsa.start("--key", "rsa");
    }

    @AfterAll
    static void stopTsa() {
        sm2.tsa.stop();
        rsa.tsa.stop();
    }

    static TimestampClient client(TestTsa tsa) throws TSAException {
        return TimestampFactory.newTimestampClient(new TimestampConfig().setHttpURL(tsa.url()));
    }

    @Test
    void messageImprintFromBytesStreamAndHashAgree() throws Exception {
        // A reference SHA-256 computed with the bundled digest must equal the imprint's hashed
        // bytes.
        SHA256Digest sha256 = new SHA256Digest();
        sha256.update(TEXT, 0, TEXT.length);
        byte[] hash = new byte[32];
        sha256.doFinal(hash, 0);
        assertArrayEquals(hash, CreateMessageImprint.WITH_SHA256_AND.sourceMessage(TEXT).getHashedMessage());

        // SM3 and SHA256 both give 32 bytes; imprints built from bytes and from a stream must hash
        // alike.
        for (CreateMessageImprint create : new CreateMessageImprint[] {CreateMessageImprint.WITH_SM3_AND, CreateMessageImprint.WITH_SHA256_AND}) {
            MessageImprint fromBytes = create.sourceMessage(TEXT);
            MessageImprint fromStream = create.sourceStream(new ByteArrayInputStream(TEXT));
            // An imprint built from an existing hash keeps the same algorithm as the one it came
            // from.
            MessageImprint fromHash = create.hashedMessage(fromBytes.getHashedMessage());
            assertEquals(32, fromBytes.getHashedMessage().length);
            assertArrayEquals(fromBytes.getHashedMessage(), fromStream.getHashedMessage());
            assertEquals(fromBytes.getHashAlgorithm(), fromHash.getHashAlgorithm());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"sm2", "rsa"})
    void requestOverHttpHonoursNonceAndCertReq(String key) throws Exception {
        // The parameter picks the TSA, so one body runs against both signing keys.
        TimestampClient client = client("sm2".equals(key) ? sm2 : rsa);
        MessageImprint imprint = CreateMessageImprint.WITH_SM3_AND.sourceMessage(TEXT);
        long now = System.currentTimeMillis();

        Timestamp timestamp = client.requestTimestamp(imprint);
        // The time must lie within 60 s of the clock read before the request; for example now
        // 1,000,000 ms and a time of 1,030,000 ms differ by 30,000 ms, which passes.
        assertTrue(Math.abs(timestamp.getTimestampTime().getTime() - now) < 60000);
        assertArrayEquals(imprint.getHashedMessage(), timestamp.getMessageImprint().getHashedMessage());
        // By default a nonce is sent and the certificate is requested, so both come back in the
        // response.
        assertNotNull(timestamp.getTstInfo().getNonce());
        assertNotNull(timestamp.getTimestampCert());

        client.setRequiredNonceOptional(false);
        client.setRequiredCertOptional(false);
        // With no certificate in the response the client's own check would fail (see
        // TrustVerificationTest), so verification is switched off for this request.
        client.setTimestampVerify(false);
        timestamp = client.requestTimestamp(HashAlgorithm.SHA256, TEXT);
        assertNull(timestamp.getTstInfo().getNonce());
        assertNull(timestamp.getTimestampCert());
        // The algorithm passed with the data is the one recorded in the response imprint.
        assertEquals(HashAlgorithm.SHA256, timestamp.getMessageImprint().getHashAlgorithm());
    }

    @Test
    void policyModeGoesIntoRequestAndResponse() throws Exception {
        TimestampClient client = client(sm2);
        // Mode 1 puts the STANDARD policy OID into the request, and the TSA answers with the same
        // policy id.
        Timestamp timestamp = client.requestTimestamp(TSARequestPolicy.STANDARD.version, HashAlgorithm.SM3, TEXT);
        assertEquals(TSARequestPolicy.STANDARD.policyOid, timestamp.getTstInfo().getPolicyId());
    }

    @Test
    void verifyAndParseStoredResponse() throws Exception {
        // The stream overload yields bytes that are stored and then checked offline below.
        Timestamp requested = client(rsa).requestTimestamp(HashAlgorithm.SM3, new ByteArrayInputStream(TEXT));
        byte[] stored = requested.getTimestampResponseBytes();

        // A helper made without any config verifies and parses the stored bytes.
        TimestampHelper helper = TimestampFactory.newTimestampHelper();
        assertTrue(helper.verifyTimestamp(stored));
        Timestamp parsed = helper.getTimestamp(stored);
        assertEquals(requested.getTimestampTimeText(), parsed.getTimestampTimeText());
        assertArrayEquals(requested.getMessageImprint().getHashedMessage(), parsed.getMessageImprint().getHashedMessage());
        assertEquals(requested.getTimestampCert().getSerialNumber(), parsed.getTimestampCert().getSerialNumber());

        // The copy keeps stored intact; flipping the lowest bit of the last byte is reported as an
        // invalid signature, not as a parse error.
        byte[] altered = stored.clone();
        altered[altered.length - 1] ^= 0x01;
        assertCode(TSAErrorCode.timeStampTokenSignedDataInvalidSignature, () -> helper.verifyTimestamp(altered));
    }

    @Test
    void clientChecksBeforeRequest() throws Exception {
        TimestampClient client = client(sm2);
        // The cast chooses the MessageImprint overload for the null argument.
        assertCode(TSAErrorCode.timestampClientMissingMessageImprint, () -> client.requestTimestamp((MessageImprint) null));
        assertCode(TSAErrorCode.timestampClientMessageImprintMissingAlgorithm,
                () -> client.requestTimestamp(new MessageImprint(null, new byte[32])));
        assertCode(TSAErrorCode.timestampClientMessageImprintMissingHashedMessage,
                () -> client.requestTimestamp(new MessageImprint(HashAlgorithm.SM3, null)));
        // A 20-byte hash declared as SHA256, which expects 32 bytes, is refused before sending.
        assertCode(TSAErrorCode.timestampClientMessageImprintInvalid,
                () -> client.requestTimestamp(CreateMessageImprint.WITH_SHA256_AND.hashedMessage(new byte[20])));
        // A client made without the test flag refuses MD5TEST itself.
        assertCode(TSAErrorCode.timestampClientMessageImprintInvalidHashAlgorithm,
                () -> client.requestTimestamp(HashAlgorithm.MD5TEST, TEXT));
        // 99 matches no TSARequestPolicy version, so there is no mode to send.
        assertCode(TSAErrorCode.timestampClientMissingPolicyMode, () -> client.requestTimestamp(99, HashAlgorithm.SM3, TEXT));
        assertCode(TSAErrorCode.timestampClientMissingHashAlgorithm, () -> client.requestTimestamp(null, TEXT));

        TimestampClient noUrl = TimestampFactory.newTimestampClient();
        // A client created without config has no URL to send to.
        assertCode(TSAErrorCode.timestampClientRequesterNotSetting, () -> noUrl.requestTimestamp(HashAlgorithm.SM3, TEXT));
    }

    @Test
    void tsaRejectionsAreReported() throws Exception {
        // This TSA uses a different policy, so a request in STANDARD mode is rejected.
        TestTsa otherPolicy = TestTsa.start("--key", "sm2", "--policy", "2.999.3161.2");
        // finally stops the extra TSA even when an assertion fails.
        try {
            TimestampClient client = client(otherPolicy);
            client.setTimestampMode(TSARequestPolicy.STANDARD);
            TSAException e = assertCode(TSAErrorCode.timestampClientResponseFailure, () -> client.requestTimestamp(HashAlgorithm.SM3, TEXT));
            // The TSA's failure text unacceptedPolicy reaches the exception message.
            assertTrue(e.getMessage().contains("unacceptedPolicy"), e.getMessage());
        } finally {
            otherPolicy.tsa.stop();
        }

        // The second argument lets this client send MD5TEST, so the rejection comes from the TSA
        // as badAlg instead of from the client.
        TimestampClient testRunner = TimestampFactory.newTimestampClient(new TimestampConfig().setHttpURL(sm2.url()), true);
        TSAException e = assertCode(TSAErrorCode.timestampClientResponseFailure, () -> testRunner.requestTimestamp(HashAlgorithm.MD5TEST, TEXT));
        assertTrue(e.getMessage().contains("badAlg"), e.getMessage());
    }
}
