// Stand-in time-stamp server (TSA) for tries and tests: a small RFC 3161 server over the JDK's HttpServer /
// HttpsServer and BouncyCastle's tsp generators. It is not CFCA's TSA.
//
//   java -jar tsa-stub.jar --port PORT --dir DIR [--key sm2|rsa] [--policy OID] [--user NAME --password PW]
//                          [--https [--client-auth]]
//
// At start it makes a CA and a TSA signing cert and writes to DIR: ca.cer (trust cert), tsa.cer, crl.crl (empty CRL
// of the CA), revoked.crl (revokes tsa.cer); with --https also trust.jks/.bks and client.jks/.bks (password changeit).
// POST application/timestamp-query gets a timestamp reply; POST text/plain;charset=utf-8 gets the same bytes back.
package cfca.sadk.timestamp.stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public final class TsaStub {

    /** the policy the stand-in applies when the request names none, and the one it accepts by default */
    public static final String DEFAULT_POLICY = "2.999.3161.1";

    private static final Provider BC = new BouncyCastleProvider();

    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    private static final Set<ASN1ObjectIdentifier> ACCEPTED_ALGORITHMS = new HashSet<ASN1ObjectIdentifier>(Arrays.asList(
            GMObjectIdentifiers.sm3, OIWObjectIdentifiers.idSHA1, NISTObjectIdentifiers.id_sha256, NISTObjectIdentifiers.id_sha512));

    private final HttpServer server;

    private final String url;

    private final AtomicLong serialNumber = new AtomicLong(System.currentTimeMillis());

    private KeyPair tsaKey;

    private X509Certificate tsaCert;

    private String signatureAlgorithm;

    private String policy = DEFAULT_POLICY;

    private String basicAuthorization;

    public static void main(String[] args) throws Exception {
        TsaStub tsa = start(args);
        System.out.println(tsa.getUrl());
    }

    /** starts the stand-in with the command line's options; --port 0 takes a free port */
    public static TsaStub start(String... args) throws Exception {
        return new TsaStub(args);
    }

    private TsaStub(String[] args) throws Exception {
        int port = 0;
        File dir = null;
        String key = "sm2";
        String user = null;
        String password = null;
        boolean https = false;
        boolean clientAuth = false;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if ("--https".equals(arg)) {
                https = true;
            } else if ("--client-auth".equals(arg)) {
                clientAuth = true;
            } else if (i + 1 < args.length && arg.startsWith("--")) {
                String value = args[++i];
                if ("--port".equals(arg)) {
                    port = Integer.parseInt(value);
                } else if ("--dir".equals(arg)) {
                    dir = new File(value);
                } else if ("--key".equals(arg)) {
                    key = value;
                } else if ("--policy".equals(arg)) {
                    policy = value;
                } else if ("--user".equals(arg)) {
                    user = value;
                } else if ("--password".equals(arg)) {
                    password = value;
                } else {
                    throw new IllegalArgumentException("unknown option: " + arg);
                }
            } else {
                throw new IllegalArgumentException("unknown option: " + arg);
            }
        }
        if (dir == null || !("sm2".equals(key) || "rsa".equals(key))) {
            throw new IllegalArgumentException("usage: --port PORT --dir DIR [--key sm2|rsa] [--policy OID]"
                    + " [--user NAME --password PW] [--https [--client-auth]]");
        }
        if (user != null) {
            basicAuthorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        }
        dir.mkdirs();
        // Each start generates fresh CA and TSA keys and overwrites ca.cer, tsa.cer and both CRLs
        // in DIR. A production TSA keeps one long-lived signing key. Here, trust files saved from
        // an earlier run do not verify tokens from a new run, and the reverse also holds.
        makeCertificates(dir, "sm2".equals(key));

        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        if (https) {
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            final boolean needClientAuth = clientAuth;
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(makeTlsFiles(dir)) {
                @Override
                public void configure(HttpsParameters params) {
                    SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
                    parameters.setNeedClientAuth(needClientAuth);
                    params.setSSLParameters(parameters);
                }
            });
            server = httpsServer;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/tsa", this::handle);
        server.start();
        url = (https ? "https://localhost:" : "http://127.0.0.1:") + server.getAddress().getPort() + "/tsa";
    }

    public String getUrl() {
        return url;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void makeCertificates(File dir, boolean sm2) throws Exception {
        signatureAlgorithm = sm2 ? "SM3WITHSM2" : "SHA256WITHRSA";
        KeyPair caKey = newKeyPair(sm2);
        tsaKey = newKeyPair(sm2);
        long now = System.currentTimeMillis();
        long day = 24L * 3600 * 1000;
        X500Name caName = new X500Name("CN=Stub TSA CA,O=Stub,C=CN");

        JcaX509v3CertificateBuilder ca = new JcaX509v3CertificateBuilder(caName, BigInteger.ONE,
                new Date(now - day), new Date(now + 3650 * day), caName, caKey.getPublic());
        ca.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        ca.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        X509CertificateHolder caCert = ca.build(signer(caKey.getPrivate()));

        JcaX509v3CertificateBuilder tsa = new JcaX509v3CertificateBuilder(caName, BigInteger.valueOf(now),
                new Date(now - 3600 * 1000), new Date(now + 365 * day), new X500Name("CN=Stub TSA,O=Stub,C=CN"), tsaKey.getPublic());
        tsa.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        tsa.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        tsaCert = new JcaX509CertificateConverter().setProvider(BC).getCertificate(tsa.build(signer(caKey.getPrivate())));

        write(new File(dir, "ca.cer"), caCert.getEncoded());
        write(new File(dir, "tsa.cer"), tsaCert.getEncoded());
        X509v2CRLBuilder crl = new X509v2CRLBuilder(caName, new Date(now));
        crl.setNextUpdate(new Date(now + 30 * day));
        write(new File(dir, "crl.crl"), crl.build(signer(caKey.getPrivate())).getEncoded());
        crl.addCRLEntry(tsaCert.getSerialNumber(), new Date(now), CRLReason.keyCompromise);
        write(new File(dir, "revoked.crl"), crl.build(signer(caKey.getPrivate())).getEncoded());
    }

    /** a self-signed RSA server cert for DNS name localhost only, a client cert, and the client's stores */
    private SSLContext makeTlsFiles(File dir) throws Exception {
        KeyPair serverKey = newKeyPair(false);
        X509Certificate serverCert = selfSigned(serverKey, "CN=localhost,O=Stub TSA", true);
        KeyPair clientKey = newKeyPair(false);
        X509Certificate clientCert = selfSigned(clientKey, "CN=Stub TSA Client", false);

        for (String type : new String[] {"JKS", "BKS"}) {
            KeyStore trust = "BKS".equals(type) ? KeyStore.getInstance(type, BC) : KeyStore.getInstance(type);
            trust.load(null, null);
            trust.setCertificateEntry("tsa-server", serverCert);
            store(trust, new File(dir, "trust." + type.toLowerCase()));
            KeyStore client = "BKS".equals(type) ? KeyStore.getInstance(type, BC) : KeyStore.getInstance(type);
            client.load(null, null);
            client.setKeyEntry("client", clientKey.getPrivate(), STORE_PASSWORD, new X509Certificate[] {clientCert});
            store(client, new File(dir, "client." + type.toLowerCase()));
        }

        KeyStore serverKeys = KeyStore.getInstance("JKS");
        serverKeys.load(null, null);
        serverKeys.setKeyEntry("server", serverKey.getPrivate(), STORE_PASSWORD, new X509Certificate[] {serverCert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(serverKeys, STORE_PASSWORD);
        KeyStore serverTrust = KeyStore.getInstance("JKS");
        serverTrust.load(null, null);
        serverTrust.setCertificateEntry("client", clientCert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(serverTrust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    private X509Certificate selfSigned(KeyPair key, String subject, boolean localhost) throws Exception {
        long now = System.currentTimeMillis();
        X500Name name = new X500Name(subject);
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 3600 * 1000), new Date(now + 365 * 24L * 3600 * 1000), name, key.getPublic());
        if (localhost) {
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")));
        }
        return new JcaX509CertificateConverter().setProvider(BC).getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256WITHRSA").setProvider(BC).build(key.getPrivate())));
    }

    private ContentSigner signer(PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder(signatureAlgorithm).setProvider(BC).build(key);
    }

    private static KeyPair newKeyPair(boolean sm2) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(sm2 ? "EC" : "RSA", BC);
        if (sm2) {
            generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        } else {
            generator.initialize(2048);
        }
        return generator.generateKeyPair();
    }

    private static void write(File file, byte[] data) throws IOException {
        Files.write(file.toPath(), data);
    }

    private static void store(KeyStore store, File file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, STORE_PASSWORD);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).replace(" ", "").toLowerCase();
            if (basicAuthorization != null && !basicAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"tsa\"");
                reply(exchange, 401, null, new byte[0]);
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, null, new byte[0]);
            } else if (type.startsWith("application/timestamp-query")) {
                reply(exchange, 200, "application/timestamp-reply", timestamp(body));
            } else if (type.startsWith("text/plain")) {
                // RFC 3161 defines HTTP transport only for application/timestamp-query with an
                // application/timestamp-reply answer. This plain-text echo is extra to the
                // standard. Any other content type gets 415 with no body.
                reply(exchange, 200, "text/plain;charset=utf-8", body);
            } else {
                reply(exchange, 415, null, new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, null, new byte[0]);
        } finally {
            exchange.close();
        }
    }

    /** a granted response, or a rejection (badAlg, unacceptedPolicy, badDataFormat) the RFC 3161 way */
    private byte[] timestamp(byte[] query) throws Exception {
        TimeStampRequest request;
        try {
            request = new TimeStampRequest(query);
        } catch (Exception e) {
            return responseGenerator(null).generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat,
                    "invalid request: " + e.getMessage()).getEncoded();
        }
        ASN1ObjectIdentifier policyId = request.getReqPolicy() != null ? request.getReqPolicy() : new ASN1ObjectIdentifier(policy);
        TimeStampResponse response = responseGenerator(policyId).generate(request,
                BigInteger.valueOf(serialNumber.incrementAndGet()), new Date());
        return response.getEncoded();
    }

    private TimeStampResponseGenerator responseGenerator(ASN1ObjectIdentifier policyId) throws Exception {
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().setProvider(BC).build(signatureAlgorithm, tsaKey.getPrivate(), tsaCert),
                new JcaDigestCalculatorProviderBuilder().setProvider(BC).build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                policyId == null ? new ASN1ObjectIdentifier(policy) : policyId);
        tokens.addCertificates(new JcaCertStore(Collections.singleton(tsaCert)));
        tokens.setAccuracySeconds(1);
        // The accepted-policy set holds only the configured policy. A request naming any other
        // policy is answered with BouncyCastle's unacceptedPolicy rejection, not a token. A
        // request naming no policy is stamped with the configured one.
        return new TimeStampResponseGenerator(tokens, ACCEPTED_ALGORITHMS, Collections.singleton(new ASN1ObjectIdentifier(policy)));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length != 0) {
            exchange.getResponseBody().write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
