/*
 * Lists the RFC 3161 status codes 0 to 5; find turns a code into its constant.
 */
package cfca.sadk.timestamp.client.bean;

/**
 * 时间戳响应状态（RFC 3161 PKIStatus）<br/>
 */
public enum PKIStatus {

    granted(0),

    grantedWithMods(1),

    rejection(2),

    waiting(3),

    revocationWarning(4),

    revocationNotification(5);

    /** 状态值 */
    public final int no;

    private PKIStatus(int no) {
        this.no = no;
    }

    /**
     * @param no 状态值
     * @return 状态，未知时返回 null
     */
    public static PKIStatus find(int no) {
        // A code outside 0..5, such as 6, yields null.
        for (PKIStatus status : values()) {
            if (status.no == no) {
                return status;
            }
        }
        return null;
    }
}
