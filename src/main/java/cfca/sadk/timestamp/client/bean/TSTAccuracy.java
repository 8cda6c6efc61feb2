/*
 * Holds the seconds, milliseconds and microseconds of a token's accuracy as given. They are read
 * only by toString.
 */
package cfca.sadk.timestamp.client.bean;

/**
 * 时间戳精度（RFC 3161 Accuracy）<br/>
 */
public final class TSTAccuracy {

    private final int seconds;

    private final int millis;

    private final int micros;

    public TSTAccuracy(int seconds, int millis, int micros) {
        this.seconds = seconds;
        this.millis = millis;
        this.micros = micros;
    }

    @Override
    public String toString() {
        return "TSTAccuracy [seconds=" + seconds + ", millis=" + millis + ", micros=" + micros + "]";
    }
}
