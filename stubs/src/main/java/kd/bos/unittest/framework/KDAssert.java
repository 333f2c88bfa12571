/* Host stand-in: the assertions of scene tests. */
package kd.bos.unittest.framework;

import org.junit.Assert;

public class KDAssert {

    public static void assertEquals(boolean expected, boolean actual) {
        Assert.assertEquals(expected, actual);
    }

    public static void assertEquals(String message, Object expected, Object actual) {
        Assert.assertEquals(message, expected, actual);
    }
}
