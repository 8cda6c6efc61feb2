/*
 * Holds the status, the optional text and the failure bits of a time-stamp response.
 */
package cfca.sadk.timestamp.client.bean;

/**
 * 时间戳响应状态信息（RFC 3161 PKIStatusInfo）<br/>
 */
public final class PKIStatusInfo {

    /** 状态 */
    public final PKIStatus status;

    /** 状态文本，可为 null */
    private final PKIFreeText freeText;

    /** 失败原因（失败位串的整数值），成功时为 0 */
    private final int failInfo;

    public PKIStatusInfo(int status, String[] statusText, int failInfo) {
        // An unknown status code leaves status null rather than failing.
        this.status = PKIStatus.find(status);
        this.freeText = statusText == null ? null : new PKIFreeText(statusText);
        this.failInfo = failInfo;
    }

    public PKIStatus getStatus() {
        return status;
    }

    public PKIFreeText getFreeText() {
        return freeText;
    }

    public int getFailInfo() {
        return failInfo;
    }

    @Override
    public String toString() {
        // failInfo prints as a reason name; 0 or a combined value prints as null.
        return "PKIStatusInfo [status=" + status + ", freeText=" + freeText + ", failInfo=" + PKIFailureInfo.find(failInfo) + "]";
    }
}
