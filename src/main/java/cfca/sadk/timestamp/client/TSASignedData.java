/*
 * Decodes a time-stamp response, checks its status and structure, and keeps the parsed token
 * together with a Timestamp bean for later verification and field access. The constructor runs the
 * whole parse: it decodes the TimeStampResp, maps its PKIStatusInfo through buildStatusInfoFrom,
 * and rejects any status other than granted or grantedWithMods. It then turns the token
 * ContentInfo into CMSSignedData and a TimeStampToken, and buildTSTInfoFrom, fetchSignedCertFrom
 * and buildSignedTimeFrom pull from it the data that fills the Timestamp bean. After construction,
 * verifySignedData checks the token signature and optionally the signer certificate, and the
 * getters read values back. Every failure surfaces as a TSAException carrying a specific
 * TSAErrorCode.
 */
package cfca.sadk.timestamp.client;

import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.asn1.ASN1Encodable;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import cfca.sadk.org.bouncycastle.asn1.DERBitString;
import cfca.sadk.org.bouncycastle.asn1.cmp.PKIFreeText;
import cfca.sadk.org.bouncycastle.asn1.cmp.PKIStatusInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.Attribute;
import cfca.sadk.org.bouncycastle.asn1.cms.AttributeTable;
import cfca.sadk.org.bouncycastle.asn1.cms.ContentInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.Time;
import cfca.sadk.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import cfca.sadk.org.bouncycastle.asn1.tsp.TimeStampResp;
import cfca.sadk.org.bouncycastle.cert.X509CertificateHolder;
import cfca.sadk.org.bouncycastle.cms.CMSException;
import cfca.sadk.org.bouncycastle.cms.CMSSignedData;
import cfca.sadk.org.bouncycastle.cms.SignerId;
import cfca.sadk.org.bouncycastle.cms.SignerInformationVerifier;
import cfca.sadk.org.bouncycastle.tsp.TSPException;
import cfca.sadk.org.bouncycastle.tsp.TSPValidationException;
import cfca.sadk.org.bouncycastle.tsp.TimeStampToken;
import cfca.sadk.org.bouncycastle.tsp.TimeStampTokenInfo;
import cfca.sadk.org.bouncycastle.util.Store;
import cfca.sadk.timestamp.client.api.Timestamp;
import cfca.sadk.timestamp.client.bean.HashAlgorithm;
import cfca.sadk.timestamp.client.bean.MessageImprint;
import cfca.sadk.timestamp.client.bean.PKIFailureInfo;
import cfca.sadk.timestamp.client.bean.PKIStatus;
import cfca.sadk.timestamp.client.bean.TSTAccuracy;
import cfca.sadk.timestamp.client.bean.TSTInfo;
import cfca.sadk.timestamp.client.env.DefaultSessionLib;
import cfca.sadk.timestamp.client.logging.TscLogging;
import cfca.sadk.timestamp.client.utils.TscStrings;
import cfca.sadk.timestamp.exception.TSAErrorCode;
import cfca.sadk.timestamp.exception.TSAException;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.apache.http.util.Args;

/**
 * Every instance comes from a response whose status was granted or grantedWithMods and that held a
 * decodable token, because the constructor throws in every other case.
 */
final class TSASignedData {

    /**
     * Bean built at the end of the constructor from the status, TSTInfo, signing time, signer
     * certificate, imprint, the raw request and response bytes, and the raw token ContentInfo;
     * most getters read from it.
     */
    final Timestamp timestamp;

    /**
     * Parsed token, which verifySignedData validates and which getSourceData and getGenTime read
     * directly instead of going through the bean.
     */
    final TimeStampToken timeStampToken;

    /**
     * Signer certificate matched inside the token by fetchSignedCertFrom, or null when the token
     * carried none; verifySignedData uses it when requiredCertOptional is set or when no signCert
     * was given.
     */
    final TSACertHolder holder;

