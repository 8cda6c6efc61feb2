/*
 * Builds 16-byte nonces for timestamp requests from the current local time, random bytes and a
 * process-wide counter, and returns them as a BigInteger. The time and the counter are packed as
 * BCD by hex-decoding their decimal digit strings.
 */
package cfca.sadk.timestamp.client;

import cfca.sadk.org.bouncycastle.util.encoders.Hex;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * @ClassName TimestampNonce
 * @Description 时间戳的 nonce 值
 */
final class TimestampNonce {

    private static class Holder {

        /**
         * The holder idiom creates the SecureRandom on its first use in randomUUID, not when
         * TimestampNonce loads.
         */
        static final SecureRandom NUMBER_GENERATOR = new SecureRandom();

    }

    // MAX 999999
    private static long autoIncrement = 1000000;

    // counter
    private static AtomicLong autoIncrementCounter = new AtomicLong(0);

    // private constructor
    private TimestampNonce() {

    }

    /**
     * 生成 16 字节的 nonce 值 <br>
     * 组成: 7 字节日期时间(BCD) + 6 字节随机数(首字节为 0) + 3 字节计数器(BCD)
     */
    public static final BigInteger randomUUID() {
        byte[] value = new byte[16];
        // A new formatter per call keeps concurrent callers from sharing a SimpleDateFormat, which
        // is not thread-safe. Its 14 digits decode to 7 bytes.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        byte[] dateBytes = Hex.decode(dateFormat.format(new Date()));
        // The counter is taken modulo 1000000 and zero-padded to six digits, giving 3 BCD bytes.
        // For example, count 1234567 becomes "234567" and then bytes 0x23 0x45 0x67, so the field
        // repeats every million calls.
        byte[] numbBytes = Hex.decode(String.format("%06d", autoIncrementCounter.getAndIncrement() % autoIncrement));

        byte[] randBytes = new byte[6];
        Holder.NUMBER_GENERATOR.nextBytes(randBytes);
        // Byte 7 of the nonce is always zero, which leaves five random bytes.
        randBytes[0] = 0x00;

        // date_bytes
        System.arraycopy(dateBytes, 0, value, 0, 7);
        // random_bytes
        System.arraycopy(randBytes, 0, value, 7, 6);

        // numbs_bytes
        System.arraycopy(numbBytes, 0, value, 13, 3);

        // BigInteger reads the array as signed big-endian, so the sign follows the top bit of the
        // first date byte.
        return new BigInteger(value);
    }

}
