/*
 * Wraps an X.509 certificate so that timestamp code can tell whether its subject key is SM2 or RSA
 * and can get a matching java PublicKey. The encoding, the key and the type are each worked out on
 * first use and then kept in fields. getPublicKey calls buildPublicKey, which first runs
 * buildCertType and then, depending on the type, calls either buildSM2PublicKey or
 * buildRSAPublicKey. isSM2Cert and isRSACert read the same cached certType, so classification
 * happens at most once per holder whichever method is called first.
 */
package cfca.sadk.timestamp.client;

import cfca.sadk.algorithm.common.GMObjectIdentifiers;
import cfca.sadk.algorithm.common.PKCSObjectIdentifiers;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.common.X9ObjectIdentifiers;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.org.bouncycastle.asn1.ASN1Encodable;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.pkcs.RSAPublicKey;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.asn1.x509.Certificate;
import cfca.sadk.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cfca.sadk.org.bouncycastle.cert.X509CertificateHolder;
import cfca.sadk.org.bouncycastle.crypto.params.RSAKeyParameters;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.rsa.BCRSAPublicKey;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.IOException;
import java.security.PublicKey;

import org.apache.http.util.Args;

public final class TSACertHolder extends X509CertificateHolder { 
    
    /**
     * Also marks "not yet classified" for buildCertType; once a certificate is examined, certType
     * becomes 0 (neither SM2 nor RSA), 1 or 2.
     */
    public static final int CERT_TYPE_UNKNOWN = -1;
    
    public static final int CERT_TYPE_SM2CERT = 1;
    
    public static final int CERT_TYPE_RSACERT = 2;

    // lenth=32 * 2 
    private static final int SM2_PUBLIC_KEY_RAW_LENGTH = 64;
    
    // lenth=32 * 2 + 1
    private static final int SM2_PUBLIC_KEY_RAW_LENGTH_WITH_04 = 65;

    /**
     * Bytes that getEncoded returns, taken from the constructor input, from X509Cert.getEncoding,
     * or lazily from the superclass.
     */
    private byte[] encoding = null;

    private PublicKey publicKey;

    private int certType = CERT_TYPE_UNKNOWN;

    
    public TSACertHolder(byte[] certEncoding) throws IOException {
        super(certEncoding);
        // The superclass has already parsed the bytes; the clone keeps later changes to the
        // caller's array out of the cached encoding.
        this.encoding = certEncoding == null ? null : certEncoding.clone();
    }

    public TSACertHolder(Certificate x509Certificate) {
        super(x509Certificate);
    }
    
    public static TSACertHolder from(X509CertificateHolder x509Cert) {
        if (x509Cert == null) {
            throw new IllegalArgumentException("missing x509Cert");
        }
        // Encoding stays null here, so getEncoded re-encodes from the ASN.1 structure on first
        // call.
        return new TSACertHolder(x509Cert.toASN1Structure());
    }
    
    public static TSACertHolder from(X509Cert x509Cert) {
        if (x509Cert == null) {
            throw new IllegalArgumentException("missing x509Cert");
        }
        TSACertHolder holder = new TSACertHolder(x509Cert.getCertStructure());
        // Reuses the X509Cert's own bytes so that getEncoded returns them instead of re-encoding.
        holder.encoding = x509Cert.getEncoding();
        return holder;
    }
    

    @Override
    public byte[] getEncoded() throws IOException {
        // The cached array itself is returned, not a copy, so a caller that modifies it changes
        // what later calls return.
        if (this.encoding == null) {
            this.encoding = super.getEncoded();
        }
        return this.encoding;
    }
    
    
    public PublicKey getPublicKey() throws PKIException {
        // If buildPublicKey throws, the field stays null and the next call tries again.
        if (this.publicKey == null) {
            this.publicKey = buildPublicKey(this.toASN1Structure());
        }
        return this.publicKey;
    }
    
    
    public boolean isSM2Cert() {
        buildCertType();
        return this.certType == CERT_TYPE_SM2CERT;
    }
    
    public boolean isRSACert() {
        buildCertType();
        return this.certType == CERT_TYPE_RSACERT;
    }

    
    
    private final PublicKey buildPublicKey(Certificate cert) throws PKIException {
        Args.notNull(cert, "cert");
        
        buildCertType();
        
        SubjectPublicKeyInfo subjectPublicKeyInfo = cert.getSubjectPublicKeyInfo();
        PublicKey publicKey = null;
        
        // Type 0 (unrecognised key) and -1 (no ASN.1 structure) both reach default and raise
        // PKIException.
        switch(certType) {
        case CERT_TYPE_SM2CERT: // SM2 cert check
            publicKey = buildSM2PublicKey(subjectPublicKeyInfo);
            break;
        case CERT_TYPE_RSACERT: // RSA cert check
            publicKey = buildRSAPublicKey(subjectPublicKeyInfo);
            break;
        default:
            throw new PKIException(PKIException.SPKI_KEY, PKIException.SPKI_KEY_DES);
        }

        return publicKey;
    }

