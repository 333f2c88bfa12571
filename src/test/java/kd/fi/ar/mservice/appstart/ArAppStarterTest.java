/*
 * Checks that booting the host runs ArAppStarter and leaves every public static field of
 * ArInitializer non-null. The count of 18 must change whenever such a field is added or removed.
 */
package kd.fi.ar.mservice.appstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;

import kd.bos.host.Host;
import kd.sdk.fi.ar.ArInitializer;

public class ArAppStarterTest {

    @Test
    public void bootBindsEverySdkHook() throws Exception {
        assertTrue(Host.boot().contains(ArAppStarter.class.getName()));
        int bound = 0;
        for (Field field : ArInitializer.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                // The field name is the failure message, so an unbound field is named.
                assertTrue(field.getName(), field.get(null) != null);
                bound++;
            }
        }
        assertEquals(18, bound);
    }
}
