/*
 * Gathers the SSL/TLS settings for the timestamp client connection. These are the protocol name,
 * paths and passwords for a JKS truststore and keystore, a hostname-check flag, key and trust
 * manager factory algorithms, and optional lists of protocols and cipher suites. Values come from
 * defaults, from "timestamp.ssl.*" Properties keys, or from setters that return this for chaining.
 * isGMSSL tests the protocol name. Callers pass that flag to the two algorithm getters, which then
 * return TscDefine.GM_ALGORITHM_TYPE in place of the configured factory types. toString masks both
 * passwords, and clone gives a shallow copy.
 */
package cfca.sadk.timestamp.client.conf;

import cfca.sadk.timestamp.client.env.AbstractJavaVendor;
import cfca.sadk.timestamp.client.utils.TscPasswordTool;
import cfca.sadk.timestamp.client.utils.TscPropsUtil;
import cfca.sadk.timestamp.client.utils.TscStrings;
import cfca.sadk.timestamp.exception.TSAException;

import java.util.Arrays;
import java.util.Properties;

/**
 * Layered_SSL/TLS 安全层参数设置封装类
 */
public final class TscLayeredConf implements Cloneable {

    /**
     * Null by default; isGMSSL compares it, ignoring case, with TscDefine.GMSSL.
     */
    private String sslProtocol;
    private String jksTrustFilePath;
    /**
     * The field is spelled jksTruestFilePassword, with getter getJksTrustFilePassword and setter
     * setJksTruestFilePassword, so search by all three names when changing it.
     */
    private String jksTruestFilePassword;
    private String jksKeyStoreFilePath;
    private String jksKeyStoreFilePassword;
    /**
     * Defaults to true in both constructors.
     */
    private boolean hostnameChecker;
    private String keyManagerFactoryType;
    private String trustManagerFactoryType;
    /**
     * Null means no list was configured; append prints an empty value in that case.
     */
    private String[] supportedProtocols;
    private String[] supportedCipherSuites;

    /**
     * All fields start null except two. hostnameChecker is true, and the factory types take the
     * AbstractJavaVendor algorithm constants.
     */
    public TscLayeredConf() {
        jksTrustFilePath = null;
        jksTruestFilePassword = null;
        jksKeyStoreFilePath = null;
        jksKeyStoreFilePassword = null;
        sslProtocol = null;
        hostnameChecker = true;
        keyManagerFactoryType = AbstractJavaVendor.KEY_MANAGER_FACTORY_ALGORITHM;
        trustManagerFactoryType = AbstractJavaVendor.TRUST_MANAGER_FACTORY_ALGORITHM;
        supportedProtocols = null;
        supportedCipherSuites = null;
    }

    /**
     * Both passwords are read raw into locals, then passed through readPassword with a label each,
     * and only its results are stored. The factory types default to the same vendor constants as
     * the no-arg constructor. The two lists go through getStrings with a null default.
     */
    public TscLayeredConf(Properties props) throws TSAException {
        String jksTruestFilePassword = TscPropsUtil.getString(props, "timestamp.ssl.jksTrustFilePassword", null);
        String jksKeyStoreFilePassword = TscPropsUtil.getString(props, "timestamp.ssl.jksKeyStoreFilePassword", null);
        this.jksTrustFilePath = TscPropsUtil.getString(props, "timestamp.ssl.jksTrustFilePath", null);
        this.jksTruestFilePassword = TscPasswordTool.readPassword(jksTruestFilePassword, "jksTruestFilePassword");
        this.jksKeyStoreFilePath = TscPropsUtil.getString(props, "timestamp.ssl.jksKeyStoreFilePath", null);
        this.jksKeyStoreFilePassword = TscPasswordTool.readPassword(jksKeyStoreFilePassword, "jksKeyStoreFilePassword");
        this.sslProtocol = TscPropsUtil.getString(props, "timestamp.ssl.protocol", null);
        this.hostnameChecker = TscPropsUtil.getBoolean(props, "timestamp.ssl.hostnameChecker", true);
        this.keyManagerFactoryType = TscPropsUtil.getString(props, "timestamp.ssl.jksKeyManagerFactoryType", AbstractJavaVendor.KEY_MANAGER_FACTORY_ALGORITHM);
        this.trustManagerFactoryType = TscPropsUtil.getString(props, "timestamp.ssl.jksTrustManagerFactoryType",
                AbstractJavaVendor.TRUST_MANAGER_FACTORY_ALGORITHM);
        this.supportedProtocols = TscPropsUtil.getStrings(props, "timestamp.ssl.supportedProtocols", null);
        this.supportedCipherSuites = TscPropsUtil.getStrings(props, "timestamp.ssl.supportedCipherSuites", null);
    }

    /**
     * GM mode wins over any configured value. If a factory type is set and isGMSSL is true, the GM
     * type is still returned.
     */
    public final String getKeyManagerAlgorithmType(boolean isGMSSL) {
        String managerAlgorithmType;
        if (isGMSSL) {
            managerAlgorithmType = TscDefine.GM_ALGORITHM_TYPE;
        } else {
            // Needed because setKeyManagerFactoryType can overwrite the default. Whatever
            // TscStrings.isEmpty reports as empty falls back to the vendor constant.
            if (TscStrings.isEmpty(this.keyManagerFactoryType)) {
                managerAlgorithmType = AbstractJavaVendor.KEY_MANAGER_FACTORY_ALGORITHM;
            } else {
                managerAlgorithmType = this.keyManagerFactoryType;
            }
        }
        return managerAlgorithmType;
    }

