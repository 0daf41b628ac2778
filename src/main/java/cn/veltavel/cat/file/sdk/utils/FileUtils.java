package cn.veltavel.cat.file.sdk.utils;

/**
 * 文件存储工具类
 */
public class FileUtils {

    /**
     * 预览链接默认有效期（秒）
     */
    private static final long DEFAULT_EXPIRES = 3600L;

    /**
     * 由文件名得到分片子目录，同名文件总在同一目录下
     *
     * @param freshName 存储文件名
     * @return 两位十六进制的子目录名，如 3f
     */
    public static String getSubdir(String freshName) {
        return String.format("%02x", freshName.hashCode() & 0xFF);
    }

    /**
     * 预览链接有效期
     *
     * @param expires 有效期（秒），为空时取默认值
     * @return 有效期（秒）
     */
    public static Long defExpires(Integer expires) {
        return expires == null ? DEFAULT_EXPIRES : expires.longValue();
    }
}
