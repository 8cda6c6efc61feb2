package cfca.sadk.timestamp.exception;

import java.math.BigInteger;

/**
 * HttpStatusInfo 非 200 的封装
 * 
 */
public final class TSAHttpStatusInfoException extends TSAException {

    /**
     * 序列ID
     */
    private static final long serialVersionUID = -8281538928704309364L;

    /**
     * http 响应码
     */
    private final int httpResponseCode;

    /**
     * 产生异常
     * 
     * @param httpResponseCode http 返回码
     */
    public TSAHttpStatusInfoException(int httpResponseCode) {
        super(TSAErrorCode.statusHttpError, new BigInteger("" + httpResponseCode, 16).intValue());
        this.httpResponseCode = httpResponseCode;
    }

    /**
     * 获取 http 响应码
     * 
     * @return http 响应码
     */
    public int getHttpResponseCode() {
        return httpResponseCode;
    }
}
