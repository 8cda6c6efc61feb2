package cfca.sadk.timestamp.client.env;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * 当前 Java 厂商的 SSL 缺省参数<br/>
 */
public abstract class AbstractJavaVendor {

    /** 当前 Java 厂商缺省的 KeyManagerFactory 算法（如 SunX509、IbmX509） */
    public static final String KEY_MANAGER_FACTORY_ALGORITHM = KeyManagerFactory.getDefaultAlgorithm();

    /** 当前 Java 厂商缺省的 TrustManagerFactory 算法（如 PKIX） */
    public static final String TRUST_MANAGER_FACTORY_ALGORITHM = TrustManagerFactory.getDefaultAlgorithm();
}
