/*
 * Prepares the process for cryptography once: building the single instance logs six Java and OS
 * system properties, then registers the BouncyCastle and JSSE providers, so calling getInstance is
 * enough to trigger it.
 */
package cfca.sadk.timestamp.client.env;

import cfca.sadk.org.bouncycastle.jce.provider.BouncyCastleProvider;
import cfca.sadk.timestamp.client.logging.TscLogging;
import cfca.sadk.tls.sun.security.ssl.JSSEProvider;

import java.security.Provider;
import java.security.Security;

/**
 * 运行环境：每个进程初始化一次，记录 Java 环境并加载 BouncyCastle 与 JSSE（国密SSL）Provider<br/>
 */
public final class Environments {

    private static final Environments INSTANCE = new Environments();

    private Environments() {
        String[] keys = {"java.version", "java.vendor", "java.home", "os.name", "os.arch", "file.encoding"};
        for (String key : keys) {
            TscLogging.ENVIRONMENT_LOGGER.info("{}={}", key, System.getProperty(key));
        }
        addProvider(new BouncyCastleProvider());
        addProvider(new JSSEProvider());
    }

    public static Environments getInstance() {
        return INSTANCE;
    }

    private static void addProvider(Provider provider) {
        // Checked by name so that a provider already installed, by this class or elsewhere, is
        // neither added twice nor logged again.
        if (Security.getProvider(provider.getName()) == null) {
            Security.addProvider(provider);
            TscLogging.ENVIRONMENT_LOGGER.info("provider added: {}", provider.getName());
        }
    }
}
