/*
 * Holds the settings for HTTP authentication of timestamp requests: a username, a password, and
 * file paths for a business trust certificate and its CRL. An instance is filled either through
 * the chained setters or in one step from a Properties object. The password alone is passed
 * through TscPasswordTool before it is stored, and toString masks it by delegating to append with
 * hiding on.
 */
package cfca.sadk.timestamp.client.conf;

import cfca.sadk.timestamp.client.utils.TscPasswordTool;
import cfca.sadk.timestamp.client.utils.TscPropsUtil;
import cfca.sadk.timestamp.exception.TSAException;

import java.util.Properties;

/**
 * HTTP认证内容封装类
 */
public final class TscAuthInfoConf {
    /**
     * Each of the four fields stays null until the Properties constructor or a setter fills it.
     */
    private String httpAuthUsername;
    private String httpAuthPassword;
    private String businessTrustCertPath;
    private String businessTrustCRLPath;

    public TscAuthInfoConf() {
        businessTrustCertPath = null;
        businessTrustCRLPath = null;
        httpAuthUsername = null;
        httpAuthPassword = null;
    }

    /**
     * The raw password is read into a local first so that the stored field holds only what
     * readPassword returns for it. The "httpAuthPassword" label goes along with it. Keys that are
     * absent fall back to the null default given here, and any TSAException from readPassword
     * leaves the object unbuilt.
     */
    public TscAuthInfoConf(Properties props) throws TSAException {
        String httpAuthPassword = TscPropsUtil.getString(props, "timestamp.http.auth.password", null);
        this.businessTrustCertPath = TscPropsUtil.getString(props, "timestamp.business.trustCertPath", null);
        this.businessTrustCRLPath = TscPropsUtil.getString(props, "timestamp.business.trustCRLPath", null);
        this.httpAuthUsername = TscPropsUtil.getString(props, "timestamp.http.auth.username", null);
        this.httpAuthPassword = TscPasswordTool.readPassword(httpAuthPassword, "httpAuthPassword");

    }

    //@formatter:off
	public String getHttpAuthUsername() {
		return httpAuthUsername;
	}
	/**
	 * Each setter returns this, so calls can be chained.
	 */
	public TscAuthInfoConf setHttpAuthUsername(String httpAuthUsername) {
		this.httpAuthUsername = httpAuthUsername;
		return this;
	}
	public String getHttpAuthPassword() {
		return httpAuthPassword;
	}
	public TscAuthInfoConf setHttpAuthPassword(String httpAuthPassword) {
		this.httpAuthPassword = httpAuthPassword;
		return this;
	}

    public String getBusinessTrustCertPath() {
        return businessTrustCertPath;
    }

    public TscAuthInfoConf setBusinessTrustCertPath(String businessTrustCertPath) {
        this.businessTrustCertPath = businessTrustCertPath;
        return this;
    }

    public String getBusinessTrustCRLPath() {
        return businessTrustCRLPath;
    }

    public TscAuthInfoConf setBusinessTrustCRLPath(String businessTrustCRLPath) {
        this.businessTrustCRLPath = businessTrustCRLPath;
        return this;
    }

    /**
     * Passes true, so the password always prints as asterisks here.
     */
    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder(128);
        this.append(builder, true);
        return builder.toString();
    }

    /**
     * A null builder appends nothing and is returned as null. A null field prints as the text
     * "null". With hideSensitiveData false, the real password is written, so callers choose that
     * only on purpose.
     */
    public final StringBuilder append(StringBuilder builder, boolean hideSensitiveData) {
        if (null != builder) {
            builder.append("\n\t TssAuthInfoConf [");
            builder.append("\n\t\t businessTrustCertPath=").append(businessTrustCertPath);
            builder.append("\n\t\t businessTrustCRLPath=").append(businessTrustCRLPath);
            builder.append("\n\t\t httpAuthUsername=").append(httpAuthUsername);
            builder.append("\n\t\t httpAuthPassword=").append(hideSensitiveData ? "******" : httpAuthPassword);
            builder.append("\n\t\t ]");
        }
        return builder;
    }
    //@formatter:on
}
