/*
 * Holds the fields of a time-stamp token's info. The generation time is formatted to text once, in
 * the constructor, and the getters return the stored values. Version, serial number, accuracy,
 * ordering, TSA name and extensions are read only by toString.
 */
package cfca.sadk.timestamp.client.bean;

import cfca.sadk.timestamp.client.utils.TscDateUtil;
import cfca.sadk.timestamp.client.utils.TscStrings;
import cfca.sadk.timestamp.exception.TSAException;

import java.math.BigInteger;
import java.util.Date;

/**
 * 时间戳令牌信息（RFC 3161 TSTInfo）<br/>
 */
public final class TSTInfo {

    private final int version;

    private final String policyId;

    private final MessageImprint messageImprint;

    private final BigInteger serialNumber;

    private final Date genTime;

    private final String genTimeText;

    private final TSTAccuracy accuracy;

    private final boolean ordered;

    private final BigInteger nonce;

    private final String tsaName;

    /**
     * Raw encoded extensions; toString prints them as hex, or as null.
     */
    private final byte[] extensions;

    public TSTInfo(int version, String policyId, MessageImprint messageImprint, BigInteger serialNumber, Date genTime,
            TSTAccuracy accuracy, boolean ordered, BigInteger nonce, String tsaName, byte[] extensions) throws TSAException {
        this.version = version;
        this.policyId = policyId;
        this.messageImprint = messageImprint;
        this.serialNumber = serialNumber;
        this.genTime = genTime;
        // Formatting in the constructor means a format failure surfaces as a TSAException from
        // construction, and every later read of the text reuses this string.
        this.genTimeText = TscDateUtil.format(genTime);
        this.accuracy = accuracy;
        this.ordered = ordered;
        this.nonce = nonce;
        this.tsaName = tsaName;
        this.extensions = extensions;
    }

    /** 时间戳时间文本（yyyy-MM-dd HH:mm:ss.SSSZ） */
    public String getTimestampText() {
        return genTimeText;
    }

    /** 时间戳时间 */
    public Date getTimestampTime() {
        return genTime;
    }

    public String getPolicyId() {
        return policyId;
    }

    public MessageImprint getMessageImprint() {
        return messageImprint;
    }

    public BigInteger getNonce() {
        return nonce;
    }

    @Override
    public String toString() {
        return "TSTInfo [version=" + version + ", policyId=" + policyId + ", messageImprint=" + messageImprint
                + ", serialNumber=" + serialNumber + ", genTime=" + genTimeText + ", accuracy=" + accuracy
                + ", ordered=" + ordered + ", nonce=" + nonce + ", tsaName=" + tsaName
                + ", extensions=" + (extensions == null ? null : "0x" + TscStrings.toHexString(extensions)) + "]";
    }
}
