/*
 * One shared instance rate-limits an action: checkPingInterval returns true, and records the time,
 * only once more than five seconds of System.nanoTime have passed since its last true result.
 */
package cfca.sadk.timestamp.client;

public class PingIntervalChecker {

    private static final long HEARTBEAT_INTERVAL_5SENCONDS = 5000000000L;


    public static final PingIntervalChecker INSTANCE = new PingIntervalChecker();

    private PingIntervalChecker() {
    }

    private long lastPingTime = 0L;

    public synchronized boolean checkPingInterval() {
        long currentTime = System.nanoTime(); 
        // Subtracting the two nanoTime readings, rather than comparing them directly, keeps the
        // check correct even if the timer's value wraps around.
        boolean timePassed = ((currentTime - lastPingTime) > HEARTBEAT_INTERVAL_5SENCONDS);
        if (timePassed) {
            lastPingTime = currentTime;
        }
        return timePassed;
    }
}
