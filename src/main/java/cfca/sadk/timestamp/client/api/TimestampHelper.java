package cfca.sadk.timestamp.client.api;

import cfca.sadk.lib.crypto.Session;
import cfca.sadk.timestamp.client.BusinessTrustCerts;
import cfca.sadk.timestamp.exception.TSAException;
import cfca.sadk.x509.certificate.X509Cert;

/**
 * 时间戳辅助接口，用于验证和解析时间戳数据 <br/>
 *
 */
public interface TimestampHelper {

    /**
     * 注入Session实例<br/>
     *
     * @param session Session对象<br/>
     */
    void setSession(Session session);

    /**
     * 设置签名证书.<br/>
     *
     * @param signCert 签名证书<br/>
     */
    void setSignCert(X509Cert signCert);

    /**
     * 获取时间戳信任证书信息<br/>
     *
     * @return 时间戳信任证书信息<br/>
     * @throws TSAException TSA异常
     */
    BusinessTrustCerts currentBusinessTrustCerts() throws TSAException;

    /**
     * 验证时间戳数据<br/>
     *
     * @param timestamp 时间戳数据<br/>
     * @return true=验证成功,false=验证失败<br/>
     * @throws TSAException TSA异常
     */
    boolean verifyTimestamp(byte[] timestamp) throws TSAException;

    /**
     * 解析时间戳数据，获取时间戳信息<br/>
     *
     * @param timestamp 时间戳数据
     * @return 时间戳对象
     * @throws TSAException TSA异常
     */
    Timestamp getTimestamp(byte[] timestamp) throws TSAException;

}
