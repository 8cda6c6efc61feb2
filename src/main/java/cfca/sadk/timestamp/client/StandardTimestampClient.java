/*
 * Implements the timestamp client. It keeps settings changed through setters, builds an RFC 3161
 * request from a message imprint, sends it through a TimestampHttpRequester and checks the
 * response before returning its Timestamp. A URL must be set first, either from the config in the
 * constructor or through setTimestampURL; until then requestTimestamp and ping throw. Replacing
 * the URL builds the new requester first and only then closes the old one. Nonce, certReq, policy
 * mode and verification are read from fields on each call, so setters affect only later requests.
 */
package cfca.sadk.timestamp.client;

import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.tsp.TimeStampRequestGenerator;
import cfca.sadk.timestamp.client.api.CreateMessageImprint;
import cfca.sadk.timestamp.client.api.Timestamp;
import cfca.sadk.timestamp.client.api.TimestampClient;
import cfca.sadk.timestamp.client.api.TimestampConfig;
import cfca.sadk.timestamp.client.bean.HashAlgorithm;
import cfca.sadk.timestamp.client.bean.MessageImprint;
import cfca.sadk.timestamp.client.bean.TSARequestPolicy;
import cfca.sadk.timestamp.client.conf.TscCommonConf;
import cfca.sadk.timestamp.client.conf.TscDefine;
import cfca.sadk.timestamp.client.conn.TimestampHttpRequester;
import cfca.sadk.timestamp.client.env.DefaultSessionLib;
import cfca.sadk.timestamp.client.logging.TscLogging;
import cfca.sadk.timestamp.client.socket.TscSSLContextManager;
import cfca.sadk.timestamp.exception.TSAErrorCode;
import cfca.sadk.timestamp.exception.TSAException;
import cfca.sadk.timestamp.exception.TSAPkixStatusInfoException;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Arrays;

import javax.net.ssl.SSLContext;

final class StandardTimestampClient implements TimestampClient {

    /**
     * Shared settings: buildRequester writes the URL and proxy here, setTimestampHttpAuthInfo
     * writes the credentials, and the slow-request threshold is read from it.
     */
    private final TimestampConfig config;

    /** true: 允许测试用的 MD5TEST 哈希算法 */
    private final boolean testRunner;

    /** 信任证书与 TSClientFactory 的验证共用 */
    final StandardTimestampHelper helper;

    /**
     * Built once from the SSL layer config. It supplies the context for the single-argument
     * setTimestampURL and is checked again before each request while configuredSSLContext is true.
     */
    private final TscSSLContextManager sslContextManager;

    /**
     * Passed to signature verification; setSession never stores null, replacing it with the
     * default session.
     */
    private Session session;// maybe change before run

    /**
     * Stays null until setSignCert is called, and is passed unchanged into TSASignedData for every
     * response.
     */
    private X509Cert signCert = null;

    /**
     * Null until a URL is set; requestTimestamp and ping refuse to run while it is null.
     */
    private TimestampHttpRequester requester = null;

    /** true: 使用配置的 SSL 上下文，每次请求前检查客户端证书有效期 */
    private boolean configuredSSLContext = false;

    /**
     * Mode used by the requestTimestamp overloads that take no version number.
     */
    private TSARequestPolicy timestampPolicy = TSARequestPolicy.DEFAULT;

    /**
     * When true, each request carries a fresh random nonce and the response must echo it exactly.
     */
    private boolean requiredNonceOptional = true;

    /**
     * Sent as the certReq flag of the request and also passed to TSASignedData along with the
     * response.
     */
    private boolean requiredCertOptional = true;

    /**
     * When false, the signature check is skipped, while the nonce, policy and imprint checks still
     * run.
     */
    private boolean timestampVerify = true;

    /**
     * Order matters: sslContextManager must exist before setTimestampURL runs, because that call
     * takes its SSL context from it. Without a configured URL, the client is built with no
     * requester.
     */
    StandardTimestampClient(TimestampConfig config, boolean testRunner) throws TSAException {
        TscLogging.SYSTEM_LOGGER.info("TimestampClient instance running...");
        if (config == null) {
            TscLogging.ERROR_LOGGER.error("TimestampClient missing parameter@timestampConfig");
            throw new TSAException(TSAErrorCode.timestampClientMissingConfig, "required parameter timestampConfig");
        }
        this.config = config;
        this.testRunner = testRunner;
        this.helper = new StandardTimestampHelper(config);
        this.session = DefaultSessionLib.SESSION;
        this.sslContextManager = TscSSLContextManager.buildTscSSLContextManager(config.getSslLayeredConf());
        if (config.getCommonConf().getHttpURL() != null) {
            setTimestampURL(config.getCommonConf().getHttpURL());
        }
        TscLogging.SYSTEM_LOGGER.info("TimestampClient instance finished");
    }

