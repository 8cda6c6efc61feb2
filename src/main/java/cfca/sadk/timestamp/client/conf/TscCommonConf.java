/*
 * Holds the timestamp client's shared settings: a logging warning threshold, the server URL, three
 * HTTP timeouts and an optional proxy. The Properties constructor reads each value through
 * TscPropsUtil, falling back to the no-arg defaults when a key is absent, and rejects a server URL
 * that is not http or https. Setters return this so calls can be chained. isHttps derives the
 * transport from the stored URL, and toString formats all fields through append.
 */
package cfca.sadk.timestamp.client.conf;

import cfca.sadk.timestamp.client.utils.TscPropsUtil;
import cfca.sadk.timestamp.exception.TSAException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.apache.http.util.TextUtils;

/**
 * 公共参数封装类
 */
public final class TscCommonConf {
    /**
     * Read from key timestamp.loggingWarningTime; defaults to 5000 in both constructors.
     */
    private int warningThresholdTime;
    private String httpURL;
    private int httpConnectTimeout;
    private int httpSocketTimeout;
    private int httpRequestTimeout;
    private String httpProxyURL;
    private boolean httpProxyEnable;

    /**
     * Same defaults the Properties constructor uses for missing keys; with no URL set, isHttps
     * reports false.
     */
    public TscCommonConf() {
        warningThresholdTime = 5000;
        httpURL = null;
        httpConnectTimeout = 5000;
        httpSocketTimeout = 5000;
        httpRequestTimeout = 5000;
        httpProxyURL = null;
        httpProxyEnable = false;
    }

    public TscCommonConf(Properties props) throws TSAException {
        warningThresholdTime = TscPropsUtil.getInt(props, "timestamp.loggingWarningTime", 5000);
        // The URL goes through checkURL, so a malformed or non-http(s) value fails construction
        // with TSAException; a missing key yields null, which checkURL returns unchanged.
        httpURL = checkURL(TscPropsUtil.getString(props, "timestamp.http.url", null));
        httpConnectTimeout = TscPropsUtil.getInt(props, "timestamp.http.connectTimeout", 5000);
        httpSocketTimeout = TscPropsUtil.getInt(props, "timestamp.http.socketTimeout", 5000);
        httpRequestTimeout = TscPropsUtil.getInt(props, "timestamp.http.requestTimeout", 5000);
        httpProxyURL = TscPropsUtil.getString(props, "timestamp.http.proxy.url", null);
        httpProxyEnable = TscPropsUtil.getBoolean(props, "timestamp.http.proxy.enable", false);
    }

    /**
     * Blank input (null, empty or whitespace) is returned without any check; otherwise the string
     * is parsed and its scheme tested, and the original string is returned as given, not
     * normalized.
     */
    public String checkURL(String httpURL) throws TSAException {
        if (!TextUtils.isBlank(httpURL)) {
            URL serverUrl;
            try {
                serverUrl = new URL(httpURL);
            } catch (MalformedURLException e) {
                // For example "abc" has no protocol, so the URL constructor throws and the cause
                // is kept in the wrapping exception.
                throw new TSAException("httpURL invalid other than start with http or https: " + httpURL, e);
            }

            String protocol = serverUrl.getProtocol();
            if (!protocol.equals("http") && !protocol.equals("https")) {
                throw new TSAException("httpURL do not support other than http or https: " + serverUrl);
            }
        }
        return httpURL;
    }

    //@formatter:off
	public int getWarningThresholdTime() {
		return warningThresholdTime;
	}
	/**
	 * The setter name differs from the field and from the getter, but it writes the same value
	 * that getWarningThresholdTime returns.
	 */
	public TscCommonConf setLoggingWarningTime(int warningThresholdTime) {
		this.warningThresholdTime = warningThresholdTime;
		return this;
	}
	public String getHttpURL() {
		return httpURL;
	}
	public TscCommonConf setHttpURL(String httpURL) {
		this.httpURL = httpURL;
		return this;
	}
	public int getHttpConnectTimeout() {
		return httpConnectTimeout;
	}
	public TscCommonConf setHttpConnectTimeout(int httpConnectTimeout) {
		this.httpConnectTimeout = httpConnectTimeout;
		return this;
	}
	public int getHttpSocketTimeout() {
		return httpSocketTimeout;
	}
	public TscCommonConf setHttpSocketTimeout(int httpSocketTimeout) {
		this.httpSocketTimeout = httpSocketTimeout;
		return this;
	}
	public int getHttpRequestTimeout() {
		return httpRequestTimeout;
	}
	public TscCommonConf setHttpRequestTimeout(int httpRequestTimeout) {
		this.httpRequestTimeout = httpRequestTimeout;
		return this;
	}
	public String getHttpProxyURL() {
		return httpProxyURL;
	}
	public TscCommonConf setHttpProxyURL(String httpProxyURL) {
		this.httpProxyURL = httpProxyURL;
		return this;
	}
	public boolean isHttpProxyEnable() {
		return httpProxyEnable;
	}
	public TscCommonConf setHttpProxyEnable(boolean httpProxyEnable) {
		this.httpProxyEnable = httpProxyEnable;
		return this;
	}

	public boolean isHttps(){
        String https = "https://";
		boolean isHttps = false;
		if (!TextUtils.isBlank(httpURL)) {
			isHttps =httpURL.toLowerCase().startsWith(https);
		}
		return isHttps;
	}

	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder(128);
		this.append(builder, false);
		return builder.toString();
	}

	/**
	 * With a null builder nothing is appended and null is returned; toString always passes a fresh
	 * builder of capacity 128.
	 */
	public final StringBuilder append(StringBuilder builder, boolean hideSensitiveData) {
		if (null != builder) {
			builder.append("\n\t TssCommonConf [");
			builder.append("\n\t\t loggingWarningTime=").append(this.warningThresholdTime);
			builder.append("\n\t\t httpURL=").append(this.httpURL);
			builder.append("\n\t\t httpConnectTimeout=").append(this.httpConnectTimeout);
			builder.append("\n\t\t httpSocketTimeout=").append(this.httpSocketTimeout);
			builder.append("\n\t\t httpRequestTimeout=").append(this.httpRequestTimeout);
			builder.append("\n\t\t httpProxyURL=").append(this.httpProxyURL);
			builder.append("\n\t\t httpProxyEnable=").append(this.httpProxyEnable);
			builder.append("\n\t\t ]");
		}
		return builder;
	}
	//@formatter:on
}
