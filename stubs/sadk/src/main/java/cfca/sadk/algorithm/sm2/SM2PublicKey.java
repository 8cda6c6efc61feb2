// Stand-in for CFCA SADK's SM2PublicKey: a public point on the SM2 curve (sm2p256v1) and its Z value.
package cfca.sadk.algorithm.sm2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

public final class SM2PublicKey implements PublicKey {

    private static final long serialVersionUID = 1L;

    /** the SM2 curve sm2p256v1 */
    public static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");

    /** the default user ID of GM/T 0009 */
    private static final byte[] DEFAULT_USER_ID = "1234567812345678".getBytes();

    private final ECPoint point;

    public SM2PublicKey(byte[] pubX, byte[] pubY) {
        this.point = CURVE.getCurve().createPoint(new BigInteger(1, pubX), new BigInteger(1, pubY));
        if (!this.point.isValid()) {
            throw new IllegalArgumentException("point not on the SM2 curve");
        }
    }

    public ECPoint getPoint() {
        return point;
    }

    /** Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) with the default user ID. */
    public byte[] getDefaultZ() {
        SM3Digest digest = new SM3Digest();
        int bits = DEFAULT_USER_ID.length * 8;
        digest.update((byte) (bits >> 8));
        digest.update((byte) bits);
        digest.update(DEFAULT_USER_ID, 0, DEFAULT_USER_ID.length);
        ECPoint g = CURVE.getG().normalize();
        ECPoint q = point.normalize();
        BigInteger[] values = {CURVE.getCurve().getA().toBigInteger(), CURVE.getCurve().getB().toBigInteger(),
                g.getAffineXCoord().toBigInteger(), g.getAffineYCoord().toBigInteger(),
                q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger()};
        for (BigInteger value : values) {
            byte[] bytes = BigIntegers.asUnsignedByteArray(32, value);
            digest.update(bytes, 0, bytes.length);
        }
        byte[] z = new byte[digest.getDigestSize()];
        digest.doFinal(z, 0);
        return z;
    }

    public String getAlgorithm() {
        return "SM2";
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        try {
            AlgorithmIdentifier algorithm = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1);
            return new SubjectPublicKeyInfo(algorithm, point.getEncoded(false)).getEncoded();
        } catch (IOException e) {
            return null;
        }
    }
}
