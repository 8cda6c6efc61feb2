/*
 * Holds an optional trust certificate and an optional CRL, and uses them to check a signer
 * certificate three ways: its signature against the trust certificate's public key, its validity
 * window against the current time (and, if asked, against the trust certificate's window), and its
 * serial number against the CRL. Both can be loaded from file paths at construction or replaced
 * later through the setters. When either one is absent, its check is skipped: the signature check
 * then returns true and the revocation check returns false.
 */
package cfca.sadk.timestamp.client;

import cfca.sadk.timestamp.client.conf.TscAuthInfoConf;
import cfca.sadk.timestamp.exception.TSAErrorCode;
import cfca.sadk.timestamp.exception.TSAException;
import cfca.sadk.timestamp.exception.TSAVerifiedException;
import cfca.sadk.timestamp.exception.TSAVerifiedSubCode;
import cfca.sadk.x509.certificate.X509CRLFile;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.util.Args;

public final class BusinessTrustCerts {

    // maximum size when caching CRL file into tempory memory buffer
    // exceed the maximum size, use file stream reading
    private static final int CRL_CACHE_FILE_SIZE = 5120000;

    /**
     * Null when no CRL path was given; isRevoke then reports every certificate as not revoked.
     */
    private X509CRLFile x509CRL;

    /**
     * Null when no trust certificate is set; the signature check and the trust-window check are
     * then skipped.
     */
    private X509Cert trustCert;


    /**
     * Loads the certificate first, then the CRL, from the configured paths. A null or empty path
     * leaves that item unset, while a path that is missing or unparsable throws TSAException.
     */
    BusinessTrustCerts(TscAuthInfoConf authInfoConf) throws TSAException {
        Args.notNull(authInfoConf, "authInfoConf");
        setTrustCertPath(authInfoConf.getBusinessTrustCertPath());
        setTrustCRLPath(authInfoConf.getBusinessTrustCRLPath());
    }

    BusinessTrustCerts(String trustCertPath, String trustCRLPath) throws TSAException {
        setTrustCertPath(trustCertPath);
        setTrustCRLPath(trustCRLPath);
    }

    
    /**
     * Returns true without checking anything when either certificate is null. Otherwise it returns
     * the result of verifying against the trust public key, and any exception is wrapped with the
     * signature-invalid subcode.
     */
    final boolean verifyCertSignature(X509Cert x509Cert) throws TSAVerifiedException {
        boolean verifiedResult;
        if (x509Cert == null || trustCert == null) {
            verifiedResult = true;
        } else {
            try {
                verifiedResult = x509Cert.verify(trustCert.getPublicKey());
            } catch (Exception e) {
                throw new TSAVerifiedException(
                        TSAVerifiedSubCode.timestampSignedCertSignatureInvalid, 
                        "x509Cert signature verify failure: " + e.getMessage(), e);
            }
            
        }
        return verifiedResult;
    }

    
    /**
     * An invalid window throws instead of returning false; false is returned only for a null
     * certificate. The check against the current time always runs, while the nested-window check
     * needs both the flag and a loaded trust certificate.
     */
    final boolean verifyCertValidate(
            X509Cert x509Cert, 
            boolean withTrustCertValidate
            ) throws TSAVerifiedException {
        // Captured once so that both bounds, and both error messages, use the same instant.
        Date nowTime = new Date();
        boolean verifiedResult = false;
        if (x509Cert != null) {
            // check signer cert self validate
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
            if (x509Cert.getNotBefore().after(nowTime)) {
                throw new TSAVerifiedException(
                    TSAVerifiedSubCode.timestampSignedCertValidateInvalid, 
                    String.format("x509Cert validate notBefore invalid: {signerCert=%s, nowTime=%s}", 
                            dateFormat.format(x509Cert.getNotBefore()), 
                            dateFormat.format(nowTime)));
            } else if (x509Cert.getNotAfter().before(nowTime)) {
                throw new TSAVerifiedException(
                        TSAVerifiedSubCode.timestampSignedCertValidateInvalid, 
                        String.format("x509Cert validate notAfter invalid: {signerCert=%s, nowTime=%s}", 
                                dateFormat.format(x509Cert.getNotAfter()), 
                                dateFormat.format(nowTime)));
            }
            
            if (withTrustCertValidate && x509Cert != null && trustCert != null) {
                // The signer's window must lie inside the trust certificate's window: starting
                // earlier than the trust certificate, or ending later than it, is rejected.
                if (x509Cert.getNotBefore().before(trustCert.getNotBefore())) {
                    throw new TSAVerifiedException(
                        TSAVerifiedSubCode.timestampSignedCertValidateInvalid, 
                        String.format("x509Cert validate notBefore invalid: {signerCert=%s, trustCert=%s}", 
                                dateFormat.format(x509Cert.getNotBefore()), 
                                dateFormat.format(trustCert.getNotBefore())));
                } else if (x509Cert.getNotAfter().after(trustCert.getNotAfter())) {
                    throw new TSAVerifiedException(
                        TSAVerifiedSubCode.timestampSignedCertValidateInvalid, 
                        String.format("x509Cert validate notAfter invalid: {signerCert=%s, trustCert=%s}", 
                                dateFormat.format(x509Cert.getNotAfter()), 
                                dateFormat.format(trustCert.getNotAfter())));
                }
                verifiedResult = true;
            } else {
                // With no trust-window check requested, or no trust certificate loaded, passing
                // the current-time check is enough.
                verifiedResult = true;
            }
        }
        return verifiedResult;
    }
    
    
    /**
     * The lookup uses the serial number only. Any lookup error is wrapped with the revoke-status
     * subcode rather than treated as not revoked.
     */
    final boolean isRevoke(X509Cert x509Cert) throws TSAVerifiedException {
        boolean verifiedResult;
        if (x509Cert == null || x509CRL == null) {// no cert or no CRL to check against
            verifiedResult = false;
        } else {
            try {
                verifiedResult = x509CRL.isRevoke(x509Cert.getSerialNumber());
            } catch (Exception e) {
                throw new TSAVerifiedException(
                        TSAVerifiedSubCode.timestampSignedCertRevokeStatusInvalid, 
                        "x509Cert check revoked failure: " + e.getMessage(), e);
            }
        }
        return verifiedResult;
    }
    
    
    /**
     * set trust cert 
     */
    public final void setTrustCert(X509Cert trustCert) {
        this.trustCert = trustCert;
    }

