// Stand-in for CFCA SADK's BCSoftLib: a software Session over BouncyCastle.
// SM2 and RSA (PKCS#1 v1.5) signature checks over a ready hash; SM4-CBC with PKCS#7 padding.
package cfca.sadk.lib.crypto.bcsoft;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.lib.crypto.Session;

import java.math.BigInteger;
import java.security.Key;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.util.Arrays;

public final class BCSoftLib implements Session {

    private static final BCSoftLib INSTANCE = new BCSoftLib();

    private BCSoftLib() {
    }

    public static BCSoftLib INSTANCE() {
        return INSTANCE;
    }

    public boolean verifyByHash(Mechanism mechanism, PublicKey publicKey, byte[] hash, byte[] signature) throws PKIException {
        try {
            if (publicKey instanceof SM2PublicKey) {
                return verifySM2(((SM2PublicKey) publicKey).getPoint(), hash, signature);
            }
            if (publicKey instanceof RSAPublicKey) {
                return verifyRSA(mechanism, (RSAPublicKey) publicKey, hash, signature);
            }
        } catch (RuntimeException e) {
            throw new PKIException("8002", "verifyByHash failure: " + e.getMessage(), e);
        }
        throw new PKIException("8002", "unsupported public key: " + (publicKey == null ? null : publicKey.getAlgorithm()));
    }

    /** GM/T 0003 verification with e = hash: R = (e + x1) mod n, (x1, y1) = [s]G + [r + s]Q */
    private boolean verifySM2(ECPoint q, byte[] hash, byte[] signature) {
        ASN1Sequence rs = ASN1Sequence.getInstance(signature);
        BigInteger r = ASN1Integer.getInstance(rs.getObjectAt(0)).getValue();
        BigInteger s = ASN1Integer.getInstance(rs.getObjectAt(1)).getValue();
        BigInteger n = SM2PublicKey.CURVE.getN();
        if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0) {
            return false;
        }
        BigInteger t = r.add(s).mod(n);
        if (t.signum() == 0) {
            return false;
        }
        ECPoint point = ECAlgorithms.sumOfTwoMultiplies(SM2PublicKey.CURVE.getG(), s, q, t).normalize();
        if (point.isInfinity()) {
            return false;
        }
        BigInteger e = new BigInteger(1, hash);
        return e.add(point.getAffineXCoord().toBigInteger()).mod(n).equals(r);
    }

    /** PKCS#1 v1.5: the signature opens to a DigestInfo of the mechanism's digest over this hash */
    private boolean verifyRSA(Mechanism mechanism, RSAPublicKey publicKey, byte[] hash, byte[] signature) {
        PKCS1Encoding rsa = new PKCS1Encoding(new RSAEngine());
        rsa.init(false, new RSAKeyParameters(false, publicKey.getModulus(), publicKey.getPublicExponent()));
        DigestInfo digestInfo;
        try {
            digestInfo = DigestInfo.getInstance(rsa.processBlock(signature, 0, signature.length));
        } catch (InvalidCipherTextException | DataLengthException e) {
            return false;
        }
        ASN1ObjectIdentifier digestOid = new DefaultDigestAlgorithmIdentifierFinder().find(
                new DefaultSignatureAlgorithmIdentifierFinder().find(mechanism.getMechanismType())).getAlgorithm();
        return digestOid.equals(digestInfo.getAlgorithmId().getAlgorithm())
                && Arrays.constantTimeAreEqual(hash, digestInfo.getDigest());
    }

    public byte[] encrypt(Mechanism mechanism, Key key, byte[] data) throws PKIException {
        return sm4CBC(true, mechanism, key, data);
    }

    public byte[] decrypt(Mechanism mechanism, Key key, byte[] data) throws PKIException {
        return sm4CBC(false, mechanism, key, data);
    }

    private byte[] sm4CBC(boolean encrypt, Mechanism mechanism, Key key, byte[] data) throws PKIException {
        if (!Mechanism.SM4_CBC.equals(mechanism.getMechanismType()) || !(mechanism.getParam() instanceof CBCParam)) {
            throw new PKIException("8003", "unsupported mechanism: " + mechanism.getMechanismType());
        }
        byte[] iv = ((CBCParam) mechanism.getParam()).getIv();
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new SM4Engine()), new PKCS7Padding());
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key.getEncoded()), iv));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        try {
            int length = cipher.processBytes(data, 0, data.length, out, 0);
            length += cipher.doFinal(out, length);
            return Arrays.copyOf(out, length);
        } catch (InvalidCipherTextException e) {
            throw new PKIException("8003", "SM4 " + (encrypt ? "encrypt" : "decrypt") + " failure: " + e.getMessage(), e);
        } catch (RuntimeException e) {
            throw new PKIException("8003", "SM4 " + (encrypt ? "encrypt" : "decrypt") + " failure: " + e.getMessage(), e);
        }
    }
}
