package cfca.sadk.timestamp.client.api;

import cfca.sadk.timestamp.client.conf.TscAuthInfoConf;
import cfca.sadk.timestamp.client.conf.TscCommonConf;
import cfca.sadk.timestamp.client.conf.TscLayeredConf;
import cfca.sadk.timestamp.client.logging.TscLogging;
import cfca.sadk.timestamp.exception.TSAErrorCode;
import cfca.sadk.timestamp.exception.TSAException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

/**
 * 时间戳客户端配置基础配置类，该类用于统一管理时间戳所有配置参数信息 <br/>
 *
 * {@code
 * // example
 * TimestampConfig config = new TimestampConfig()
 *     .setHttpURL(http/https timestampUrl)
 *     ...
 * }
 *
 */
public final class TimestampConfig {

    /**
     * 通用配置信息<br/>
     */
    private final TscCommonConf commonConf;

    /**
     * 远程服务器时间戳账号密码<br/>
     */
    private final TscAuthInfoConf httpAuthInfoConf;

    /**
     * 远程服务器 ssl 双向认证证书信息<br/>
     */
    private final TscLayeredConf sslLayeredConf;

    /**
     * 构建缺省配置，参考方式：
     *
     * {@code
     * // 建造缺省配置类
     * //     1. config/timestamp.properties 存在，则使用 properties 配置，
     * //     2. config/timestamp.properties 不存在，则使用默认值进行建造
     * TimestampConfig config = TimestampConfig.buildDefaultTimestampConfig();
     *
     * // 使用 timestamp.properties 建造配置类
     * TimestampConfig config = new TimestampConfig("conf/timestamp.properties");
     *
     * // 使用系统默认建造配置类
     * TimestampConfig config = new TimestampConfig();
     * }
     *
     * @return TimestampConfig 实体基础配置类
     * @throws TSAException 读取异常
     */
    public static final TimestampConfig buildDefaultTimestampConfig() throws TSAException {
        TimestampConfig res = null;

        String CONF_TMS_PROPERTIES_FILE_PATH = "config/timestamp.properties";
        File confPropertiesFile = new File(CONF_TMS_PROPERTIES_FILE_PATH);

        if (confPropertiesFile.exists() && confPropertiesFile.isFile()) {
            TscLogging.SYSTEM_LOGGER.info(
                "config from file-properties, file path: {}", confPropertiesFile.getAbsoluteFile());
            res = new TimestampConfig(confPropertiesFile.getAbsolutePath());
        } else {
            TscLogging.SYSTEM_LOGGER.info(
                "config from default-values, file not found: {}", confPropertiesFile.getAbsoluteFile());
            res = new TimestampConfig();
        }

        return res;
    }

    /**
     * 构造默认配置
     */
    public TimestampConfig() {
        commonConf = new TscCommonConf();
        httpAuthInfoConf = new TscAuthInfoConf();
        sslLayeredConf = new TscLayeredConf();
    }

    /**
     * 根据自定义配置文件加载 TimestampConfig <br/>
     * <p>
     * - 注意：<br/>
     * 1. 自定义配置文件就是 properties 标准文件，从中分别加载通用配置、HTTP 认证配置和 SSL 双向认证配置<br/>
     * 2. 如果显示为 https，一定要确保 TscLayeredConf 中的参数完整（即双向 SSL 验证的基础
     * 配置一定要完整）<br/>
     *
     * @param confPropertiesPath 基础配置信息，从该地址进行读取
     * @throws TSAException 加载异常
     */
    public TimestampConfig(String confPropertiesPath) throws TSAException {
        TscLogging.SYSTEM_LOGGER.info(
            "TimestampConfig File callLoadConfig running: {}", confPropertiesPath);
        File confPropertiesFile = new File(confPropertiesPath);
        if (!confPropertiesFile.isFile()) {
            throw new TSAException(TSAErrorCode.timestampConfigLoadFailure,
                "TimestampConfig File not found: " + confPropertiesFile.getAbsolutePath());
        }

        Properties confProperties = new Properties();
        FileInputStream is = null;
        try {
            TscLogging.SYSTEM_LOGGER.info(
                "TimestampConfig File load running: {}", confPropertiesPath);
            is = new FileInputStream(confPropertiesFile);
            confProperties.load(is);
            TscLogging.SYSTEM_LOGGER.info(
                "TimestampConfig File load finished: {}", confPropertiesPath);
        } catch (FileNotFoundException e) {
            throw new TSAException(TSAErrorCode.timestampConfigLoadFailure,
                "TimestampConfig File load failure: " + confPropertiesFile, e);
        } catch (Exception e) {
            throw new TSAException(TSAErrorCode.timestampConfigLoadFailure,
                "TimestampConfig File load failure: " + confPropertiesFile, e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                TscLogging.ERROR_LOGGER.warn(
                    "TimestampConfig File load and closed failure: {}", confPropertiesFile, e);
            }
        }

        commonConf = new TscCommonConf(confProperties);
        httpAuthInfoConf = new TscAuthInfoConf(confProperties);
        sslLayeredConf = new TscLayeredConf(confProperties);
        TscLogging.SYSTEM_LOGGER.info(
            "TimestampConfig File callLoadConfig finished: {}", confPropertiesPath);
    }


    /**
     * 通用配置信息<br/>
     */
    public TscCommonConf getCommonConf() {
        return commonConf;
    }

    /**
     * 远程服务器时间戳账号密码<br/>
     */
    public TscAuthInfoConf getHttpAuthInfoConf() {
        return httpAuthInfoConf;
    }

