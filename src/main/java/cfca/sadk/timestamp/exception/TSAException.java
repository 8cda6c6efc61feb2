package cfca.sadk.timestamp.exception;

/**
 * TSA 基础异常封装
 * 
 */
public class TSAException extends Exception {

    /**
     * 序列ID
     */
    private static final long serialVersionUID = -1818944577575075571L;

    /**
     * 错误码
     */
    private final TSAErrorCode errorCode;

    /**
     * 产生异常
     * 
     * @param message 异常消息
     */
    public TSAException(String message) {
        super(message);
        this.errorCode = TSAErrorCode.UnknownError;
    }

    /**
     * 产生异常
     * 
     * @param message 异常消息
     * @param cause 异常具体原因
     */
    public TSAException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = TSAErrorCode.UnknownError;
    }

    /**
     * 产生指定错误码异常
     * 
     * @param errorCode 错误码
     */
    public TSAException(TSAErrorCode errorCode) {
        super(errorCode.description());
        this.errorCode = errorCode;
    }

    /**
     * 产生指定错误码异常
     * 
     * @param errorCode 错误码
     * @param message 错误消息
     */
    public TSAException(TSAErrorCode errorCode, String message) {
        super(errorCode.description(message));
        this.errorCode = errorCode;
    }

    /**
     * 产生指定错误码异常
     * 
     * @param errorCode 错误码
     * @param cause 异常具体原因
     */
    public TSAException(TSAErrorCode errorCode, Throwable cause) {
        super(errorCode.description(), cause);
        this.errorCode = errorCode;
    }

    /**
     * 产生指定错误码异常
     * 
     * @param errorCode 错误码
     * @param message 错误消息
     * @param cause 异常具体原因
     */
    public TSAException(TSAErrorCode errorCode, String message, Throwable cause) {
        super(errorCode.description(message), cause);
        this.errorCode = errorCode;
    }

    /**
     * 产生指定子错误码异常
     * 
     * @param errorCode 错误码
     * @param subcode 子错误码
     */
    TSAException(TSAErrorCode errorCode, int subcode) {
        super(errorCode.description(subcode));
        this.errorCode = errorCode;
    }
    
    /**
     * 产生指定子错误码异常
     * 
     * @param errorCode 错误码
     * @param subcode 子错误码
     * @param message 错误消息
     */
    TSAException(TSAErrorCode errorCode, int subcode, String message) {
        super(errorCode.description(subcode) + " -->" + message);
        this.errorCode = errorCode;
    }

    /**
     * 产生指定子错误码异常
     * 
     * @param errorCode 错误码
     * @param subcode 子错误码
     * @param cause 异常具体原因
     */
    TSAException(TSAErrorCode errorCode, int subcode, Throwable cause) {
        super(errorCode.description(subcode), cause);
        this.errorCode = errorCode;
    }

    /**
     * 产生指定子错误码异常
     * 
     * @param errorCode 错误码
     * @param subcode 子错误码
     * @param message 消息
     * @param cause 异常具体原因
     */
    TSAException(TSAErrorCode errorCode, int subcode, String message, Throwable cause) {
        super(errorCode.description(subcode, message), cause);
        this.errorCode = errorCode;
    }

    /**
     * 获取错误码
     * 
     * @return 错误码
     */
    public TSAErrorCode getErrorCode() {
        return errorCode;
    }
}
