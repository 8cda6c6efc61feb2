/*
 * Tests how the trust cert and CRL settings decide whether verification passes, and how a response
 * without the TSA certificate can still be checked. Both tests run against SM2 and RSA TSAs, each
 * with ca.cer, tsa.cer, crl.crl and revoked.crl in its folder. Trust is changed on a live client
 * between checks, so each assertion depends on the settings made just before it.
 */
package cfca.sadk.timestamp.client;

import static cfca.sadk.timestamp.client.TestTsa.assertCode;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cfca.sadk.timestamp.client.api.CreateMessageImprint;
import cfca.sadk.timestamp.client.api.TSClient;
import cfca.sadk.timestamp.client.api.Timestamp;
import cfca.sadk.timestamp.client.api.TimestampClient;
import cfca.sadk.timestamp.client.api.TimestampConfig;
import cfca.sadk.timestamp.client.api.TimestampHelper;
import cfca.sadk.timestamp.client.bean.HashAlgorithm;
import cfca.sadk.timestamp.client.bean.MessageImprint;
import cfca.sadk.timestamp.exception.TSAErrorCode;
import cfca.sadk.x509.certificate.X509CRLFile;
import cfca.sadk.x509.certificate.X509Cert;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class TrustVerificationTest {

    static final byte[] TEXT = "trust".getBytes(StandardCharsets.UTF_8);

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

    @ParameterizedTest
    @ValueSource(strings = {"sm2", "rsa"})
    void trustCertAndCrlDecideVerification(String key) throws Exception {
        TestTsa tsa = "sm2".equals(key) ? sm2 : rsa;
        MessageImprint imprint = CreateMessageImprint.WITH_SM3_AND.sourceMessage(TEXT);
        TSClient client = new TSClientFactory.BuilderWithHttp(tsa.url())
                .trustCertPath(tsa.file("ca.cer")).trustCRLPath(tsa.file("crl.crl")).build();
        // The stored bytes are verified again below under each change of trust.
        byte[] stored = client.requestTimestamp(imprint).getTimestampResponseBytes();
        assertTrue(client.verifyTimestamp(stored));

        // the same trust serves the client's own check of each response and verifyTimestamp
        BusinessTrustCerts trust = client.currentTimestampTrustCerts();
        trust.setTrustCRLPath(tsa.file("revoked.crl"));
        // With the revoking CRL, both the stored bytes and a fresh request fail as revoked.
        assertCode(TSAErrorCode.timeStampTokenSignedCertIsRevoked, () -> client.verifyTimestamp(stored));
        assertCode(TSAErrorCode.timeStampTokenSignedCertIsRevoked, () -> client.requestTimestamp(imprint));

        trust.setTrustCRL(new X509CRLFile(tsa.file("crl.crl"), true));
        // tsa.cer in place of ca.cer fails the signer certificate's signature check.
        trust.setTrustCertPath(tsa.file("tsa.cer"));
        assertCode(TSAErrorCode.timeStampTokenSignedCertInvalidSignature, () -> client.verifyTimestamp(stored));

        // Setting the certificate as an object restores the trust that ca.cer gave by path.
        trust.setTrustCert(new X509Cert(tsa.file("ca.cer")));
        assertTrue(client.verifyTimestamp(stored));
        // A path that does not exist is refused at the time it is set.
        assertCode(TSAErrorCode.businessTrustCertFileInvalid, () -> trust.setTrustCertPath(tsa.file("missing.cer")));
    }

    @ParameterizedTest
    @ValueSource(strings = {"sm2", "rsa"})
    void responseWithoutCertNeedsSignCert(String key) throws Exception {
        TestTsa tsa = "sm2".equals(key) ? sm2 : rsa;
        TimestampClient client = TimestampFactory.newTimestampClient(new TimestampConfig().setHttpURL(tsa.url()));
        client.currentBusinessTrustCerts().setTrustCertPath(tsa.file("ca.cer"));
        client.setRequiredCertOptional(false);
        // With certReq off the response carries no certificate, and without one the client's check
        // fails.
        assertCode(TSAErrorCode.timestampClientResponseSignedDataOrSignedCertInvalid,
                () -> client.requestTimestamp(HashAlgorithm.SM3, TEXT));

        X509Cert tsaCert = new X509Cert(tsa.file("tsa.cer"));
        // The given TSA certificate replaces the missing one, so the check passes while the
        // timestamp still holds no certificate.
        client.setSignCert(tsaCert);
        Timestamp timestamp = client.requestTimestamp(HashAlgorithm.SM3, TEXT);
        assertNull(timestamp.getTimestampCert());

        TimestampHelper helper = TimestampFactory.newTimestampHelper();
        // The helper returns false here rather than throwing; once given the sign cert, the same
        // bytes verify.
        assertFalse(helper.verifyTimestamp(timestamp.getTimestampResponseBytes()));
        helper.setSignCert(tsaCert);
        assertTrue(helper.verifyTimestamp(timestamp.getTimestampResponseBytes()));
    }
}
