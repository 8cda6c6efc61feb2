/*
 * Shared constants for the timestamp client: the global charset, a request header name, content
 * types for RFC 3161 queries and replies and for the plain-text ping and pong, plus the provider
 * name, SM-based TLS protocol, certificate type and cipher suite names.
 */
package cfca.sadk.timestamp.client.conf;

public interface TscDefine {

    /**
     * 最大PingID的长度
     */
    int MAX_PING_LENGTH = 1 * 1024;


    /**
     * 全局字符集
     */
    String CHARSET = "UTF8";

    /**
     * HTTP请求头UUID
     */
    String HEADER_UUID = "CFCA-TSC-UUID";

    /**
     * ID_TSC_LOCAL_PORT
     */
    String ID_TSC_LOCAL_PORT = "ID_TSC_LOCAL_PORT";

    /**
     * Provider提供商名称 ==> CFCA
     */
    String CFCA = "cfca";

    /**
     * 国密SSL协议
     */
    String GMSSL = "GMTLSv1.1";

    /**
     * 国密_证书算法类型
     */
    String GM_ALGORITHM_TYPE = "GMTX509";

    /**
     * 国密_TLS_SM ALGORITHM
     */
    String TLS_SM2PKEA_SM2DSA = "TLS_SM2PKEA_SM2DSA_WITH_SM4_CBC_SM3";


    /**
     * RFC3161 时间戳请求内容
     */
    String TIMESTAMP_RFC3161_QUERY = "application/timestamp-query";

    /**
     * RFC3161 时间戳请求响应内容
     */
    String TIMESTAMP_RFC3161_REPLY = "application/timestamp-reply";

    /**
     * 自定义PING格式 请求内容
     */
    String TIMESTAMP_PING_QUERY = "text/plain;charset=utf-8";

    /**
     * 自定义PONG 响应内容
     */
    String TIMESTAMP_PONG_REPLY = "text/plain;charset=utf-8";


}
