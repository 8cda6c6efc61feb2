/*
 * Plain-HTTP socket factory that adds nothing to its parent: getSocketFactory builds a new
 * instance on each call and passes the logging warning threshold up to the parent constructor.
 */
package cfca.sadk.timestamp.client.socket;

/**
 * <p>title: CFCA TSC TscPlainConnectionSocketFactory</p>
 * <p>description: HTTP 明文连接的 ConnectionSocketFactory<br/>
 */
public final class TscPlainConnectionSocketFactory extends TscConnectionSocketFactory {

    private TscPlainConnectionSocketFactory(long loggingWarnThresholdTime) {
        super(loggingWarnThresholdTime);
    }

    public static TscPlainConnectionSocketFactory getSocketFactory(long loggingWarnThresholdTime) {
        return new TscPlainConnectionSocketFactory(loggingWarnThresholdTime);
    }
}