    @Override
    public void setSignCert(X509Cert signCert) {
        this.signCert = signCert;
    }

    @Override
    public BusinessTrustCerts currentBusinessTrustCerts() {
        return helper.currentBusinessTrustCerts();
    }

    @Override
    public void setTimestampURL(String timestampURL) throws TSAException {
        // The flag is set only after buildRequester returns, so a failed build leaves the previous
        // mode in place.
        buildRequester(timestampURL, sslContextManager.sslContextWithNotExpiredCert(), null);
        this.configuredSSLContext = true;
    }

    @Override
    public void setTimestampURL(String timestampURL, SSLContext sslContext) throws TSAException {
        setTimestampURL(timestampURL, sslContext, null);
    }

    @Override
    public void setTimestampURL(String timestampURL, SSLContext sslContext, Proxy proxy) throws TSAException {
        buildRequester(timestampURL, sslContext, proxy);
        // A caller-supplied context is not checked again before requests, since
        // checkSSLClientCertNotExpired looks at this flag.
        this.configuredSSLContext = false;
    }

    private void buildRequester(String timestampURL, SSLContext sslContext, Proxy proxy) throws TSAException {
        TscCommonConf commonConf = config.getCommonConf();
        // The URL is checked and written into commonConf first, because the new requester reads
        // its address from commonConf.
        commonConf.setHttpURL(commonConf.checkURL(timestampURL));
        // A null proxy leaves any earlier proxy settings in commonConf as they were.
        if (proxy != null) {
            commonConf.setHttpProxyEnable(proxy.type() == Proxy.Type.HTTP);
            if (proxy.type() == Proxy.Type.HTTP) {
                InetSocketAddress address = (InetSocketAddress) proxy.address();
                commonConf.setHttpProxyURL("http://" + address.getHostString() + ":" + address.getPort());
            }
        }

        TimestampHttpRequester timestampRequester;
        try {
            timestampRequester = new TimestampHttpRequester(
                    commonConf, config.getSslLayeredConf(), config.getHttpAuthInfoConf(), sslContext);
        } catch (TSAException e) {
            throw e;
        } catch (Exception e) {
            throw new TSAException(TSAErrorCode.timestampClientBuildRequestorFailure, "timestampURL=" + timestampURL, e);
        }
        // The old requester is closed only after the new one is built, so a failed build leaves
        // the client using the old one.
        closeRequester();
        this.requester = timestampRequester;
        TscLogging.SYSTEM_LOGGER.info("TimestampClient requester {}", config);
    }

    /**
     * Close failures are logged, not thrown, so switching URL does not fail because the old HTTP
     * client could not close.
     */
    private void closeRequester() {
        if (this.requester != null) {
            try {
                this.requester.close();
            } catch (IOException e) {
                TscLogging.ERROR_LOGGER.warn("TimestampClient requester closed failure", e);
            }
        }
    }

    @Override
    public void setTimestampHttpAuthInfo(String username, String password) {
        // Only the config is updated here; no requester is rebuilt.
        config.setHttpAuthUsername(username);
        config.setHttpAuthPassword(password);
    }

    @Override
    public void setTimestampMode(TSARequestPolicy timestampVersion) throws TSAException {
        // Null is rejected, so timestampPolicy is never null for the overloads without a version.
        if (timestampVersion == null) {
            throw new TSAException(TSAErrorCode.timestampClientMissingPolicyMode, "required parameter timestampVersion");
        }
        this.timestampPolicy = timestampVersion;
    }

    @Override
    public void setRequiredNonceOptional(boolean requiredNonceOptional) {
        this.requiredNonceOptional = requiredNonceOptional;
    }

    @Override
    public void setRequiredCertOptional(boolean requiredCertOptional) {
        this.requiredCertOptional = requiredCertOptional;
    }

    @Override
    public void setSession(Session session) {
        this.session = session == null ? DefaultSessionLib.SESSION : session;
    }

    @Override
    public void setTimestampVerify(boolean verify) {
        this.timestampVerify = verify;
    }

    @Override
    public Timestamp requestTimestamp(HashAlgorithm hashAlgorithm, byte[] signSourceBytes)
            throws TSAPkixStatusInfoException, TSAException {
        // Overloads without a version delegate with the current mode's number; for example,
        // DEFAULT gives 0.
        return requestTimestamp(timestampPolicy.version, hashAlgorithm, signSourceBytes);
    }

    @Override
    public Timestamp requestTimestamp(HashAlgorithm hashAlgorithm, InputStream signSourceStream)
            throws TSAPkixStatusInfoException, TSAException {
        return requestTimestamp(timestampPolicy.version, hashAlgorithm, signSourceStream);
    }