    /**
     * Flag with two roles: when true, a token without a matching signer certificate fails in
     * fetchSignedCertFrom, and verifySignedData always verifies against the certificate from the
     * token rather than signCert.
     */
    final boolean requiredCertOptional;

    /**
     * Certificate supplied by the caller; verifySignedData prefers it over the embedded one only
     * when requiredCertOptional is false.
     */
    final X509Cert signCert;

    /**
     * requestBytes is not parsed here; it is only written in hex to the error log on a failed
     * decode and stored in the Timestamp bean.
     */
    public TSASignedData(

            byte[] requestBytes,

            byte[] timestampResponseBytes,

            boolean requiredCertOptional,

            X509Cert signCert) throws TSAException {

        if (timestampResponseBytes == null) {
            throw new TSAException(
                    TSAErrorCode.timestampTSASignedDataInvalid,
                    "timestamp timestampResponseBytes is null");
        }

        this.requiredCertOptional = requiredCertOptional;

        this.signCert = signCert;

        // Any exception from decoding, including malformed ASN.1, becomes
        // timestampTSASignedDataInvalid with the cause attached, so callers see one error code for
        // unreadable bytes.
        TimeStampResp timeStampResp = null;
        try {
            timeStampResp = TimeStampResp.getInstance(timestampResponseBytes);
        } catch (Exception e) {
            throw new TSAException(
                    TSAErrorCode.timestampTSASignedDataInvalid,
                    "timestamp TSASignedData decode failure",
                    e);
        }

        if (timeStampResp == null) {
            if (TscLogging.ERROR_LOGGER.isErrorEnabled()) {
                TscLogging.ERROR_LOGGER.error(
                        "decoded return timestampResp = null, timestampRequestBytes={}",
                        TscStrings.toHexString(requestBytes));
            }

            throw new TSAException(
                    TSAErrorCode.timestampTSASignedDataInvalid,
                    "timestamp timestampResponseBytes invalid");
        }

        PKIStatusInfo nativeStatusInfo = timeStampResp.getStatus();
        if (nativeStatusInfo == null) {
            throw new TSAException(
                    TSAErrorCode.timestampTSASignedDataMissingStatusInfo,
                    "required statusInfo");
        }

        // The local timeStampToken is the raw ContentInfo from the response and shadows the field
        // of the same name, which holds the parsed TimeStampToken; the raw form is the one passed
        // to the Timestamp bean.
        ContentInfo timeStampToken = timeStampResp.getTimeStampToken();
        boolean isContainTimeStampToken = (timeStampToken != null);

        // buildStatusInfoFrom already enforces that a token is present exactly when the status is
        // granted or grantedWithMods, so the branch below only has to turn a valid non-granted
        // status into an error message.
        cfca.sadk.timestamp.client.bean.PKIStatusInfo statusInfo =
                buildStatusInfoFrom(nativeStatusInfo, isContainTimeStampToken);

        // The message is built as status, a colon, each free text prefixed by a space, then the
        // failure name; for a rejection with text "bad" and a known failure it reads "rejection:
        // bad #failure: " followed by that failure's name.
        if (statusInfo.getStatus() != PKIStatus.granted
                && statusInfo.getStatus() != PKIStatus.grantedWithMods) {
            StringBuilder sb = new StringBuilder();
            sb.append(statusInfo.getStatus());
            sb.append(": ");
            if (statusInfo.getFreeText() != null) {
                String[] statusList = statusInfo.getFreeText().getFreeTexts();
                if (statusList != null && statusList.length != 0) {
                    for (String text : statusList) {
                        sb.append(" ");
                        sb.append(text);
                    }
                }
            }
            sb.append(" #failure: ");
            int failInfoNo = statusInfo.getFailInfo();
            PKIFailureInfo info = PKIFailureInfo.find(failInfoNo);
            // A fail-info number with no PKIFailureInfo entry is printed as hex, for example 0x4
            // becomes "0x4".
            if (info == null) {
                sb.append("0x" + Integer.toHexString(failInfoNo));
            } else {
                sb.append(info);
            }

            throw new TSAException(
                    TSAErrorCode.timestampClientResponseFailure, sb.toString());
        }

        if (!isContainTimeStampToken) {
            throw new TSAException(
                    TSAErrorCode.timestampTSASignedDataMissingTimeStampToken,
                    "timeStampToken MUST be present");
        }

        // CMSSignedData parses the ContentInfo as SignedData; only CMSException is caught here,
        // and it is reported as an invalid token ContentInfo.
        CMSSignedData signedData = null;
        try {
            signedData = new CMSSignedData(timeStampToken);
        } catch (CMSException e) {
            throw new TSAException(
                    TSAErrorCode.timestampTSASignedDataInvalidContentInfo,
                    "invalid tokenContentInfo",
                    e);
        }

        // TimeStampToken checks that the SignedData really holds a TSTInfo; each exception type
        // maps to its own error code, and the TSPValidationException catch must stay above the
        // TSPException catch, which it specializes, or it would never be reached.
        TimeStampToken token = null;
        try {
            token = new TimeStampToken(signedData);
        } catch (TSPValidationException e) {
            throw new TSAException(
                    TSAErrorCode.timeStampTokenValidationFailure,
                    e.getMessage(),
                    e);
        } catch (TSPException e) {
            throw new TSAException(
                    TSAErrorCode.timeStampTokenFailureWithTSAException,
                    e.getMessage(),
                    e);
        } catch (IllegalArgumentException e) {
            throw new TSAException(
                    TSAErrorCode.timeStampTokenFailureWithIllegalArgumentException,
                    e.getMessage(),
                    e);
        } catch (IOException e) {
            throw new TSAException(
                    TSAErrorCode.timeStampTokenFailureWithIOException,
                    e.getMessage(),
                    e);
        } catch (Exception e) {
            throw new TSAException(
                    TSAErrorCode.timeStampTokenFailureWithException,
                    e.getMessage(),
                    e);
        }

        // These three steps all read from the parsed token and must run before the Timestamp bean
        // is built, since their results are its arguments.
        TSTInfo tstInfo = buildTSTInfoFrom(token);

        TSACertHolder signedCertHolder = fetchSignedCertFrom(
                token, requiredCertOptional);

        Date signedTime = buildSignedTimeFrom(token);

        MessageImprint imprint = tstInfo.getMessageImprint();

        // The bean gets a null certificate when the token had no matching signer certificate and
        // requiredCertOptional was false.
        X509Cert signedCert = (signedCertHolder == null ?
                null :
                signedCertHolder.getX509Cert());
        this.timestamp = new Timestamp(
                statusInfo,
                tstInfo, signedTime, signedCert, imprint, requestBytes,
                timestampResponseBytes, timeStampToken);

        this.timeStampToken = token;
        this.holder = signedCertHolder;
    }

