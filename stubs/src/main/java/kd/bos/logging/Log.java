/* Host stand-in: the platform's logger. */
package kd.bos.logging;

public interface Log {
    void info(String message);

    void info(String format, Object... args);

    void warn(String message);

    void error(String message);

    void error(Throwable throwable);

    void error(String message, Throwable throwable);
}