    @Override
    public Timestamp requestTimestamp(MessageImprint messageImprint) throws TSAPkixStatusInfoException, TSAException {
        return requestTimestamp(timestampPolicy.version, messageImprint);
    }

    @Override
    public Timestamp requestTimestamp(int timestampVersion, HashAlgorithm hashAlgorithm, byte[] signSourceBytes)
            throws TSAPkixStatusInfoException, TSAException {
        // Null bytes are rejected here so the error names the source; an empty array is not
        // rejected at this point.
        if (signSourceBytes == null) {
            throw new TSAException(TSAErrorCode.timestampClientMissingSourceMessage, "required parameter signSourceBytes");
        }
        return requestTimestamp(timestampVersion, imprintBuilder(hashAlgorithm).sourceMessage(signSourceBytes));
    }

    @Override
    public Timestamp requestTimestamp(int timestampVersion, HashAlgorithm hashAlgorithm, InputStream signSourceStream)
            throws TSAPkixStatusInfoException, TSAException {
        if (signSourceStream == null) {
            throw new TSAException(TSAErrorCode.timestampClientMissingSourceStream, "required parameter signSourceStream");
        }
        return requestTimestamp(timestampVersion, imprintBuilder(hashAlgorithm).sourceStream(signSourceStream));
    }

    private static CreateMessageImprint imprintBuilder(HashAlgorithm hashAlgorithm) throws TSAException {
        if (hashAlgorithm == null) {
            throw new TSAException(TSAErrorCode.timestampClientMissingHashAlgorithm, "required parameter hashAlgorithm");
        }
        // Maps the enum name to a CreateMessageImprint constant. For example, SM3 becomes
        // WITH_SM3_AND, the same builder the example program uses.
        return CreateMessageImprint.valueOf("WITH_" + hashAlgorithm.name() + "_AND");
    }

    @Override
    public Timestamp requestTimestamp(int timestampVersion, MessageImprint messageImprint)
            throws TSAPkixStatusInfoException, TSAException {
        TscLogging.SYSTEM_LOGGER.info("TimestampClient@requestTimestamp running...");
        long startTime = System.currentTimeMillis();

        // The version must match a TSARequestPolicy, for example 0 for DEFAULT or 1 for STANDARD.
        // Any other number fails before any network traffic.
        TSARequestPolicy policy = TSARequestPolicy.find(timestampVersion);
        if (policy == null) {
            throw new TSAException(TSAErrorCode.timestampClientMissingPolicyMode, "unknown timestampVersion=" + timestampVersion);
        }
        // All input and state checks run before a request is built, so bad input never reaches the
        // network.
        checkMessageImprint(messageImprint);
        if (requester == null) {
            throw new TSAException(TSAErrorCode.timestampClientRequesterNotSetting, "timestampURL not set");
        }
        checkSSLClientCertNotExpired();

        // build request
        BigInteger nonce = requiredNonceOptional ? TimestampNonce.randomUUID() : null;
        byte[] requestBytes;
        try {
            TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
            generator.setCertReq(requiredCertOptional);
            // DEFAULT has no policy OID, so its requests carry no reqPolicy.
            if (policy.policyOid != null) {
                generator.setReqPolicy(new ASN1ObjectIdentifier(policy.policyOid));
            }
            // The imprint's algorithm OID and hash value are encoded into a DER request. Any
            // failure in generation or encoding becomes a request-build TSAException.
            requestBytes = generator.generate(new ASN1ObjectIdentifier(messageImprint.getHashAlgorithm().algorithmOid),
                    messageImprint.getHashedMessage(), nonce).getEncoded();
        } catch (Exception e) {
            throw new TSAException(TSAErrorCode.timestampClientRequestMessageBuildFailure, e.getMessage(), e);
        }

        // send and decode
        byte[] responseBytes = requester.requestTimestamp(requestBytes);
        // Parses the response, together with the request bytes and signCert.
        TSASignedData signedData = new TSASignedData(requestBytes, responseBytes, requiredCertOptional, signCert);

        // check response against request
        if (nonce != null) {
            if (signedData.getNonce() == null) {
                throw new TSAException(TSAErrorCode.timestampClientResponseNonceMissing, "required nonce=" + nonce);
            }
            if (!nonce.equals(signedData.getNonce())) {
                throw new TSAException(TSAErrorCode.timestampClientResponseNonceInvalid,
                        "required nonce=" + nonce + ", response nonce=" + signedData.getNonce());
            }
        }
        // The policy is compared only when one was requested; under DEFAULT, any policy in the
        // response is accepted.
        if (policy.policyOid != null && !policy.policyOid.equals(signedData.getPolicyID())) {
            throw new TSAException(TSAErrorCode.timestampClientResponsePolicyIdInvalid,
                    "required policyId=" + policy.policyOid + ", response policyId=" + signedData.getPolicyID());
        }
        MessageImprint responseImprint = signedData.getMessageImprint();
        if (responseImprint == null) {
            throw new TSAException(TSAErrorCode.timestampClientResponseMessageImprintMissing, "required messageImprint");
        }
        // The response must timestamp exactly this imprint: the same algorithm and every byte of
        // the hash.
        if (responseImprint.getHashAlgorithm() != messageImprint.getHashAlgorithm()
                || !Arrays.equals(responseImprint.getHashedMessage(), messageImprint.getHashedMessage())) {
            throw new TSAException(TSAErrorCode.timestampClientResponseMessageImprintInvalid,
                    "required " + messageImprint + ", response " + responseImprint);
        }
        // Verification uses the helper's current business trust certs and the session, and runs
        // last, after the plain field comparisons.
        if (timestampVerify && !signedData.verifySignedData(currentBusinessTrustCerts(), session)) {
            throw new TSAException(TSAErrorCode.timestampClientResponseSignedDataOrSignedCertInvalid,
                    "signedCert missing, required certReq or signCert");
        }

        long callTime = System.currentTimeMillis() - startTime;
        // A slow request is logged as an error but still succeeds. For example, with a threshold
        // of 3000 and 4200 ms taken, the error line is written and the timestamp is returned.
        if (callTime > config.getWarningThresholdTime()) {
            TscLogging.ERROR_LOGGER.error("TimestampClient@requestTimestamp finished, longTime={}ms", callTime);
        } else {
            TscLogging.SYSTEM_LOGGER.info("TimestampClient@requestTimestamp finished, time={}ms", callTime);
        }
        return signedData.getTimeStamp();
    }

