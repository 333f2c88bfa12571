/* Host stand-in: the base of JUnit scene tests that need no form: each test starts on an empty
 * store. */
package kd.bos.unittest;

import org.junit.Before;

import kd.bos.host.Store;

public abstract class AbstractJUnitTestWithOutFormPlugIn {

    @Before
    public void initialize() {
        Store.reset();
    }
}
