/* Replacement for the shared AR/AP module's service result: success with optional data, or failure
 * with the message of the exception that ended the call; services return it as JSON. */
package kd.fi.arapcommon.vo;

public class Result {
    private boolean success;
    private String message;
    private Object data;

    public static Result success() {
        return success(null);
    }

    public static Result success(Object data) {
        Result result = new Result();
        result.success = true;
        result.data = data;
        return result;
    }

    public static Result ex(Throwable e) {
        Result result = new Result();
        result.message = e.getMessage() == null ? e.toString() : e.getMessage();
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        return "Result{success=" + success + ", message=" + message + ", data=" + data + '}';
    }
}
