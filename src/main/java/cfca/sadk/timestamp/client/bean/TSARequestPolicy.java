package cfca.sadk.timestamp.client.bean;

/**
 * 时间戳请求策略模式<br/>
 * 每个模式对应 {@code requestTimestamp(int timestampVersion, ...)} 中的整数值，以及请求中的 reqPolicy
 */
public enum TSARequestPolicy {

    /** 缺省：请求中不带 reqPolicy，由时间戳服务使用其缺省策略 */
    DEFAULT(0, null),

    /** 请求中带 reqPolicy，响应须使用同一策略 */
    STANDARD(1, "2.999.3161.1");

    /** 模式的整数值 */
    public final int version;

    /** 请求中的 reqPolicy，缺省模式为 null */
    public final String policyOid;

    private TSARequestPolicy(int version, String policyOid) {
        this.version = version;
        this.policyOid = policyOid;
    }

    /**
     * @param version 模式的整数值
     * @return 策略模式，未知时返回 null
     */
    public static TSARequestPolicy find(int version) {
        for (TSARequestPolicy policy : values()) {
            if (policy.version == version) {
                return policy;
            }
        }
        return null;
    }
}
