/*
 * Provides the public entry points for building timestamp helpers and clients, and initialises the
 * shared runtime environment once when the class is loaded, before any factory method runs. Every
 * client overload ends in StandardTimestampClient, with the test-runner flag false unless it is
 * passed explicitly. The no-argument forms use a default TimestampConfig.
 */
package cfca.sadk.timestamp.client;

import cfca.sadk.timestamp.client.api.TimestampClient;
import cfca.sadk.timestamp.client.api.TimestampConfig;
import cfca.sadk.timestamp.client.api.TimestampHelper;
import cfca.sadk.timestamp.client.env.Environments;
import cfca.sadk.timestamp.exception.TSAException;

/**
 * 时间戳客户端入口工厂类
 */
public final class TimestampFactory {

    static {
        // 初始化运行环境
        Environments.getInstance();
    }

    /**
     * This is private so the class is used only through its static methods.
     */
    private TimestampFactory() {

    }

    public static final TimestampHelper newTimestampHelper() throws TSAException {
        return new StandardTimestampHelper(new TimestampConfig());
    }

    public static final TimestampClient newTimestampClient() throws TSAException {
        return newTimestampClient(new TimestampConfig());
    }

    public static final TimestampClient newTimestampClient(String configPath) throws TSAException {
        return newTimestampClient(new TimestampConfig(configPath));
    }

    public static final TimestampClient newTimestampClient(TimestampConfig config) throws TSAException {
        return new StandardTimestampClient(config, false);
    }

    /**
     * This is the only overload that lets a caller set testRunner.
     */
    public static final TimestampClient newTimestampClient(TimestampConfig config, boolean testRunner) throws TSAException {
        return new StandardTimestampClient(config, testRunner);
    }
}
