// Stand-in for CFCA SADK's PKIException: a checked exception carrying an error code and its description.
package cfca.sadk.algorithm.common;

public class PKIException extends Exception {

    private static final long serialVersionUID = 1L;

    public static final String SPKI_KEY = "8001";

    public static final String SPKI_KEY_DES = "invalid SubjectPublicKeyInfo";

    private final String errCode;

    public PKIException(String errCode, String errDesc) {
        super(errCode + ": " + errDesc);
        this.errCode = errCode;
    }

    public PKIException(String errCode, String errDesc, Throwable cause) {
        super(errCode + ": " + errDesc, cause);
        this.errCode = errCode;
    }

    public String getErrCode() {
        return errCode;
    }
}
