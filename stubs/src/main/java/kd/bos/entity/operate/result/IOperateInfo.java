/* Host stand-in: one message of an operation's result, about one bill. */
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    Object getPkValue();
}