    /**
     * Only the length is checked: 64 bytes for bare X||Y, or 65 bytes with a prefix byte.
     */
    private boolean isSM2PubKeyDataValid(byte[] pubData) {
        return pubData != null && (
                pubData.length == SM2_PUBLIC_KEY_RAW_LENGTH
                || pubData.length == SM2_PUBLIC_KEY_RAW_LENGTH_WITH_04);
    }
    
    private PublicKey buildSM2PublicKey(SubjectPublicKeyInfo subjectPublicKeyInfo) throws PKIException {
        Args.notNull(subjectPublicKeyInfo, "subjectPublicKeyInfo");
        try {
            byte[] pubData = subjectPublicKeyInfo.getPublicKeyData().getBytes();
            
            boolean pubDataValid = isSM2PubKeyDataValid(pubData);
            if (!pubDataValid) {
                throw new PKIException(PKIException.SPKI_KEY, PKIException.SPKI_KEY_DES);
            }
            
            // With 65 bytes, starter is 1, so X is bytes 1–32 and Y is bytes 33–64; with 64 bytes,
            // X is bytes 0–31 and Y is bytes 32–63.
            int starter = pubData.length == SM2_PUBLIC_KEY_RAW_LENGTH_WITH_04 ? 1 : 0;
            int len = 32;
            byte[] pubX = new byte[32], pubY = new byte[32];
            System.arraycopy(pubData, starter, pubX, 0, len);
            System.arraycopy(pubData, starter + len, pubY, 0, len);
            return new SM2PublicKey(pubX, pubY);
        } catch (Exception e) {
            throw new PKIException(PKIException.SPKI_KEY, "Convert SubjectPublicKeyInfo TO SM2PubKey Failed", e);
        }
    }

    private PublicKey buildRSAPublicKey(SubjectPublicKeyInfo subjectPublicKeyInfo) throws PKIException {
        Args.notNull(subjectPublicKeyInfo, "subjectPublicKeyInfo");
        try {
            // parsePublicKey decodes the key BIT STRING as the RSA modulus/exponent sequence; the
            // false argument marks the parameters as public, not private.
            RSAPublicKey pubKey = RSAPublicKey.getInstance(subjectPublicKeyInfo.parsePublicKey());
            RSAKeyParameters param = 
                    new RSAKeyParameters(false, pubKey.getModulus(), pubKey.getPublicExponent());
            return new BCRSAPublicKey(param);
        } catch (IOException e) {
            throw new PKIException(PKIException.SPKI_KEY, "Convert SubjectPublicKeyInfo TO RSAPubKey Failed", e);
        }
    }

    
    
    private final int buildCertType() {
        // The local starts at 0, so a certificate that matches neither branch is stored as 0 and
        // not re-examined; a null structure leaves certType at -1.
        if (this.certType == CERT_TYPE_UNKNOWN) {
            int certType = 0;
            Certificate cert = this.toASN1Structure();
            if (cert != null) {
                SubjectPublicKeyInfo subjectPublicKeyInfo = cert.getSubjectPublicKeyInfo();
                AlgorithmIdentifier algorithm = subjectPublicKeyInfo.getAlgorithm();
                String keyTypeAlgorithmId = algorithm.getAlgorithm().getId();
                if (keyTypeAlgorithmId.equals(PKCSObjectIdentifiers.rsaEncryption.getId())) {// RSA cert check
                    certType = CERT_TYPE_RSACERT;
                } else if (keyTypeAlgorithmId.equals(GMObjectIdentifiers.ecPubKey.getId())) {
                    // For EC keys the curve OID sits in the algorithm parameters; either the older
                    // or the current SM2 curve identifier marks the key as SM2.
                    ASN1Encodable parameters = algorithm.getParameters();// for SM2 only
                    if (parameters != null
                            && parameters instanceof  ASN1ObjectIdentifier) {// for SM2 only
                        ASN1ObjectIdentifier param = (ASN1ObjectIdentifier) parameters;
                        if (param.equals(GMObjectIdentifiers.sm2_old) ) {
                            certType = CERT_TYPE_SM2CERT;
                        } else if (param.equals(GMObjectIdentifiers.sm2PubKey)) {
                            certType = CERT_TYPE_SM2CERT;
                        }
                    }
                    // SM2 cert check with signature algorithm id
                    if (certType != CERT_TYPE_SM2CERT) {
                        String signAlgorithmId = cert.getSignatureAlgorithm().getAlgorithm().getId();
                        if (signAlgorithmId.equals(X9ObjectIdentifiers.sm3WithSM2Encryption.getId())) {// for SM2 only
                            certType = CERT_TYPE_SM2CERT;
                        } else if (signAlgorithmId.equals(X9ObjectIdentifiers.sm3WithSM2Encryption_OLD.getId())) {// for SM2 only
                            certType = CERT_TYPE_SM2CERT;
                        }
                    }
                }
                this.certType = certType;
            }
        }
        return this.certType;
    }
    
    
    public X509Cert getX509Cert() {
        // Builds a new X509Cert from the ASN.1 structure on every call.
        return new X509Cert(this.toASN1Structure());
    }
    
}