    /**
     * 远程服务器 ssl 双向认证证书信息<br/>
     *
     * @return 双SSL认证基础配置
     */
    public TscLayeredConf getSslLayeredConf() {
        return sslLayeredConf;
    }

    /**
     * 对象转字符串<br/>
     *
     * @return 对象转字符串
     */
    @Override
    public final String toString() {
        return toString(true);
    }

    /**
     * 对象转字符串<br/>
     *
     * @param mask 是否遮罩<br/>
     * @return 对象转字符串
     */
    public final String toString(boolean mask) {
        StringBuilder res = new StringBuilder(512);
        res.append("TimestampConfig [");
        commonConf.append(res, mask);
        if (commonConf.isHttps()) sslLayeredConf.append(res, mask);
        httpAuthInfoConf.append(res, mask);
        return res.toString();
    }

    /**
     * http请求 url<br/>
     *
     * @param httpURL http请求 url
     * @return 设置http请求 url 返回当前建造者
     * @see #commonConf
     */
    public TimestampConfig setHttpURL(String httpURL) {
        commonConf.setHttpURL(httpURL);
        return this;
    }

    /**
     * 是否对签证服务器地址做主机名验证<br/>
     *
     * @param hostnameChecker 是否对签证服务器地址做主机名验证<br/>
     *                        true：做主机名验证<br/>
     *                        false：不做主机名验证<br/>
     * @return 设置是否对签证服务器地址做主机名验证 返回当前建造者
     * @see TscLayeredConf
     */
    public TimestampConfig setHostnameChecker(boolean hostnameChecker) {
        sslLayeredConf.setHostnameChecker(hostnameChecker);
        return this;
    }

    /**
     * 远程访问认证用户名<br/>
     *
     * @param httpAuthUsername 远程访问认证用户名<br/>
     * @return 设置远程访问认证用户名 返回当前建造者
     * @see TscAuthInfoConf
     */
    public TimestampConfig setHttpAuthUsername(String httpAuthUsername) {
        httpAuthInfoConf.setHttpAuthUsername(httpAuthUsername);
        return this;
    }

    /**
     * 远程访问认证密码<br/>
     *
     * @param httpAuthPassword 远程访问认证密码
     * @return 设置远程访问认证密码 返回当前建造者
     */
    public TimestampConfig setHttpAuthPassword(String httpAuthPassword) {
        httpAuthInfoConf.setHttpAuthPassword(httpAuthPassword);
        return this;
    }

    /**
     * 设置超时，同时作用于连接、请求和读写超时<br/>
     *
     * @param httpTimeout 远程签证服务器超时毫秒数<br/>
     * @return 设置超时的毫秒数 返回当前建造者
     * @see TscCommonConf
     */
    public TimestampConfig setHttpTimeout(int httpTimeout) {
        commonConf.setHttpConnectTimeout(httpTimeout);
        commonConf.setHttpRequestTimeout(httpTimeout);
        commonConf.setHttpSocketTimeout(httpTimeout);
        return this;
    }

    /**
     * 客户端证书keyStore密码，pkcs12/jks<br/>
     *
     * @param jksKeyStoreFilePassword 客户端证书keyStore密码，pkcs12/jks<br/>
     * @return 设置客户端证书keyStore密码 返回当前建造者
     * @see TscLayeredConf
     */
    public TimestampConfig setJksKeyStoreFilePassword(String jksKeyStoreFilePassword) {
        sslLayeredConf.setJksKeyStoreFilePassword(jksKeyStoreFilePassword);
        return this;
    }

    /**
     * 客户端证书keyStore地址，pkcs12/jks<br/>
     *
     * @param jksKeyStoreFilePath 客户端证书地址<br/>
     * @return 设置客户端证书keyStore地址，pkcs12/jks 返回当前建造者
     * @see TscLayeredConf
     */
    public TimestampConfig setJksKeyStoreFilePath(String jksKeyStoreFilePath) {
        sslLayeredConf.setJksKeyStoreFilePath(jksKeyStoreFilePath);
        return this;
    }

    /**
     * https协议<br/>
     *
     * @param sslProtocol https协议<br/>
     * @return 设置https协议 返回当前建造者
     * @see TscLayeredConf
     */
    public TimestampConfig setSslProtocol(String sslProtocol) {
        sslLayeredConf.setSslProtocol(sslProtocol);
        return this;
    }

    /**
     * 信任证书keyStore密码，pkcs12/jks<br/>
     *
     * @param keyStoreFilePassword 信任证书keyStore密码
     * @return 设置信任证书keyStore密码 返回当前建造者
     * @see TscLayeredConf
     */
    public TimestampConfig setJksTruestFilePassword(String keyStoreFilePassword) {
        sslLayeredConf.setJksTruestFilePassword(keyStoreFilePassword);
        return this;
    }

    /**
     * 信任证书keyStore的路径，pkcs12/jks<br/>
     *
     * @param jksTrustFilePath 信任证书keyStore的路径<br/>
     * @return 设置信任证书keyStore的路径，pkcs12/jks 返回当前建造者
     */
    public TimestampConfig setJksTrustFilePath(String jksTrustFilePath) {
        sslLayeredConf.setJksTrustFilePath(jksTrustFilePath);
        return this;
    }

    /**
     * 获取读取超时<br/>
     *
     * @return 读取超时单位毫秒
     */
    public int getHttpTimeout() {
        return commonConf.getHttpSocketTimeout();
    }

    /**
     * 获取处理耗时告警阈值，单位毫秒<br/>
     *
     * @return 耗时告警阈值
     */
    public long getWarningThresholdTime() {
        return commonConf.getWarningThresholdTime();
    }

}
