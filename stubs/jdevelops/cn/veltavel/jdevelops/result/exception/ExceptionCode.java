package cn.veltavel.jdevelops.result.exception;

/**
 * 替身：作者另行发布的结果库中的异常码类，任何仓库都不提供，这里只写 SDK 用到的部分。
 * <p>异常码与提示信息</p>
 */
public class ExceptionCode {

    private final int code;
    private final String message;

    public ExceptionCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
