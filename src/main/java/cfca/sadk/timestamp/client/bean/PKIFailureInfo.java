/*
 * Maps the RFC 3161 failure reasons to the library's bit values and back.
 */
package cfca.sadk.timestamp.client.bean;

/**
 * 时间戳响应失败原因（RFC 3161 PKIFailureInfo），值为失败位串的整数值<br/>
 */
public enum PKIFailureInfo {

    /** 不支持的哈希算法 */
    badAlg(cfca.sadk.org.bouncycastle.asn1.cmp.PKIFailureInfo.badAlg),

    /** 不允许或不支持的请求 */
    badRequest(cfca.sadk.org.bouncycastle.asn1.cmp.PKIFailureInfo.badRequest),

    /** 数据格式错误 */
    badDataFormat(cfca.sadk.org.bouncycastle.asn1.cmp.PKIFailureInfo.badDataFormat),

    /** 时间源不可用 */
    timeNotAvailable(cfca.sadk.org.bouncycastle.asn1.cmp.PKIFailureInfo.timeNotAvailable),

    /** 不支持请求的策略 */
    unacceptedPolicy(cfca.sadk.org.bouncycastle.asn1.cmp.PKIFailureInfo.unacceptedPolicy),

    /** 不支持请求的扩展 */
    unacceptedExtension(cfca.sadk.org.bouncycastle.asn1.cmp.PKIFailureInfo.unacceptedExtension),

    /** 附加信息不可用 */
    addInfoNotAvailable(cfca.sadk.org.bouncycastle.asn1.cmp.PKIFailureInfo.addInfoNotAvailable),

    /** 系统错误 */
    systemFailure(cfca.sadk.org.bouncycastle.asn1.cmp.PKIFailureInfo.systemFailure);

    /** 失败位串的整数值 */
    public final int value;

    private PKIFailureInfo(int value) {
        this.value = value;
    }

    /**
     * @param value 失败位串的整数值
     * @return 失败原因，未知时返回 null
     */
    public static PKIFailureInfo find(int value) {
        // Matches only a single reason. A value with two reason bits set, or 0 for no failure,
        // matches no constant and gives null.
        for (PKIFailureInfo info : values()) {
            if (info.value == value) {
                return info;
            }
        }
        return null;
    }
}
