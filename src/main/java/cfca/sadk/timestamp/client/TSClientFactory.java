/*
 * Builds TSClient instances either from a configuration file or through fluent builders that fill
 * a TimestampConfig for a plain HTTP or an HTTPS endpoint. Each instance wraps one
 * StandardTimestampClient and hands it the timestamp operations that talk to the server
 * (requesting a timestamp, ping, current trust certificates). Response bytes are verified and
 * parsed through the helper object that the client itself holds. Loading the class calls
 * Environments.getInstance once, so it runs before any client is built. The HTTPS builder refuses
 * to build until a trust store path, its password and an SSL protocol have all been set.
 */
package cfca.sadk.timestamp.client;

import cfca.sadk.timestamp.client.api.SSLProtocolEnum;
import cfca.sadk.timestamp.client.api.TSClient;
import cfca.sadk.timestamp.client.api.Timestamp;
import cfca.sadk.timestamp.client.api.TimestampConfig;
import cfca.sadk.timestamp.client.bean.MessageImprint;
import cfca.sadk.timestamp.client.env.Environments;
import cfca.sadk.timestamp.client.logging.TscLogging;
import cfca.sadk.timestamp.exception.TSAErrorCode;
import cfca.sadk.timestamp.exception.TSAException;

public class TSClientFactory implements TSClient {

    static {
        // initialize the environment once on class load
        Environments.getInstance();
    }

    /**
     * Handles every operation that reaches the server; it is created from the config in the
     * constructor and never replaced.
     */
    private StandardTimestampClient standardTimestampClient;

    /**
     * Holds the client's own helper object rather than a new one, so verification and parsing
     * share whatever state that client set up.
     */
    private StandardTimestampHelper standardTimestampHelper;

    private TSClientFactory(TimestampConfig timestampConfig) throws TSAException {
        this.standardTimestampClient = new StandardTimestampClient(timestampConfig, false);
        this.standardTimestampHelper = standardTimestampClient.helper;
    }

    /**
     * Reading and checking the file are left to TimestampConfig; any TSAException from it or from
     * the client reaches the caller without being logged.
     */
    public static TSClient buildWithConfigFile(String configFilePath) throws TSAException {
        return new TSClientFactory(new TimestampConfig(configFilePath));
    }

    public BusinessTrustCerts currentTimestampTrustCerts() throws TSAException {
        return standardTimestampClient.currentBusinessTrustCerts();
    }

    public Timestamp requestTimestamp(MessageImprint messageImprint) throws TSAException {
        return standardTimestampClient.requestTimestamp(messageImprint);
    }

    public int ping(byte[] pingData) throws TSAException {
        return standardTimestampClient.ping(pingData);
    }

    public boolean verifyTimestamp(byte[] responseData) throws TSAException {
        return standardTimestampHelper.verifyTimestamp(responseData);
    }

    public Timestamp getTimestamp(byte[] responseData) throws TSAException {
        return standardTimestampHelper.getTimestamp(responseData);
    }

    protected final static boolean startWithHTTPs(String timestampUrl) {
        return timestampUrl != null && timestampUrl.trim().toLowerCase().startsWith("https://");
    }

    protected final static boolean startWithHTTP(String timestampUrl) {
        return timestampUrl != null && timestampUrl.trim().toLowerCase().startsWith("http://");
    }

    public static class BuilderWithHttp {

        /**
         * Protected so the HTTPS subclass writes its SSL settings into the same config that
         * build() passes on.
         */
        protected final TimestampConfig timestampConfig;

        public BuilderWithHttp(String httpUrl) throws TSAException {
            this.timestampConfig = new TimestampConfig();
            // The untrimmed URL is stored even though the check looked at its trimmed form.
            if (startWithHTTP(httpUrl)) {
                this.timestampConfig.getCommonConf().setHttpURL(httpUrl);
            }
            else {
                throw new TSAException(TSAErrorCode.serverUrlInvalidMalformedURL, "the http url must start with http://");
            }
        }

        protected BuilderWithHttp() {
            this.timestampConfig = new TimestampConfig();
        }

        public BuilderWithHttp authUsername(String authUsername) {
            this.timestampConfig.getHttpAuthInfoConf().setHttpAuthUsername(authUsername);
            return this;
        }

        public BuilderWithHttp authPassword(String authPassword) {
            this.timestampConfig.getHttpAuthInfoConf().setHttpAuthPassword(authPassword);
            return this;
        }