    /**
     * Converts the library PKIStatusInfo into the client bean and enforces the token-presence rule
     * for each status; failInfo and the free texts are only collected for non-granted statuses, so
     * a granted status always yields failInfo 0 and null texts.
     */
    private final cfca.sadk.timestamp.client.bean.PKIStatusInfo buildStatusInfoFrom(
            PKIStatusInfo nativeStatusInfo,
            boolean isExistsTimeStampToken) throws TSAException {

        Args.notNull(nativeStatusInfo, "statusInfo");

        // check status
        if (nativeStatusInfo.getStatus() == null) {
            throw new TSAException(
                    TSAErrorCode.timestampTSASignedDataMissingStatusCode,
                    "required statusCode");
        }
        // PKIStatus.find maps the integer status to the enum; an integer with no entry fails with
        // UnknownStatusCode.
        PKIStatus status =
                PKIStatus.find(nativeStatusInfo.getStatus().intValue());
        if (status == null) {
            throw new TSAException(
                    TSAErrorCode.timestampTSASignedDataUnknownStatusCode,
                    "invalid statusCode=" + nativeStatusInfo.getStatus());
        }

        String[] statusText = null;
        int failInfo = 0;

        // Only these six statuses pass; any other PKIStatus value that find can return is rejected
        // with the same UnknownStatusCode error as an unmapped integer.
        switch (status) {
            case granted:
            case grantedWithMods:
            case rejection:
            case waiting:
            case revocationWarning:
            case revocationNotification:
                break;
            default:
                throw new TSAException(
                        TSAErrorCode.timestampTSASignedDataUnknownStatusCode,
                        "invalid statusCode=" + nativeStatusInfo.getStatus());
        }

        if (status == PKIStatus.granted
                || status == PKIStatus.grantedWithMods) {
            if (!isExistsTimeStampToken) {
                throw new TSAException(
                        TSAErrorCode.timestampTSASignedDataMissingTimeStampToken,
                        "timeStampToken MUST be present");
            }
        } else {
            // A rejection, waiting or revocation status must come without a token and must carry a
            // failInfo bit string.
            if (isExistsTimeStampToken) {
                throw new TSAException(
                        TSAErrorCode.timestampTSASignedDataContainTimeStampToken,
                        "timeStampToken MUST NOT be present");
            }

            DERBitString failInfoBitString = nativeStatusInfo.getFailInfo();
            if (failInfoBitString == null) {
                throw new TSAException(
                        TSAErrorCode.timestampTSASignedDataMissingFailInfo,
                        "requred failInfo");
            }

            byte[] failInfoBytes = failInfoBitString.getBytes();
            // The bit string must hold one to four bytes so that intValue fits it into an int;
            // when it is empty or null the message ends with an empty hex part, "invalid
            // failInfo=".
            if (isFailInfoInvalid(failInfoBytes)) {
                String failInfoHex = "";
                if (failInfoBytes != null && failInfoBytes.length != 0) {
                    failInfoHex = "0x" + TscStrings.toHexString(failInfoBytes);
                }

                throw new TSAException(
                        TSAErrorCode.timestampTSASignedDataInvalidFailInfo,
                        "invalid failInfo=" + failInfoHex);
            }

            // The int from the bit string must match a PKIFailureInfo entry exactly; otherwise the
            // error message shows both that int and the raw bytes in hex.
            int failure = failInfoBitString.intValue();

            PKIFailureInfo failureInfo = PKIFailureInfo.find(failure);
            if (failureInfo == null) {
                StringBuilder hexString = new StringBuilder();

                hexString.append("failure=0x" + Integer.toHexString(failure));
                hexString.append(",data=0x" + TscStrings.toHexString(failInfoBytes));

                String message = hexString.toString();
                throw new TSAException(
                        TSAErrorCode.timestampTSASignedDataInvalidFailInfo,
                        "These are the only values of PKIFailureInfo that " +
                                "SHALL be supported, " + message);
            }

            // Each free-text entry is copied into statusText in order; if the response has no
            // status string, statusText stays null.
            try {
                PKIFreeText freeText = nativeStatusInfo.getStatusString();
                if (freeText != null) {
                    statusText = new String[freeText.size()];
                    for (int i = 0; i < statusText.length; i++) {
                        statusText[i] = freeText.getStringAt(i).getString();
                    }
                }
            } catch (Exception e) {
                throw new TSAException(
                        TSAErrorCode.timestampTSASignedDataPKIFreeTextFailure,
                        "PKIFreeText fetch failure", e);
            }

            failInfo = failureInfo.value;
        }

        return new cfca.sadk.timestamp.client.bean.PKIStatusInfo(
                status.no, statusText, failInfo);
    }

