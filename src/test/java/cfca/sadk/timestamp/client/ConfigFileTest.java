/*
 * Checks that a properties file on disk configures each client entry point. The entry points are
 * TSClientFactory.buildWithConfigFile, TimestampFactory.newTimestampClient (by path or by
 * TimestampConfig) and TimestampConfig itself, and the password may be stored as "ENCRYPT@"
 * followed by the output of TscPasswordTool.encryptPassword. One TSA requiring user u and password
 * p is started before all tests and stopped after them. Every test that writes a file shares it,
 * and configFile points each file at that TSA's ca.cer and crl.crl. Other tests cover the shipped
 * default config, printed settings without passwords, and refusal of a missing file, a damaged
 * encrypted password and a non-HTTP URL.
 */
package cfca.sadk.timestamp.client;

import static cfca.sadk.timestamp.client.TestTsa.assertCode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cfca.sadk.timestamp.client.api.CreateMessageImprint;
import cfca.sadk.timestamp.client.api.TSClient;
import cfca.sadk.timestamp.client.api.Timestamp;
import cfca.sadk.timestamp.client.api.TimestampConfig;
import cfca.sadk.timestamp.client.bean.HashAlgorithm;
import cfca.sadk.timestamp.client.utils.TscPasswordTool;
import cfca.sadk.timestamp.exception.TSAErrorCode;
import cfca.sadk.timestamp.exception.TSAException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfigFileTest {

    static final byte[] TEXT = "config".getBytes(StandardCharsets.UTF_8);

    /**
     * Shared by every test here; its credentials must match the username line written by
     * configFile and the password value passed to it.
     */
    static TestTsa auth;

    @BeforeAll
    static void startTsa() throws Exception {
        auth = TestTsa.start("--user", "u", "--password", "p");
    }

    @AfterAll
    static void stopTsa() {
        auth.tsa.stop();
    }

    /**
     * System.nanoTime in the name gives each call its own file, so tests in the same folder do not
     * overwrite each other's settings.
     */
    static String configFile(String url, String password) throws Exception {
        File file = new File(auth.dir, "timestamp-" + System.nanoTime() + ".properties");
        // Windows separators are turned into forward slashes so the values carry no backslashes,
        // which properties syntax reads as escapes.
        String text = "timestamp.http.url=" + url + "\n"
                + "timestamp.http.auth.username=u\n"
                + "timestamp.http.auth.password=" + password + "\n"
                + "timestamp.business.trustCertPath=" + auth.file("ca.cer").replace('\\', '/') + "\n"
                + "timestamp.business.trustCRLPath=" + auth.file("crl.crl").replace('\\', '/') + "\n";
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    @Test
    void fileWithEncryptedPasswordDrivesEachEntryPoint() throws Exception {
        // The file holds only the encrypted form of "p", so every entry point below must decrypt
        // it to pass the TSA's basic authentication.
        String path = configFile(auth.url(), "ENCRYPT@" + TscPasswordTool.encryptPassword("p"));

        TSClient tsClient = TSClientFactory.buildWithConfigFile(path);
        Timestamp timestamp = tsClient.requestTimestamp(CreateMessageImprint.WITH_SM3_AND.sourceMessage(TEXT));
        // The same client that requested also verifies the bytes, using the trust cert and CRL
        // taken from the file.
        assertTrue(tsClient.verifyTimestamp(timestamp.getTimestampResponseBytes()));

        TimestampFactory.newTimestampClient(path).requestTimestamp(HashAlgorithm.SM3, TEXT);
        TimestampConfig config = new TimestampConfig(path);
        // The getter already returns the plain password, so decryption happens when the config is
        // built.
        assertEquals("p", config.getHttpAuthInfoConf().getHttpAuthPassword());
        TimestampFactory.newTimestampClient(config).requestTimestamp(HashAlgorithm.SHA256, TEXT);
    }

    @Test
    void defaultConfigReadsShippedFile() throws Exception {
        TimestampConfig config = TimestampConfig.buildDefaultTimestampConfig();
        // These expectations are tied to the contents of the shipped default file; changing that
        // file means changing these two lines.
        assertEquals("http://127.0.0.1:8318/tsa", config.getCommonConf().getHttpURL());
        assertEquals("target/tsa/ca.cer", config.getHttpAuthInfoConf().getBusinessTrustCertPath());
    }

    @Test
    void printedSettingsHidePasswords() {
        TimestampConfig config = new TimestampConfig().setHttpAuthPassword("authSecret")
                .setJksTruestFilePassword("trustSecret").setJksKeyStoreFilePassword("keySecret");
        // String concatenation calls toString on both setting objects, which is what a log line
        // would print.
        String printed = config.getHttpAuthInfoConf() + " " + config.getSslLayeredConf();
        for (String secret : new String[] {"authSecret", "trustSecret", "keySecret"}) {
            // The whole printed text is the failure message, so a leaked value is visible at once.
            assertFalse(printed.contains(secret), printed);
        }
    }

    @Test
    void passwordRoundTripAndDamagedValue() throws Exception {
        String encrypted = TscPasswordTool.encryptPassword("secret");
        assertEquals("secret", TscPasswordTool.readPassword("ENCRYPT@" + encrypted, "password"));
        // A value without the ENCRYPT@ prefix comes back unchanged.
        assertEquals("plain", TscPasswordTool.readPassword("plain", "password"));

        // The last four characters are replaced by "%%%%", so the value keeps its length but can
        // no longer be decrypted.
        String path = configFile(auth.url(), "ENCRYPT@" + encrypted.substring(0, encrypted.length() - 4) + "%%%%");
        TSAException e = assertThrows(TSAException.class, () -> new TimestampConfig(path));
        // Loading fails while the config is built, and the message names the field, so the faulty
        // setting can be found.
        assertTrue(e.getMessage().contains("httpAuthPassword"), e.getMessage());
    }

    @Test
    void missingFileAndMalformedUrlAreRefused() throws Exception {
        String missing = new File(auth.dir, "missing.properties").getPath();
        // The file is never created; each of the three entry points reports the same code.
        assertCode(TSAErrorCode.timestampConfigLoadFailure, () -> new TimestampConfig(missing));
        assertCode(TSAErrorCode.timestampConfigLoadFailure, () -> TimestampFactory.newTimestampClient(missing));
        assertCode(TSAErrorCode.timestampConfigLoadFailure, () -> TSClientFactory.buildWithConfigFile(missing));

        String ftp = configFile("ftp://127.0.0.1/tsa", "p");
        TSAException e = assertThrows(TSAException.class, () -> TSClientFactory.buildWithConfigFile(ftp));
        // The ftp scheme is refused when the client is built, and the message quotes the rejected
        // URL.
        assertTrue(e.getMessage().contains("ftp://127.0.0.1/tsa"), e.getMessage());
    }
}
