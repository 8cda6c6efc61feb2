/*
 * Wraps a non-granted PKIStatusInfo as a TSAException under statusPkiError and keeps the whole
 * status object for callers through getStatus().
 */
package cfca.sadk.timestamp.exception;

import cfca.sadk.timestamp.client.bean.PKIStatusInfo;

/**
 * PKIStatusInfo 非 granted 的封装
 * 
 */
public final class TSAPkixStatusInfoException extends TSAException {

    /**
     * 序列ID
     */
    private static final long serialVersionUID = -8903776335368863243L;

    /**
     * 状态信息
     */
    private final PKIStatusInfo statusInfo;

    /**
     * 产生异常
     * 
     * @param statusInfo 状态信息
     */
    public TSAPkixStatusInfoException(PKIStatusInfo statusInfo) {
        // statusInfo and its status must be non-null, or this throws NullPointerException;
        // status.no is passed as the subcode.
        super(TSAErrorCode.statusPkiError, statusInfo.status.no, " \n" + statusInfo.status);
        this.statusInfo = statusInfo;
    }

    /**
     * 获取状态信息
     * 
     * @return 状态信息
     */
    public PKIStatusInfo getStatus() {
        return statusInfo;
    }
}
