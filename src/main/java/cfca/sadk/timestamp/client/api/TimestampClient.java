package cfca.sadk.timestamp.client.api;

import cfca.sadk.lib.crypto.Session;
import cfca.sadk.timestamp.client.BusinessTrustCerts;
import cfca.sadk.timestamp.client.bean.HashAlgorithm;
import cfca.sadk.timestamp.client.bean.MessageImprint;
import cfca.sadk.timestamp.client.bean.TSARequestPolicy;
import cfca.sadk.timestamp.exception.TSAException;
import cfca.sadk.timestamp.exception.TSAPkixStatusInfoException;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.InputStream;
import java.net.Proxy;

import javax.net.ssl.SSLContext;

/**
 * 时间戳客户端
 *
 */
public interface TimestampClient {

    /**
     * 设置签名证书.
     *
     * @param signCert 签名证书 X.509
     */
    void setSignCert(X509Cert signCert);

    /**
     * 获取当前业务信任证书.
     *
     * @return 业务信任证书
     * @throws TSAException TSA异常
     */
    BusinessTrustCerts currentBusinessTrustCerts() throws TSAException;

    /**
     * 设置时间戳服务的地址. <br/>
     *
     * @param timestampURL 要访问的远程时间戳服务地址 <br/>
     */
    void setTimestampURL(String timestampURL) throws TSAException;

    /**
     * 使指定的 HTTPS 链接使用指定的证书链
     *
     * @param timestampURL 要访问的远程时间戳服务地址 <br/>
     * @param sslContext   SSL通讯连接对象
     */
    void setTimestampURL(String timestampURL, SSLContext sslContext) throws TSAException;

    /**
     * 使指定的 HTTPS 链接使用指定的证书链
     *
     * @param timestampURL 要访问的远程时间戳服务地址 <br/>
     * @param sslContext   SSL通讯连接对象
     * @param proxy        SSL通讯代理
     */
    void setTimestampURL(String timestampURL, SSLContext sslContext, Proxy proxy)
            throws TSAException;

    /**
     * 设置远程 HTTP / HTTPS 服务的 Auth 信息
     *
     * @param username HTTP Basic Auth 认证的用户名
     * @param password HTTP Basic Auth 认证的密码值
     */
    void setTimestampHttpAuthInfo(String username, String password) throws TSAException;

    /**
     * 设置时间戳请求策略模式
     *
     * @param timestampVersion 时间戳请求策略模式
     */
    void setTimestampMode(TSARequestPolicy timestampVersion) throws TSAException;

    /**
     * 如果时间戳请求包含nonce，该nonce应该在时间戳响应中返回<br/>
     *
     * @param requiredNonceOptional 是否包含nonce<br/>
     *                              1. true：有nonce，时间戳响应中必须包含相同的nonce<br/>
     *                              2. false：无nonce<br/>
     */
    void setRequiredNonceOptional(boolean requiredNonceOptional);

    /**
     * 如果时间戳请求的字段中包含字段<code>certReq</code>为<code>true</code>，回复应该包含签名证书<br/>
     *
     * @param requiredCertOptional 是否打包数字证书<br/>
     *                             1. true：包含数字证书字段<br/>
     *                             2. false：无数字证书字段<br/>
     */
    void setRequiredCertOptional(boolean requiredCertOptional);

    /**
     * 支持byte[]待签名数据
     */
    Timestamp requestTimestamp(HashAlgorithm hashAlgorithm, byte[] signSourceBytes)
            throws TSAPkixStatusInfoException, TSAException;

    /**
     * 支持InputStream待签名数据
     */
    Timestamp requestTimestamp(HashAlgorithm hashAlgorithm, InputStream signSourceStream)
            throws TSAPkixStatusInfoException, TSAException;

    /**
     * 使用消息印记请求时间戳
     */
    Timestamp requestTimestamp(MessageImprint messageImprint)
            throws TSAPkixStatusInfoException, TSAException;

    /**
     * 支持byte[]待签名数据
     */
    Timestamp requestTimestamp(
        int timestampVersion, HashAlgorithm hashAlgorithm, byte[] signSourceBytes)
        throws TSAPkixStatusInfoException, TSAException;

    /**
     * 支持InputStream待签名数据
     */
    Timestamp requestTimestamp(
        int timestampVersion, HashAlgorithm hashAlgorithm, InputStream signSourceStream)
        throws TSAPkixStatusInfoException, TSAException;

    /**
     * 使用消息印记请求时间戳
     */
    Timestamp requestTimestamp(int timestampVersion, MessageImprint messageImprint)
        throws TSAPkixStatusInfoException, TSAException;

    /**
     * 检测当前client与时间戳服务之间的网络连通性
     *
     * @param data 字节数据
     * @return 连通性检测结果
     * @throws TSAException TSA异常
     */
    int ping(byte[] data) throws TSAException;

    /**
     * 注入Session实例<br/>
     *
     * @param session Session对象
     */
    void setSession(Session session);

    /**
     * 是否需要进行签名验证 <br/>
     * true: 进行签名验证 <br/>
     * false: 不进行签名验证 <br/>
     */
    void setTimestampVerify(boolean verify);
}