    /**
     * Returns true for null, zero bytes or more than four bytes; one to four bytes are accepted.
     */
    private boolean isFailInfoInvalid(byte[] failInfoBytes) {
        return failInfoBytes == null || failInfoBytes.length == 0
                || failInfoBytes.length > 4;
    }

    /**
     * Copies the TimeStampTokenInfo into the client TSTInfo bean; the hash algorithm and digest
     * are mandatory and checked, and the optional fields become null or zero when absent.
     */
    private final TSTInfo buildTSTInfoFrom(TimeStampToken token)
            throws TSAException {
        Args.notNull(token, "timeStampToken");

        TimeStampTokenInfo tstInfo = token.getTimeStampInfo();

        if (tstInfo.getMessageImprintAlgOID() == null) {
            throw new TSAException(
                    TSAErrorCode.timeStampTokenInfoMissingHashAlgorithm,
                    "required hashAlgorithmOID");
        }
        // The OID must map to a known HashAlgorithm; an unknown OID fails and its dotted string
        // becomes the exception message.
        HashAlgorithm hashAlgorithm = HashAlgorithm.findHashAlgorithm(
                tstInfo.getMessageImprintAlgOID().getId());
        if (hashAlgorithm == null) {
            throw new TSAException(
                    TSAErrorCode.timeStampTokenInfoInvalidHashAlgorithm,
                    tstInfo.getMessageImprintAlgOID().getId());
        }

        if (tstInfo.getMessageImprintDigest() == null) {
            throw new TSAException(
                    TSAErrorCode.timeStampTokenInfoMissingHashedMessage,
                    "required hashedMessage");
        }
        // The digest length must equal the algorithm's hashLength, so an algorithm whose
        // hashLength is 32 rejects a 20-byte digest.
        if (tstInfo.getMessageImprintDigest().length != hashAlgorithm.hashLength) {
            throw new TSAException(
                    TSAErrorCode.timeStampTokenInfoInvalidHashedMessage,
                    "required hashedMessage length=" + hashAlgorithm.hashLength);
        }

        MessageImprint messageImprint = new MessageImprint(
                hashAlgorithm, tstInfo.getMessageImprintDigest());

        // Accuracy stays null when the token has none; missing subfields become 0, so seconds 1
        // with no millis or micros gives (1, 0, 0).
        TSTAccuracy accuracy = null;
        if (tstInfo.getAccuracy() != null) {
            try {
                ASN1Integer seconds = tstInfo.getAccuracy().getSeconds();
                ASN1Integer millis = tstInfo.getAccuracy().getMillis();
                ASN1Integer micros = tstInfo.getAccuracy().getMicros();
                accuracy =
                        new TSTAccuracy(
                                seconds == null ? 0 : seconds.getValue().intValue(),
                                millis == null ? 0 : millis.getValue().intValue(),
                                micros == null ? 0 : micros.getValue().intValue());
            } catch (Exception e) {
                throw new TSAException(
                        TSAErrorCode.timeStampTokenInfoAccuracyFetchFailure,
                        "accuracy fetch failure",
                        e);
            }
        }

        // Extensions are kept as their DER encoding, or null when the TSTInfo has none.
        byte[] extensionBytes = null;
        try {
            extensionBytes = tstInfo.toASN1Structure().getExtensions() == null ?
                    null :
                    tstInfo.toASN1Structure().getExtensions().getEncoded();
        } catch (Exception e) {
            throw new TSAException(
                    TSAErrorCode.timeStampTokenInfoExtensionsFetchFailure,
                    "extensions fetch failure",
                    e);
        }

        // genTime is read without a guard, unlike the fields below, which wrap their reads so that
        // a failure maps to a field-specific error code.
        Date genTime = tstInfo.getGenTime();

        BigInteger nonce = null;
        try {
            nonce = tstInfo.getNonce();
        } catch (Exception e) {
            throw new TSAException(
                    TSAErrorCode.timeStampTokenInfoNonceFetchFailure,
                    "nonce fetch failure", e);
        }

        boolean isOrdered = tstInfo.isOrdered();

        String policyIdString = null;
        try {
            policyIdString =
                    tstInfo.getPolicy() == null ?
                            null :
                            tstInfo.getPolicy().getId();
        } catch (Exception e) {
            throw new TSAException(
                    TSAErrorCode.timeStampTokenInfoPolicyFetchFailure,
                    "policy fetch failure",
                    e);
        }

        BigInteger serialNumber = null;
        try {
            serialNumber = tstInfo.getSerialNumber();
        } catch (Exception e) {
            throw new TSAException(
                    TSAErrorCode.timeStampTokenInfoSerialNumberFetchFailure,
                    "serialNumber fetch failure",
                    e);
        }

        String tsaName = null;
        try {
            tsaName = tstInfo.getTsa() == null ? null : tstInfo.getTsa().toString();
        } catch (Exception e) {
            throw new TSAException(
                    TSAErrorCode.timeStampTokenInfoTsaNameFetchFailure,
                    "tsaName fetch failure",
                    e);
        }

        // The version comes from the ASN.1 structure; any failure while reading it, including a
        // null along that chain, is reported as a version fetch failure.
        int version = 0;
        try {
            version =
                    tstInfo.toASN1Structure().getVersion().getValue().intValue();
        } catch (Exception e) {
            throw new TSAException(
                    TSAErrorCode.timeStampTokenInfoVersionFetchFailure,
                    "version fetch failure",
                    e);
        }

        return new TSTInfo(version, policyIdString,
                messageImprint, serialNumber, genTime, accuracy,
                isOrdered, nonce, tsaName, extensionBytes);
    }

