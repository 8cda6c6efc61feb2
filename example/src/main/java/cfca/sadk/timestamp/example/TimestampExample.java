/*
 * Runs one timestamp round trip from the command line. It builds a client from the TSA URL and
 * trust certificate path, timestamps the UTF-8 bytes of the text with SM3, and prints the time and
 * the TSA certificate's serial and subject. It then passes the raw response back to
 * verifyTimestamp and getTimestamp, so a stored response is checked and read again without a new
 * request.
 */
package cfca.sadk.timestamp.example;

import cfca.sadk.timestamp.client.TSClientFactory;
import cfca.sadk.timestamp.client.api.CreateMessageImprint;
import cfca.sadk.timestamp.client.api.TSClient;
import cfca.sadk.timestamp.client.api.Timestamp;

import java.nio.charset.StandardCharsets;

/**
 * Requests a timestamp on a text with SM3, then verifies and parses the response again.
 * Usage: TimestampExample TSA_URL TRUST_CERT_PATH TEXT
 */
public final class TimestampExample {

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: TimestampExample TSA_URL TRUST_CERT_PATH TEXT");
            // Exit code 2 marks wrong usage, before any client is built.
            System.exit(2);
        }
        TSClient client = new TSClientFactory.BuilderWithHttp(args[0]).trustCertPath(args[1]).build();

        Timestamp timestamp = client.requestTimestamp(
                CreateMessageImprint.WITH_SM3_AND.sourceMessage(args[2].getBytes(StandardCharsets.UTF_8)));
        System.out.println("timestamp time:   " + timestamp.getTimestampTimeText());
        System.out.println("TSA cert serial:  " + timestamp.getTimestampCert().getStringSerialNumber());
        System.out.println("TSA cert subject: " + timestamp.getTimestampCert().getSubject());

        // These DER bytes are the same response that was just received, so the two calls below
        // work on stored data only.
        byte[] response = timestamp.getTimestampResponseBytes();
        System.out.println("verifyTimestamp:  " + client.verifyTimestamp(response));
        System.out.println("getTimestamp:     " + client.getTimestamp(response).getTimestampTimeText());
    }
}
