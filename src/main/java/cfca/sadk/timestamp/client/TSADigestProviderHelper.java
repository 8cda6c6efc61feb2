/*
 * Resolves AlgorithmIdentifiers to digest objects and signature mechanisms for timestamp
 * verification. One static table of four signature algorithms serves both lookups. For lookup, it
 * marks which identifiers are signature algorithms that must be reduced to their digest. For
 * lookupMechanism, it is the full list of supported signatures.
 */
package cfca.sadk.timestamp.client;

import cfca.sadk.algorithm.common.GMObjectIdentifiers;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.crypto.Digest;
import cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest;
import cfca.sadk.org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import cfca.sadk.org.bouncycastle.operator.OperatorCreationException;
import cfca.sadk.org.bouncycastle.operator.bc.BcDefaultDigestProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * 时间戳签名验证所用的摘要算法与签名机制<br/>
 */
final class TSADigestProviderHelper {

    private static final ASN1ObjectIdentifier SM3 = cfca.sadk.org.bouncycastle.asn1.gm.GMObjectIdentifiers.sm3;

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<ASN1ObjectIdentifier, String> SIGNATURE_MECHANISMS = new HashMap<>();

    static {
        SIGNATURE_MECHANISMS.put(GMObjectIdentifiers.sm3WithSM2Encryption, Mechanism.SM3_SM2);
        SIGNATURE_MECHANISMS.put(PKCSObjectIdentifiers.sha1WithRSAEncryption, Mechanism.SHA1_RSA);
        SIGNATURE_MECHANISMS.put(PKCSObjectIdentifiers.sha256WithRSAEncryption, Mechanism.SHA256_RSA);
        SIGNATURE_MECHANISMS.put(PKCSObjectIdentifiers.sha512WithRSAEncryption, Mechanism.SHA512_RSA);
    }

    /**
     * Holds static helpers only; it is never instantiated.
     */
    private TSADigestProviderHelper() {
    }

    /**
     * @param algorithm 摘要算法，或签名算法（取其摘要算法）
     * @return 摘要对象
     * @throws OperatorCreationException 不支持的算法
     */
    static Digest lookup(AlgorithmIdentifier algorithm) throws OperatorCreationException {
        AlgorithmIdentifier digestAlgorithm = algorithm;
        // Only the four listed signature algorithms are reduced to their digest; any other
        // identifier is taken to be a digest algorithm itself. For example,
        // sha256WithRSAEncryption becomes the SHA-256 digest identifier.
        if (SIGNATURE_MECHANISMS.containsKey(algorithm.getAlgorithm())) {
            digestAlgorithm = new DefaultDigestAlgorithmIdentifierFinder().find(algorithm);
        }
        if (SM3.equals(digestAlgorithm.getAlgorithm())) {// not in BcDefaultDigestProvider
            return new SM3Digest();
        }
        // An identifier the provider does not know makes it throw OperatorCreationException.
        return BcDefaultDigestProvider.INSTANCE.get(digestAlgorithm);
    }

    /**
     * @param signatureAlgorithm 签名算法
     * @return 签名验证机制
     * @throws OperatorCreationException 不支持的签名算法
     */
    static Mechanism lookupMechanism(AlgorithmIdentifier signatureAlgorithm) throws OperatorCreationException {
        String mechanism = SIGNATURE_MECHANISMS.get(signatureAlgorithm.getAlgorithm());
        // Only the four algorithms in the table are supported; for example, an ECDSA identifier
        // fails here, with its OID in the message.
        if (mechanism == null) {
            throw new OperatorCreationException("unsupported signature algorithm: " + signatureAlgorithm.getAlgorithm());
        }
        // Builds a new Mechanism on each call, from the name in the table.
        return new Mechanism(mechanism);
    }
}