    /**
     * Finds the signer certificate by matching the token's signer id against the certificates
     * embedded in the token; zero matches give null, one match gives a holder, and two or more
     * fail.
     */
    private final TSACertHolder fetchSignedCertFrom(
            TimeStampToken token,
            boolean requiredCertOptional) throws TSAException {

        Args.notNull(token, "timeStampToken");

        Collection certColl = null;
        try {
            SignerId sid = token.getSID();
            Store nativeCerts = token.getCertificates();
            certColl = nativeCerts.getMatches(sid);
        } catch (Exception e) {
            throw new TSAException(
                    TSAErrorCode.timeStampTokenSignedCertFetchFailure,
                    "signedCert fetch failure: " + e.getMessage(), e);
        }

        // More than one match would leave it unclear which certificate signed the token, so this
        // case is rejected rather than picking one.
        if (certColl.size() > 1) {
            throw new TSAException(
                    TSAErrorCode.timeStampTokenSignedCertMoreThanOne,
                    "signedCert more than one");
        }

        // Because of the size check above, this loop runs at most once, and the cast assumes the
        // store holds X509CertificateHolder objects.
        final Iterator iter = certColl.iterator();
        TSACertHolder signedCert = null;
        while (iter.hasNext()) {
            try {
                signedCert = TSACertHolder.from(
                        (X509CertificateHolder) iter.next());
            } catch (Exception e) {
                throw new TSAException(
                        TSAErrorCode.timeStampTokenSignedCertFetchFailure,
                        "signedCert fetch failure: " + e.getMessage(), e);
            }
        }

        // A missing certificate is an error only when requiredCertOptional is true and the holder
        // field is also null; otherwise null is returned and the caller continues without one.
        if (requiredCertOptional
                && signedCert == null
                && holder == null) {
            throw new TSAException(
                    TSAErrorCode.timeStampTokenSignedCertMissing,
                    "signedCert missing");
        }

        // When the token matched nothing, the holder field serves as a fallback if it is set.
        if (signedCert == null
                && holder != null) {
            signedCert = holder;
        }

        return signedCert;
    }

