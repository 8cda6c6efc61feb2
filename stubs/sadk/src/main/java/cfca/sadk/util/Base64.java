// Stand-in for CFCA SADK's Base64, over BouncyCastle's encoder.
package cfca.sadk.util;

public final class Base64 {

    private Base64() {
    }

    public static byte[] encode(byte[] data) {
        return org.bouncycastle.util.encoders.Base64.encode(data);
    }

    public static byte[] decode(String data) {
        return org.bouncycastle.util.encoders.Base64.decode(data);
    }
}