    /**
     * set trust cert by file path
     */
    public final void setTrustCertPath(String trustCertPath) throws TSAException {
        // A null or empty path clears the trust certificate to null, unlike setTrustCRLPath, which
        // keeps the previous CRL.
        X509Cert trustCert = null;
        if (trustCertPath != null && trustCertPath.length() != 0) {
            File trustCertFile = new File(trustCertPath);
            // check trustCert file exists
            if (!trustCertFile.exists() || !trustCertFile.isFile()) {
                throw new TSAException(
                        TSAErrorCode.businessTrustCertFileInvalid, 
                        "trustCertFile " + trustCertFile + " invalid!!!");
            }
            // load cert
            try {
                trustCert = new X509Cert(trustCertPath);
            } catch (Exception e) {
                throw new TSAException(
                    TSAErrorCode.businessTrustCertFileInvalid, 
                    "trustCertFile " + trustCertFile + " invalid: " + e.getMessage(), e);
            }
        }
        this.trustCert = trustCert;
    }
    
    /**
     * set trust cert revoked list 
     * @param x509CRL X509CRLFile instance
     */
    public final void setTrustCRL(X509CRLFile x509CRL) {
        this.x509CRL = x509CRL;
    }

    
    /**
     * set CRL by file path
     * @param trustCRLPath CRL file path
     */
    public final void setTrustCRLPath(String trustCRLPath) throws TSAException {
        X509CRLFile crlCert = null;
        if (trustCRLPath != null && trustCRLPath.length() != 0) {
            File trustCRLFile = new File(trustCRLPath);
            // check trustCRL file exists
            if (!trustCRLFile.exists() || !trustCRLFile.isFile()) {
                throw new TSAException(
                        TSAErrorCode.businessTrustCertFileInvalid, 
                        "trustCRLFile " + trustCRLFile + " invalid!!!");
            }
            // load CRL
            try {
                // Decides caching from the file size in bytes compared with CRL_CACHE_FILE_SIZE.
                boolean enableCacheCRL = trustCRLFile.length() < CRL_CACHE_FILE_SIZE;
                crlCert = new X509CRLFile(trustCRLPath, enableCacheCRL);
            } catch (Exception e) {
                throw new TSAException(
                    TSAErrorCode.businessTrustCertFileInvalid, 
                    "trustCRLFile " + trustCRLFile + " invalid: " + e.getMessage(), e);
            }
            // Assigned only inside this branch, so a null or empty path leaves any existing CRL in
            // place.
            this.x509CRL = crlCert;
        }
    }
        
}