    /**
     * Converts a library certificate holder to X509Cert by way of its DER encoding; null input
     * counts as a missing signer certificate, and encoding and parsing errors get separate codes.
     */
    final X509Cert buildSignedCertFrom(X509CertificateHolder nativeCert)
            throws TSAException {
        if (nativeCert == null) {
            throw new TSAException(
                    TSAErrorCode.timeStampTokenSignedCertMissing,
                    "signedCert missing");
        }

        byte[] certBytes = null;
        try {
            certBytes = nativeCert.getEncoded();
        } catch (Exception e) {
            throw new TSAException(
                    TSAErrorCode.timeStampTokenSignedCertFetchCertBytesFailure,
                    "signedCert fetch certBytes: " + e.getMessage(), e);
        }

        try {
            return new X509Cert(certBytes);
        } catch (Exception e) {
            throw new TSAException(
                    TSAErrorCode.timeStampTokenSignedCertConvertToX509CertFailure,
                    "signedCert convert to X509Cert failure: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the signing time from the token's signed attributes; the attribute table, the
     * signing-time attribute and its value set must all be present, and the set must hold exactly
     * one value.
     */
    private final Date buildSignedTimeFrom(TimeStampToken timeStampToken)
            throws TSAException {
        Args.notNull(timeStampToken, "timeStampToken");

        AttributeTable signedAttributeTable = timeStampToken.getSignedAttributes();
        if (signedAttributeTable == null) {
            throw new TSAException(
                    TSAErrorCode.timeStampTokenSignedTimeMissing,
                    "required signedAttributes");
        }

        Attribute attrSigningTime = signedAttributeTable
                .get(PKCSObjectIdentifiers.pkcs_9_at_signingTime);
        if (attrSigningTime == null) {
            throw new TSAException(
                    TSAErrorCode.timeStampTokenSignedTimeMissing,
                    "required signing-time attribute value");
        }

        ASN1Set attributeValues = attrSigningTime.getAttrValues();
        if (attributeValues == null) {
            throw new TSAException(
                    TSAErrorCode.timeStampTokenSignedTimeMissing,
                    "required vaild signing-time attribute value");
        }

        // An empty set or a set with two values both fail here, so the timestamp never depends on
        // which value comes first.
        if (attributeValues.size() != 1) {
            throw new TSAException(
                    TSAErrorCode.timeStampTokenSignedTimeRequiredSingle,
                    "required vaild signing-time attribute value");
        }

        Date signedDate = null;
        try {
            ASN1Encodable derTime = attributeValues.getObjectAt(0);
            // Time.getInstance accepts either ASN.1 time form; anything else is reported as an
            // invalid Time structure, without the cause attached.
            signedDate = Time.getInstance(derTime).getDate();
        } catch (Exception e) {
            throw new TSAException(
                    TSAErrorCode.timeStampTokenSignedTimeInvalidStructure,
                    "signing-time attribute value not a valid 'Time' structure");
        }
        return signedDate;
    }

    /**
     * Uses the default session from DefaultSessionLib for the signature check.
     */
    final boolean verifySignedData(BusinessTrustCerts trustCerts)
            throws TSAException {
        return verifySignedData(trustCerts, DefaultSessionLib.SESSION);
    }

    /**
     * Returns false without throwing when neither a token certificate nor signCert is available;
     * otherwise it either returns true or throws, so true means the token signature and, when
     * trustCerts is given, the certificate checks all passed.
     */
    final boolean verifySignedData(BusinessTrustCerts trustCerts, Session session)
            throws TSAException {

        boolean verified = false;

        TSACertHolder signerCert = null;
        if (holder != null
                || signCert != null) {
            try {
                // With requiredCertOptional set, verification always uses the certificate from the
                // token, even if the caller gave signCert; otherwise signCert wins and holder is
                // used only when signCert is null.
                if (requiredCertOptional) {
                    signerCert = TSACertHolder.from(holder);
                } else if (signCert != null) {
                    signerCert = TSACertHolder.from(signCert);
                } else {
                    signerCert = TSACertHolder.from(holder);
                }
                SignerInformationVerifier verifier = TSASignerInformationVerifier.buildSignerInformationVerifier(
                        signerCert, session);
                // validate checks the token's CMS signature with a verifier built from the chosen
                // certificate and the session; every failure, whatever its type, maps to
                // timeStampTokenSignedDataInvalidSignature, with the exception kind named in the
                // message.
                timeStampToken.validate(verifier);
                verified = true;
            } catch (TSPValidationException e) {
                throw new TSAException(
                        TSAErrorCode.timeStampTokenSignedDataInvalidSignature,
                        "invalid signature@TSPValidationException: " + e.getMessage(),
                        e);
            } catch (TSPException e) {
                throw new TSAException(
                        TSAErrorCode.timeStampTokenSignedDataInvalidSignature,
                        "invalid signature@TSPException: " + e.getMessage(),
                        e);
            } catch (Exception e) {
                throw new TSAException(
                        TSAErrorCode.timeStampTokenSignedDataInvalidSignature,
                        "invalid signature@Exception: " + e.getMessage(),
                        e);
            }
        }

        // Certificate checks run only after a successful signature check and only when trust
        // certificates are supplied; passing null trustCerts skips them.
        if (verified
                && trustCerts != null && signerCert != null) {

            X509Cert cert = signerCert.getX509Cert();
            // The three checks run in order, certificate signature, then validity, then
            // revocation, and the first one that fails throws its own error code.
            if (!trustCerts.verifyCertSignature(cert)) {
                throw new TSAException(
                        TSAErrorCode.timeStampTokenSignedCertInvalidSignature,
                        "invalid signature: ");
            }

            if (!trustCerts.verifyCertValidate(cert, true)) {
                throw new TSAException(
                        TSAErrorCode.timeStampTokenSignedCertInvalidValidate,
                        "invalid signature: ");
            }

            if (trustCerts.isRevoke(cert)) {
                throw new TSAException(
                        TSAErrorCode.timeStampTokenSignedCertIsRevoked,
                        "invalid signature: ");
            }
        }

        return verified;
    }

    /**
     * Returns the DER encoding of the token's TSTInfo, or null when there is no token info;
     * encoding failures become timeStampTokenSourceDataFetchFailure.
     */
    final byte[] getSourceData() throws TSAException {
        byte[] sourceData = null;
        if (timeStampToken != null
                && timeStampToken.getTimeStampInfo() != null) {
            try {
                sourceData = timeStampToken.getTimeStampInfo().getEncoded();
            } catch (IOException e) {
                throw new TSAException(
                        TSAErrorCode.timeStampTokenSourceDataFetchFailure,
                        e.getMessage(),
                        e);
            } catch (Exception e) {
                throw new TSAException(
                        TSAErrorCode.timeStampTokenSourceDataFetchFailure,
                        e.getMessage(),
                        e);
            }
        }
        return sourceData;
    }

    /**
     * Returns the signer certificate stored in the bean, which is null when the token carried no
     * matching certificate.
     */
    final X509Cert getSignedCert() {
        X509Cert signedCert = null;
        if (timestamp != null
                && timestamp.getTimestampCert() != null) {
            signedCert = timestamp.getTimestampCert();
        }
        return signedCert;
    }

    final MessageImprint getMessageImprint() {
        MessageImprint imprint = null;
        if (timestamp != null) {
            imprint = timestamp.getMessageImprint();
        }
        return imprint;
    }

    /**
     * The nonce comes from the bean's TSTInfo and is null when the response had no nonce.
     */
    final BigInteger getNonce() {
        BigInteger nonce = null;
        if (timestamp != null
                && timestamp.getTstInfo() != null) {
            nonce = timestamp.getTstInfo().getNonce();
        }
        return nonce;
    }

    final String getPolicyID() {
        String policyID = null;
        if (timestamp != null
                && timestamp.getTstInfo() != null) {
            policyID = timestamp.getTstInfo().getPolicyId();
        }
        return policyID;
    }

    /**
     * Unlike the other getters, this one reads genTime from the parsed token instead of the bean.
     */
    final Date getGenTime() {
        Date genTime = null;
        if (timeStampToken != null
                && timeStampToken.getTimeStampInfo() != null) {
            genTime = timeStampToken.getTimeStampInfo().getGenTime();
        }
        return genTime;
    }

    final Timestamp getTimeStamp() {
        return timestamp;
    }
}
