// Stand-in for CFCA SADK's CBCParam: the IV of a CBC-mode Mechanism.
package cfca.sadk.algorithm.common;

public class CBCParam {

    private final byte[] iv;

    public CBCParam(byte[] iv) {
        this.iv = iv.clone();
    }

    public byte[] getIv() {
        return iv.clone();
    }
}
