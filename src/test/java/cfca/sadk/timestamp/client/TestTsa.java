package cfca.sadk.timestamp.client;

import cfca.sadk.timestamp.client.api.TSClient;
import cfca.sadk.timestamp.client.bean.MessageImprint;
import cfca.sadk.timestamp.exception.TSAErrorCode;
import cfca.sadk.timestamp.exception.TSAException;
import cfca.sadk.timestamp.stub.TsaStub;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.function.Executable;

/** The stand-in TSA started in-process on a free port, with its files in a temporary folder. */
final class TestTsa {

    final TsaStub tsa;

    final File dir;

    private TestTsa(TsaStub tsa, File dir) {
        this.tsa = tsa;
        this.dir = dir;
    }

    /**
     * Port 0 gives a free port, and each TSA gets its own temporary folder; the caller's options
     * follow these two.
     */
    static TestTsa start(String... options) throws Exception {
        File dir = Files.createTempDirectory("tsa").toFile();
        List<String> args = new ArrayList<>(Arrays.asList("--port", "0", "--dir", dir.getPath()));
        args.addAll(Arrays.asList(options));
        return new TestTsa(TsaStub.start(args.toArray(new String[0])), dir);
    }

    String url() {
        return tsa.getUrl();
    }

    String file(String name) {
        return new File(dir, name).getPath();
    }

    /** with the TSA's ca.cer as trust cert, a requested timestamp verifies */
    static void assertVerifiedTimestamp(TSClient client, TestTsa tsa, MessageImprint imprint) throws Exception {
        // Changes the client's own trust, so later calls on this client also use ca.cer.
        client.currentTimestampTrustCerts().setTrustCertPath(tsa.file("ca.cer"));
        Assertions.assertTrue(client.verifyTimestamp(client.requestTimestamp(imprint).getTimestampResponseBytes()));
    }

    /** asserts that the call fails with a TSAException of this code */
    static TSAException assertCode(TSAErrorCode code, Executable call) {
        TSAException e = Assertions.assertThrows(TSAException.class, call);
        // On a code mismatch the exception message is shown.
        Assertions.assertEquals(code, e.getErrorCode(), e.getMessage());
        return e;
    }
}
