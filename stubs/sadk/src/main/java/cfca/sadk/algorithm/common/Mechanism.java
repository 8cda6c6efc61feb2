// Stand-in for CFCA SADK's Mechanism: names an algorithm (and its parameter) for a Session call.
package cfca.sadk.algorithm.common;

public class Mechanism {

    public static final String SM4_CBC = "SM4/CBC/PKCS7Padding";

    public static final String SM3_SM2 = "SM3withSM2";

    public static final String SHA1_RSA = "SHA1withRSA";

    public static final String SHA256_RSA = "SHA256withRSA";

    public static final String SHA512_RSA = "SHA512withRSA";

    private final String mechanismType;

    private final Object param;

    public Mechanism(String mechanismType) {
        this(mechanismType, null);
    }

    public Mechanism(String mechanismType, Object param) {
        this.mechanismType = mechanismType;
        this.param = param;
    }

    public String getMechanismType() {
        return mechanismType;
    }

    public Object getParam() {
        return param;
    }
}