    /* the configured SSL client cert is checked for expiry before each request */
    private void checkSSLClientCertNotExpired() throws TSAException {
        // Runs only for a managed context on an https URL; a plain http URL or a caller-supplied
        // context skips it.
        if (configuredSSLContext && config.getCommonConf().isHttps()) {
            sslContextManager.sslContextWithNotExpiredCert();
        }
    }

    private void checkMessageImprint(MessageImprint messageImprint) throws TSAException {
        if (messageImprint == null) {
            throw new TSAException(TSAErrorCode.timestampClientMissingMessageImprint, "required parameter messageImprint");
        }
        HashAlgorithm hashAlgorithm = messageImprint.getHashAlgorithm();
        if (hashAlgorithm == null) {
            throw new TSAException(TSAErrorCode.timestampClientMessageImprintMissingAlgorithm, "required hashAlgorithm");
        }
        // MD5TEST is refused unless the client was built as a test runner.
        if (hashAlgorithm == HashAlgorithm.MD5TEST && !testRunner) {
            throw new TSAException(TSAErrorCode.timestampClientMessageImprintInvalidHashAlgorithm,
                    "hashAlgorithm MD5TEST only for testRunner");
        }
        byte[] hashedMessage = messageImprint.getHashedMessage();
        if (hashedMessage == null) {
            throw new TSAException(TSAErrorCode.timestampClientMessageImprintMissingHashedMessage, "required hashedMessage");
        }
        // The hash length must match the algorithm. For example, a 20-byte value labelled SM3
        // fails with "length=20, required 32".
        if (hashedMessage.length != hashAlgorithm.hashLength) {
            throw new TSAException(TSAErrorCode.timestampClientMessageImprintInvalid,
                    "hashedMessage length=" + hashedMessage.length + ", required " + hashAlgorithm.hashLength);
        }
    }

    @Override
    public int ping(byte[] data) throws TSAException {
        // Accepts 1 to MAX_PING_LENGTH bytes. Null and an empty array are both rejected, before
        // the requester check.
        if (data == null || data.length == 0 || data.length > TscDefine.MAX_PING_LENGTH) {
            throw new TSAException("ping data length must be 1.." + TscDefine.MAX_PING_LENGTH);
        }
        if (requester == null) {
            throw new TSAException(TSAErrorCode.timestampClientRequesterNotSetting, "timestampURL not set");
        }
        checkSSLClientCertNotExpired();
        // one ping logging line each 5 seconds at most
        boolean logging = PingIntervalChecker.INSTANCE.checkPingInterval();
        // The requester also throws if the echoed body differs from data, so a returned code means
        // a complete round trip.
        int statusCode = requester.ping(data);
        // Only successful pings are logged, and only when the interval checker allowed it.
        if (logging) {
            TscLogging.SYSTEM_LOGGER.info("TimestampClient@ping {} statusCode={}", config.getCommonConf().getHttpURL(), statusCode);
        }
        return statusCode;
    }
}
