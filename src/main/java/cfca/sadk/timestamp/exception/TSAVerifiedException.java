package cfca.sadk.timestamp.exception;

/**
 * 时间戳验证错误封装
 * 
 */
public final class TSAVerifiedException extends TSAException {

    /**
     * 序列ID
     */
    private static final long serialVersionUID = -8281538928704309364L;

    /**
     * 子错误码
     */
    private final TSAVerifiedSubCode verifiedSubCode;

    /**
     * 产生异常
     * 
     * @param verifiedSubCode 子错误码
     */
    public TSAVerifiedException(TSAVerifiedSubCode verifiedSubCode) {
        super(TSAErrorCode.statusVerifiedError, verifiedSubCode.subcode, verifiedSubCode.description());
        this.verifiedSubCode = verifiedSubCode;
    }
    
    /**
     * 产生异常
     * 
     * @param verifiedSubCode 子错误码
     * @param message 消息
     */
    public TSAVerifiedException(TSAVerifiedSubCode verifiedSubCode, String message) {
        super(TSAErrorCode.statusVerifiedError, verifiedSubCode + " " + message);
        this.verifiedSubCode = verifiedSubCode;
    }

    /**
     * 产生异常
     * 
     * @param verifiedSubCode 子错误码
     * @param message 消息
     * @param cause 异常具体原因
     */
    public TSAVerifiedException(TSAVerifiedSubCode verifiedSubCode, String message, Throwable cause) {
        super(TSAErrorCode.statusVerifiedError, verifiedSubCode + " " + message, cause);
        this.verifiedSubCode = verifiedSubCode;
    }

    /**
     * 获取子错误码
     * 
     * @return 子错误码
     */
    public TSAVerifiedSubCode getVerifiedSubCode() {
        return verifiedSubCode;
    }

}
