/* Host stand-in: the level of an operation's message; the stand-in knows errors only. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}
