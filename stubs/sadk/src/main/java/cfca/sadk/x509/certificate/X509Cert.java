// Stand-in for CFCA SADK's X509Cert: an X.509 certificate loaded from DER or PEM (bytes or file),
// with its validity, serial number, subject, public key (SM2 or RSA) and signature check.
package cfca.sadk.x509.certificate;

import cfca.sadk.algorithm.common.GMObjectIdentifiers;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.rsa.BCRSAPublicKey;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

public class X509Cert {

    private final Certificate certificate;

    public X509Cert(byte[] encoding) throws PKIException {
        try {
            this.certificate = Certificate.getInstance(derOf(encoding));
        } catch (Exception e) {
            throw new PKIException("8101", "invalid certificate: " + e.getMessage(), e);
        }
    }

    public X509Cert(String path) throws PKIException {
        this(readFile(path));
    }

    public X509Cert(Certificate certificate) {
        this.certificate = certificate;
    }

    /** the DER bytes of a DER or PEM ("-----BEGIN ...") encoding */
    static byte[] derOf(byte[] encoding) throws Exception {
        String text = new String(encoding, "ISO-8859-1");
        if (!text.trim().startsWith("-----BEGIN")) {
            return encoding;
        }
        PemReader reader = new PemReader(new InputStreamReader(new ByteArrayInputStream(encoding), "ISO-8859-1"));
        try {
            PemObject pem = reader.readPemObject();
            if (pem == null) {
                throw new IllegalArgumentException("no PEM object");
            }
            return pem.getContent();
        } finally {
            reader.close();
        }
    }

    static byte[] readFile(String path) throws PKIException {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (Exception e) {
            throw new PKIException("8100", "read failure: " + path, e);
        }
    }

    public Certificate getCertStructure() {
        return certificate;
    }

    public byte[] getEncoding() {
        try {
            return certificate.getEncoded("DER");
        } catch (Exception e) {
            return null;
        }
    }

    public BigInteger getSerialNumber() {
        return certificate.getSerialNumber().getValue();
    }

    public String getStringSerialNumber() {
        return getSerialNumber().toString(16).toUpperCase();
    }

    public String getSubject() {
        return certificate.getSubject().toString();
    }

    public Date getNotBefore() {
        return certificate.getStartDate().getDate();
    }

    public Date getNotAfter() {
        return certificate.getEndDate().getDate();
    }

    /** SM2PublicKey for an SM2 key, BCRSAPublicKey for an RSA key */
    public PublicKey getPublicKey() throws PKIException {
        try {
            AlgorithmIdentifier algorithm = certificate.getSubjectPublicKeyInfo().getAlgorithm();
            if (GMObjectIdentifiers.ecPubKey.equals(algorithm.getAlgorithm())) {
                byte[] point = certificate.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
                return new SM2PublicKey(Arrays.copyOfRange(point, 1, 33), Arrays.copyOfRange(point, 33, 65));
            }
            RSAPublicKey rsa = RSAPublicKey.getInstance(certificate.getSubjectPublicKeyInfo().parsePublicKey());
            return new BCRSAPublicKey(new RSAKeyParameters(false, rsa.getModulus(), rsa.getPublicExponent()));
        } catch (Exception e) {
            throw new PKIException(PKIException.SPKI_KEY, PKIException.SPKI_KEY_DES, e);
        }
    }

    /** checks this certificate's signature with the issuer's public key */
    public boolean verify(PublicKey issuerKey) throws PKIException {
        AlgorithmIdentifier signatureAlgorithm = certificate.getSignatureAlgorithm();
        Digest digest;
        String mechanism;
        if (issuerKey instanceof SM2PublicKey) {
            if (!GMObjectIdentifiers.sm3WithSM2Encryption.equals(signatureAlgorithm.getAlgorithm())) {
                return false;
            }
            digest = new SM3Digest();
            byte[] z = ((SM2PublicKey) issuerKey).getDefaultZ();
            digest.update(z, 0, z.length);
            mechanism = Mechanism.SM3_SM2;
        } else {
            try {
                digest = BcDefaultDigestProvider.INSTANCE.get(new DefaultDigestAlgorithmIdentifierFinder().find(signatureAlgorithm));
            } catch (Exception e) {
                throw new PKIException("8102", "unsupported signature algorithm: " + signatureAlgorithm.getAlgorithm(), e);
            }
            mechanism = new DefaultAlgorithmNameFinder().getAlgorithmName(signatureAlgorithm);
        }
        byte[] tbs;
        try {
            tbs = certificate.getTBSCertificate().getEncoded("DER");
        } catch (Exception e) {
            throw new PKIException("8102", "invalid tbsCertificate", e);
        }
        digest.update(tbs, 0, tbs.length);
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        return BCSoftLib.INSTANCE().verifyByHash(new Mechanism(mechanism), issuerKey, hash, certificate.getSignature().getOctets());
    }
}
