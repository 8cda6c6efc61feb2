/*
 * Produces request identifiers of the form TSC, a date-time stamp, a per-instance random hex code
 * and a zero-padded counter. UUID is a shared instance, and every other instance gets its own
 * random code and counter.
 */
package cfca.sadk.timestamp.client;

import cfca.sadk.timestamp.client.utils.TscStrings;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * @ClassName TimestampUUID.java
 * @Description 生成 UUID
 *
 */
public final class TimestampUUID {

    public static final TimestampUUID UUID = new TimestampUUID();
    /**
     * Wrap modulus: keeping the sequence below 100000000 means %08d never prints more than eight
     * digits.
     */
    private static long autoIncrement = 100000000;

    private final String randomCode;

    private AtomicLong autoIncrementCounter;

    public TimestampUUID() {
        byte[] randomCode = new byte[4];
        SecureRandom ng = new SecureRandom();
        ng.nextBytes(randomCode);
        // Four random bytes give eight hex characters.
        this.randomCode = TscStrings.toHexString(randomCode).toLowerCase();
        autoIncrementCounter = new AtomicLong(0);
    }

    /**
     * 生成 UUID 字符串 <br>
     * 格式: TSC + 日期时间(yyyyMMdd-HHmmss) + "-" + 实例随机码 + "-" + 8 位计数器
     */
    public final String randomUUID() {
        // getAndIncrement keeps values unique across threads; a counter value of 100000000 wraps
        // to sequence 0.
        long sequence = autoIncrementCounter.getAndIncrement() % autoIncrement;
        // Created on every call because SimpleDateFormat must not be shared between threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
        StringBuilder builder = new StringBuilder();
        builder.append("TSC").append(dateFormat.format(new Date())).append("-").append(this.randomCode).append("-")
               .append(String.format("%08d", sequence));
        return builder.toString();
    }

}
