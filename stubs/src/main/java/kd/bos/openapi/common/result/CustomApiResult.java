/* Host stand-in: the answer of an open API method: success with its data, or failure with an error
 * code and message. */
package kd.bos.openapi.common.result;

public class CustomApiResult<T> {
    private final boolean status;
    private final String errorCode;
    private final String message;
    private final T data;

    private CustomApiResult(boolean status, String errorCode, String message, T data) {
        this.status = status;
        this.errorCode = errorCode;
        this.message = message;
        this.data = data;
    }

    public static <T> CustomApiResult<T> success(T data) {
        return new CustomApiResult<>(true, "0", "", data);
    }

    public static <T> CustomApiResult<T> fail(String errorCode, String message) {
        return new CustomApiResult<>(false, errorCode, message, null);
    }

    public boolean getStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
