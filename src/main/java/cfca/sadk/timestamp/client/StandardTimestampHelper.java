/*
 * Implements TimestampHelper by decoding a timestamp response into TSASignedData, then either
 * verifying it with the trust material in BusinessTrustCerts or extracting its Timestamp. The
 * constructor reads the warning threshold and the trust material once. The session and the signing
 * certificate can be swapped later through setters and are read on each call. Each public
 * operation times itself and logs to the error logger when the elapsed milliseconds exceed the
 * threshold.
 */
package cfca.sadk.timestamp.client;

import cfca.sadk.lib.crypto.Session;
import cfca.sadk.timestamp.client.api.Timestamp;
import cfca.sadk.timestamp.client.api.TimestampConfig;
import cfca.sadk.timestamp.client.api.TimestampHelper;
import cfca.sadk.timestamp.client.env.DefaultSessionLib;
import cfca.sadk.timestamp.client.logging.TscLogging;
import cfca.sadk.timestamp.client.utils.TscStrings;
import cfca.sadk.timestamp.exception.TSAErrorCode;
import cfca.sadk.timestamp.exception.TSAException;
import cfca.sadk.x509.certificate.X509Cert;

import org.apache.http.util.Args;

final class StandardTimestampHelper implements TimestampHelper {
    
    /**
     * Elapsed-time limit in milliseconds, compared against each call's duration.
     */
    private final long warningThresholdTime;
    
    private final BusinessTrustCerts trustCerts;
    
    /**
     * Starts as DefaultSessionLib.SESSION, and setSession never leaves it null.
     */
    private Session session;// maybe change before run
    
    /**
     * Passed into every decode; null until setSignCert is called.
     */
    private X509Cert signCert = null;
    
    
    /**
     * A null config is logged and rejected. Failures from BusinessTrustCerts, such as trust files
     * that are missing or unparsable, are logged together with the config and rethrown.
     */
    public StandardTimestampHelper(TimestampConfig config) throws TSAException {
        TscLogging.SYSTEM_LOGGER.info("TimestampHelper instance running...");
        
        // check config
        if (config == null) {
            TscLogging.ERROR_LOGGER.error("TimestampHelper missing parameter@timestampConfig");
            throw new TSAException(
                    TSAErrorCode.timestampHelperMissingTimestampConfig, 
                    "required parameter timestampConfig");
        }
        TscLogging.SYSTEM_LOGGER.info("TimestampHelper config {}", config);
        
        this.warningThresholdTime = config.getWarningThresholdTime();
        
        try {
            this.trustCerts = new BusinessTrustCerts(config.getHttpAuthInfoConf());// immutable
        } catch (TSAException e) {
            TscLogging.ERROR_LOGGER.error("TimestampHelper@BusinessTrustCerts failure: {}", config, e);
            throw e;
        }
        
        // init default session
        this.session = DefaultSessionLib.SESSION;
        
        TscLogging.SYSTEM_LOGGER.info("TimestampHelper instance finished");
    }
    
    @Override
    public void setSession(Session session) {
        // Passing null restores the default session instead of storing null.
        this.session = session == null ? DefaultSessionLib.SESSION : session;
    }


    @Override
    public BusinessTrustCerts currentBusinessTrustCerts() {
        // Returns the shared instance, so calls to its setters change the trust material that
        // later verifyTimestamp calls use.
        return trustCerts;
    }

    
    @Override
    public void setSignCert(X509Cert signCert) {
        this.signCert = signCert;
    }

    
    @Override
    public boolean verifyTimestamp(byte[] responseTimestampData) throws TSAException {
        TscLogging.SYSTEM_LOGGER.info("TimestampHelper@verifyTimestamp running...");
        
        long startTime = System.currentTimeMillis();
        
        // decode 
        TSASignedData signedData = decodeTimestamp(responseTimestampData);
        
        // verify 
        boolean verifiedResult;
        try {
            // Exceptions from verification are logged and rethrown unchanged.
            verifiedResult = signedData.verifySignedData(this.trustCerts, this.session);
        } catch (TSAException e) {
            TscLogging.ERROR_LOGGER.error("TimestampHelper@verifyTimestamp check signedData/signedCert failure", e);
            throw e;
        }
        
        long callTime = System.currentTimeMillis() - startTime;
        // For example, with a threshold of 500 and a call taking 620 ms, the result goes to the
        // error logger tagged longTime.
        if (callTime > this.warningThresholdTime) {
            TscLogging.ERROR_LOGGER.error(
                    "TimestampHelper@verifyTimestamp finished, verifyResult={}, longTime={}ms", 
                    verifiedResult, callTime);
        } else {
            TscLogging.SYSTEM_LOGGER.info(
                    "TimestampHelper@verifyTimestamp finished, verifyResult={}, time={}ms", 
                    verifiedResult, callTime);
        }
        return verifiedResult;
    }

    @Override
    public Timestamp getTimestamp(byte[] responseTimestampData) throws TSAException {
        TscLogging.SYSTEM_LOGGER.info("TimestampHelper@getTimestamp running...");
       
        long startTime = System.currentTimeMillis();
        
        // decode 
        TSASignedData signedData = decodeTimestamp(responseTimestampData);
        
        // Extracts the timestamp without any signature, validity or revocation check;
        // verifyTimestamp is a separate call.
        Timestamp timestamp = signedData.getTimeStamp();
        
        long callTime = System.currentTimeMillis() - startTime;
        if (callTime > this.warningThresholdTime) {
            TscLogging.ERROR_LOGGER.error(
                    "TimestampHelper@getTimestamp finished,  longTime={}ms", 
                    callTime);
        } else {
            TscLogging.SYSTEM_LOGGER.info(
                    "TimestampHelper@getTimestamp finished,  time={}ms", 
                    callTime);
        }
        
        return timestamp;
    }

    
    private TSASignedData decodeTimestamp(
            byte[] responseTimestampData
            ) throws TSAException {
        // A null response is rejected here, before any decoding or logging takes place.
        Args.notNull(responseTimestampData, "responseTimestampData");
        
        // decode 
        TSASignedData signedData;
        try {
            // Uses whatever signCert is set at call time, so setSignCert affects decodes that come
            // after it.
            signedData = 
                    new TSASignedData(null, responseTimestampData, false, this.signCert);
        } catch (TSAException e) {
            // The rejected bytes are logged as Base64 so the response can be inspected, and the
            // exception is then rethrown.
            TscLogging.ERROR_LOGGER.error("TimestampHelper@decodeTimestamp invalid response: {}", 
                    TscStrings.toBase64String(responseTimestampData), e);
            throw e;
        }
        
        return signedData;
    }

    
}