        /**
         * One value is applied to the connect, socket and request timeouts alike; its unit is
         * whatever the config setters expect.
         */
        public BuilderWithHttp timeout(int timeout) {
            this.timestampConfig.getCommonConf().setHttpConnectTimeout(timeout);
            this.timestampConfig.getCommonConf().setHttpSocketTimeout(timeout);
            this.timestampConfig.getCommonConf().setHttpRequestTimeout(timeout);
            return this;
        }

        public BuilderWithHttp trustCertPath(String trustCertPath) {
            this.timestampConfig.getHttpAuthInfoConf().setBusinessTrustCertPath(trustCertPath);
            return this;
        }

        public BuilderWithHttp trustCRLPath(String trustCRLPath) {
            this.timestampConfig.getHttpAuthInfoConf().setBusinessTrustCRLPath(trustCRLPath);
            return this;
        }

        public BuilderWithHttp httpProxyUrl(String httpProxyUrl) {
            this.timestampConfig.getCommonConf().setHttpProxyURL(httpProxyUrl);
            return this;
        }

        public BuilderWithHttp httpProxyEnable(boolean enable) {
            this.timestampConfig.getCommonConf().setHttpProxyEnable(enable);
            return this;
        }

        /**
         * The plain HTTP build performs no extra checks, so trust paths and authentication
         * settings stay optional.
         */
        public TSClient build() throws TSAException {
            TSClient tsClient = null;
            try {
                tsClient = new TSClientFactory(this.timestampConfig);
            }

            catch (TSAException e) {
                // Logs the whole config together with the cause, then rethrows so the caller still
                // sees the original exception.
                TscLogging.ERROR_LOGGER.error("TSClient build failed with config: {}", this.timestampConfig, e);
                throw e;
            }

            return tsClient;
        }

    }

    public static class BuilderWithHttps extends BuilderWithHttp {

        public BuilderWithHttps(String httpsUrl) throws TSAException {
            super();
            if (startWithHTTPs(httpsUrl)) {
                this.timestampConfig.getCommonConf().setHttpURL(httpsUrl);
            }
            else {
                throw new TSAException(TSAErrorCode.serverUrlInvalidMalformedURL, "the http url must start with https://");
            }
        }

        /**
         * Checks run in the order path, password, protocol, and the first missing value throws
         * before any client is built; the key store is optional.
         */
        @Override
        public TSClient build() throws TSAException {
            // check jks trust store path
            if (this.timestampConfig.getSslLayeredConf().getJksTrustFilePath() == null) {
                throw new TSAException(TSAErrorCode.httpsSSLTrustManagerFilePathMissing);
            }

            // check trust store password
            if (this.timestampConfig.getSslLayeredConf().getJksTrustFilePassword() == null) {
                throw new TSAException(TSAErrorCode.httpsSSLTrustManagerFilePasswordMissing);
            }

            // check protocol
            if (this.timestampConfig.getSslLayeredConf().getSslProtocol() == null) {
                throw new TSAException(TSAErrorCode.sslProtocolInvalid, "missing protocol");
            }

            TSClient tsClient = null;

            try {
                tsClient = new TSClientFactory(this.timestampConfig);
            }

            catch (TSAException e) {
                TscLogging.ERROR_LOGGER.error("TSClient build failed with config: {}", this.timestampConfig, e);
                throw e;
            }
            return tsClient;
        }

        public BuilderWithHttps sslProtocol(SSLProtocolEnum sslProtocol) {
            // Only the protocol string from the enum is stored, so a null argument fails here with
            // a NullPointerException.
            this.timestampConfig.getSslLayeredConf().setSslProtocol(sslProtocol.getProtocol());
            return this;
        }

        /**
         * Path and password are always set together, which lets build() check each of them for
         * null on its own.
         */
        public BuilderWithHttps jksTrustStore(String jksTrustFilePath, String jksTruestFilePassword) {
            this.timestampConfig.getSslLayeredConf().setJksTrustFilePath(jksTrustFilePath);
            this.timestampConfig.getSslLayeredConf().setJksTruestFilePassword(jksTruestFilePassword);
            return this;
        }

        public BuilderWithHttps jksKeyStore(String jksKeyStoreFilePath, String jksKeyStoreFilePassword) {
            this.timestampConfig.getSslLayeredConf().setJksKeyStoreFilePath(jksKeyStoreFilePath);
            this.timestampConfig.getSslLayeredConf().setJksKeyStoreFilePassword(jksKeyStoreFilePassword);
            return this;
        }

        public BuilderWithHttps checkHostname(boolean hostnameChecker) {
            this.timestampConfig.getSslLayeredConf().setHostnameChecker(hostnameChecker);
            return this;
        }
    }

}
