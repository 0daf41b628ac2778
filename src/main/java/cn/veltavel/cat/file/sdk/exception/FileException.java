package cn.veltavel.cat.file.sdk.exception;

/**
 * 文件模块的运行时异常
 */
public class FileException extends RuntimeException {

    private FileException(String message) {
        super(message);
    }

    private FileException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * 自定义提示信息的异常
     *
     * @param message 提示信息
     * @return 由调用方抛出的异常
     */
    public static FileException specialMessage(String message) {
        return new FileException(message);
    }

    /**
     * 自定义提示信息的异常
     *
     * @param message 提示信息
     * @param cause   原始异常
     * @return 由调用方抛出的异常
     */
    public static FileException specialMessage(String message, Throwable cause) {
        return new FileException(message, cause);
    }
}
