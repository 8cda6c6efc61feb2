/*
 * Holds the result of one time-stamp exchange: the server's status, the parsed TSTInfo, the
 * signing certificate, the message imprint that was sent, the raw request and response bytes, and
 * the token as a CMS ContentInfo. Every field is set once by the constructor and only read
 * afterwards. The time getters read through tstInfo, getTimestampTokenData encodes the token on
 * each call, and toString renders every field except the token, for logging.
 */
package cfca.sadk.timestamp.client.api;

import cfca.sadk.org.bouncycastle.asn1.cms.ContentInfo;
import cfca.sadk.timestamp.client.bean.MessageImprint;
import cfca.sadk.timestamp.client.bean.PKIStatusInfo;
import cfca.sadk.timestamp.client.bean.TSTInfo;
import cfca.sadk.timestamp.client.utils.TscStrings;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.IOException;
import java.util.Date;

/**
 * 请求返回的签名数据对象<br/>
 */
public final class Timestamp {

    /**
     * 时间戳服务器请求状态
     */
    private final PKIStatusInfo statusInfo;

    /**
     * 时间戳原始数据对象
     */
    private final TSTInfo tstInfo;

    /**
     * 时间戳中的时间数据
     */
    private final Date signedTime;

    /**
     * 时间戳数字证书
     */
    private final X509Cert signedCert;

    /**
     * 请求的消息印记对象
     */
    private final MessageImprint messageImprint;

    /**
     * 请求的时间戳请求数据字节
     */
    private final byte[] timestampRequestBytes;

    /**
     * 返回的时间戳响应数据字节
     */
    private final byte[] timestampResponseBytes;

    /**
     * 时间戳令牌
     */
    private final ContentInfo timeStampToken;

    /**
     * 初始化签名结果结构
     *
     * @param statusInfo             时间戳服务器请求状态
     * @param tstInfo                时间戳原始数据对象
     * @param signedTime             时间戳中的时间数据
     * @param signedCert             时间戳数字证书
     * @param messageImprint         请求的消息印记对象
     * @param timestampRequestBytes  请求的时间戳请求数据字节
     * @param timestampResponseBytes 返回的时间戳响应数据字节
     * @param timeStampToken         时间戳令牌
     */
    public Timestamp(
            PKIStatusInfo statusInfo, TSTInfo tstInfo, Date signedTime,
            X509Cert signedCert, MessageImprint messageImprint, byte[] timestampRequestBytes,
            byte[] timestampResponseBytes, ContentInfo timeStampToken) {

        // No argument is checked, so any field may be null; the getters that go through tstInfo or
        // timeStampToken guard against null, while the plain getters return null as it is.
        this.statusInfo = statusInfo;
        this.tstInfo = tstInfo;
        this.signedTime = signedTime;
        this.signedCert = signedCert;
        this.messageImprint = messageImprint;
        // Both arrays are stored by reference, so later writes through the caller's array, or
        // through the arrays returned by the getters, show up in this object.
        this.timestampRequestBytes = timestampRequestBytes;
        this.timestampResponseBytes = timestampResponseBytes;
        this.timeStampToken = timeStampToken;
    }


    /**
     * 时间戳服务器请求状态
     *
     * @return 时间戳服务器请求状态
     * @see PKIStatusInfo
     */
    public final PKIStatusInfo getStatusInfo() {
        return statusInfo;
    }

    /**
     * 时间戳原始数据对象（TSTInfo）
     *
     * @return 时间戳原始数据对象
     * @see TSTInfo
     */
    public final TSTInfo getTstInfo() {
        return tstInfo;
    }

    /**
     * 获取时间戳时间
     *
     * @return 获取时间戳时间文本
     */
    public final String getTimestampTimeText() {
        // Returns null when no TSTInfo was supplied; otherwise the text comes from TSTInfo itself,
        // not from the signedTime field.
        return tstInfo == null ? null : tstInfo.getTimestampText();
    }

    /**
     * 获取时间戳时间
     *
     * @return 获取时间戳时间
     */
    public final Date getTimestampTime() {
        // Like the text getter, this reads the time from tstInfo; signedTime is not consulted here
        // and has no getter of its own, so it only appears in toString.
        return tstInfo == null ? null : tstInfo.getTimestampTime();
    }

    /**
     * 时间戳签名证书
     *
     * @return 时间戳签名证书
     * @see X509Cert
     */
    public final X509Cert getTimestampCert() {
        return signedCert;
    }

    /**
     * 请求的消息印记对象
     *
     * @return 请求的消息印记对象
     * @see MessageImprint
     */
    public final MessageImprint getMessageImprint() {
        return messageImprint;
    }

    /**
     * 请求的时间戳请求数据字节
     *
     * @return 请求的时间戳请求数据字节
     */
    public final byte[] getTimestampRequestBytes() {
        return timestampRequestBytes;
    }

    /**
     * 返回的时间戳响应数据字节
     *
     * @return 返回的时间戳响应数据字节
     */
    public final byte[] getTimestampResponseBytes() {
        return timestampResponseBytes;
    }

    /**
     * 获取时间戳令牌
     *
     * @return DER 编码的时间戳令牌
     * @throws IOException 编码异常
     */
    public byte[] getTimestampTokenData() throws IOException {
        // Encodes the token afresh with the DER rules on every call, so each call yields one fixed
        // byte form; a null token gives null rather than an exception.
        return timeStampToken == null ? null : timeStampToken.getEncoded("DER");
    }


    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("\nTimestamp [statusInfo");
        builder.append("\n\t statusInfo");
        builder.append("=");
        builder.append(statusInfo);
        builder.append("\n\t tstInfo");
        builder.append("=");
        builder.append(tstInfo);
        builder.append("\n\t signedTime");
        builder.append("=");
        builder.append(signedTime);
        builder.append("\n\t signedCert");
        builder.append("=");
        builder.append(signedCert);
        builder.append("\n\t messageImprint");
        builder.append("=");
        builder.append(messageImprint);
        builder.append("\n\t timestampRequestBytes");
        builder.append("=");
        // A null array leaves the text after "=" empty, while a present one is written as "0x"
        // followed by the TscStrings.toHexString output.
        if (timestampRequestBytes != null) {
            builder.append("0x");
            builder.append(TscStrings.toHexString(timestampRequestBytes));
        }
        builder.append("\n\t timestampResponseBytes");
        builder.append("=");
        if (timestampResponseBytes != null) {
            builder.append("0x");
            builder.append(TscStrings.toHexString(timestampResponseBytes));
        }
        builder.append("]");
        return builder.toString();
    }

}
