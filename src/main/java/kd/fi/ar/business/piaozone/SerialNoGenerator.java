/*
 * Builds serial numbers from the current epoch milliseconds, a three-digit counter and a random
 * number below 10000, padded at the end with zeros to at least 20 characters.
 */
package kd.fi.ar.business.piaozone;

import java.security.SecureRandom;

import kd.sdk.annotation.SdkDeprecated;

public class SerialNoGenerator {

    /**
     * A shared counter that the synchronized method advances, running from 101 to 999 and then
     * wrapping to 100.
     */
    private static int snid = 100;

    private static SecureRandom random = new SecureRandom();


    /**
     * 生成流水号
     *
     * @return String
     */
    @SdkDeprecated
    public static synchronized String genSerialNo() {
        snid ++;
        if (snid > 999) {
            snid = 100;
        }

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(String.valueOf(System.currentTimeMillis())); // 当前时间戳
        stringBuilder.append(String.valueOf(snid));
        stringBuilder.append(String.valueOf(random.nextInt(10000)));

        // 不足20位补0
        while (stringBuilder.length() < 20) {
            stringBuilder.append('0');
        }

        return stringBuilder.toString();
    }

}