    /**
     * Same resolution as the key manager: the GM flag first, then the configured type, then the
     * vendor constant.
     */
    public final String getTrustManagerAlgorithmType(boolean isGMSSL) {
        String managerAlgorithmType;
        if (isGMSSL) {
            managerAlgorithmType = TscDefine.GM_ALGORITHM_TYPE;
        } else {
            if (TscStrings.isEmpty(this.trustManagerFactoryType)) {
                managerAlgorithmType = AbstractJavaVendor.TRUST_MANAGER_FACTORY_ALGORITHM;
            } else {
                managerAlgorithmType = this.trustManagerFactoryType;
            }
        }
        return managerAlgorithmType;
    }

    /**
     * A null or differently named sslProtocol gives false. Matching ignores case, so any casing of
     * the GMSSL name counts. The algorithm getters do not call this themselves, so the caller must
     * pass its result.
     */
    public final boolean isGMSSL() {
        return TscDefine.GMSSL.equalsIgnoreCase(this.sslProtocol);
    }

    public String getSslProtocol() {
        return sslProtocol;
    }

    public TscLayeredConf setSslProtocol(String sslProtocol) {
        this.sslProtocol = sslProtocol;
        return this;
    }

    public String getJksTrustFilePath() {
        return jksTrustFilePath;
    }

    public TscLayeredConf setJksTrustFilePath(String jksTrustFilePath) {
        this.jksTrustFilePath = jksTrustFilePath;
        return this;
    }

    public String getJksTrustFilePassword() {
        return jksTruestFilePassword;
    }

    public TscLayeredConf setJksTruestFilePassword(String jksTruestFilePassword) {
        this.jksTruestFilePassword = jksTruestFilePassword;
        return this;
    }

    public String getJksKeyStoreFilePath() {
        return jksKeyStoreFilePath;
    }

    public TscLayeredConf setJksKeyStoreFilePath(String jksKeyStoreFilePath) {
        this.jksKeyStoreFilePath = jksKeyStoreFilePath;
        return this;
    }

    public String getJksKeyStoreFilePassword() {
        return jksKeyStoreFilePassword;
    }

    public TscLayeredConf setJksKeyStoreFilePassword(String jksKeyStoreFilePassword) {
        this.jksKeyStoreFilePassword = jksKeyStoreFilePassword;
        return this;
    }

    public boolean isHostnameChecker() {
        return hostnameChecker;
    }

    public TscLayeredConf setHostnameChecker(boolean hostnameChecker) {
        this.hostnameChecker = hostnameChecker;
        return this;
    }

    public String getKeyManagerFactoryType() {
        return keyManagerFactoryType;
    }

    public TscLayeredConf setKeyManagerFactoryType(String keyManagerFactoryType) {
        this.keyManagerFactoryType = keyManagerFactoryType;
        return this;
    }

    public String getTrustManagerFactoryType() {
        return trustManagerFactoryType;
    }

    public TscLayeredConf setTrustManagerFactoryType(String trustManagerFactoryType) {
        this.trustManagerFactoryType = trustManagerFactoryType;
        return this;
    }

    /**
     * Returns the stored array itself, so a caller's changes to its elements are seen by this
     * object.
     */
    public String[] getSupportedProtocols() {
        return supportedProtocols;
    }

    /**
     * Keeps the given array reference without copying it.
     */
    public TscLayeredConf setSupportedProtocols(String[] supportedProtocols) {
        this.supportedProtocols = supportedProtocols;
        return this;
    }

    public String[] getSupportedCipherSuites() {
        return supportedCipherSuites;
    }

    public TscLayeredConf setSupportedCipherSuites(String[] supportedCipherSuites) {
        this.supportedCipherSuites = supportedCipherSuites;
        return this;
    }

    /**
     * TscLayeredConf属性浅克隆实现
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies field references, so the clone shares both String arrays with the
        // original. Replacing an array through a setter on one copy does not affect the other.
        // Implementing Cloneable is what stops this call from throwing.
        return super.clone();
    }


    @Override
    public final String toString() {
        // Passes true, so both passwords print as six asterisks.
        StringBuilder builder = new StringBuilder(256);
        this.append(builder, true);
        return builder.toString();
    }

    /**
     * Arrays are printed through Arrays.asList, so {"TLSv1.2","TLSv1.3"} appears as "[TLSv1.2,
     * TLSv1.3]", while a null array prints nothing. A null builder appends nothing and is returned
     * as null.
     */
    public final StringBuilder append(StringBuilder builder, boolean hideSensitiveData) {
        if (null != builder) {
            builder.append("\n\t [TLS/SSL/GMTLS]TssLayeredConf [");
            builder.append("\n\t\t sslProtocol=").append(this.sslProtocol);
            builder.append("\n\t\t jksTrustFilePath=").append(this.jksTrustFilePath);
            builder.append("\n\t\t jksTruestFilePassword=").append(hideSensitiveData ? "******" : this.jksTruestFilePassword);
            builder.append("\n\t\t jksKeyStoreFilePath=").append(this.jksKeyStoreFilePath);
            builder.append("\n\t\t jksKeyStoreFilePassword=").append(hideSensitiveData ? "******" : this.jksKeyStoreFilePassword);
            builder.append("\n\t\t hostnameChecker=").append(this.hostnameChecker);
            builder.append("\n\t\t keyManagerFactoryType=").append(this.keyManagerFactoryType);
            builder.append("\n\t\t trustManagerFactoryType=").append(this.trustManagerFactoryType);
            builder.append("\n\t\t supportedProtocols=").append((this.supportedProtocols == null) ? "" : Arrays.asList(this.supportedProtocols));
            builder.append("\n\t\t supportedCipherSuites=").append((this.supportedCipherSuites == null) ? "" : Arrays.asList(this.supportedCipherSuites));
            builder.append("\n\t\t ]");
        }
        return builder;
    }
}
