/* Host stand-in: what the platform calls on each app at boot. */
package kd.bos.framework.lifecycle.appstart;

public interface AppStarter {
    void start();
}
