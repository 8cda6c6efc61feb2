package cfca.sadk.timestamp.client.api;

import cfca.sadk.timestamp.client.BusinessTrustCerts;
import cfca.sadk.timestamp.client.bean.MessageImprint;
import cfca.sadk.timestamp.exception.TSAException;

public interface TSClient {

    /**
     * 获取当前的时间戳信任证书
     *
     * @return 时间戳信任证书
     * @throws TSAException TSA异常
     */
    BusinessTrustCerts currentTimestampTrustCerts() throws TSAException;

    /**
     * 请求时间戳令牌，并解析返回的时间戳响应数据
     *
     * @param messageImprint 消息印记
     * @return 响应的时间戳令牌
     * @throws TSAException 异常
     */
    Timestamp requestTimestamp(MessageImprint messageImprint)
            throws TSAException;

    /**
     * 验证时间戳数据
     *
     * @param data 待验证的时间戳二进制数据
     * @return 是否时间戳验证成功
     * @throws TSAException TSA异常
     */
    boolean verifyTimestamp(byte[] data) throws TSAException;

    /**
     * 解析时间戳数据
     *
     * @param data 时间戳二进制数据
     * @return 解析得到的时间戳令牌
     * @throws TSAException TSA异常
     */
    Timestamp getTimestamp(byte[] data) throws TSAException;

    /**
     * 检测当前client与时间戳服务之间的网络连通性
     *
     * @param data 字节数据
     * @return 连通性检测结果
     * @throws TSAException TSA异常
     */
    int ping(byte[] data) throws TSAException;
}
