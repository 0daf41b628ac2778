/*
 * Two stateless helpers: one cuts the extension out of a file name, and one turns a byte count
 * into short text with a 1024-based unit.
 */
package cn.veltavel.cat.file.sdk.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 文件名与文件大小工具类
 */
public class AboutFileUtil {

    /**
     * The index into this array is the number of divisions by 1024; TB is the last entry, so
     * larger sizes stay in TB.
     */
    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * 获取文件后缀（含点）
     *
     * @param fileName 文件名，如 a.b.txt
     * @return 后缀，如 .txt；没有后缀时返回空字符串
     */
    public static String getFileSuffixDot(String fileName) {
        // 与 UploadFileBase.setFileName 一致：只看最后一个点，开头的点不算后缀
        int dotIndex = fileName.lastIndexOf('.');
        // dotIndex > 0 rules out both "no dot" (-1) and a leading dot (0): .env gives "", and
        // a.b.txt gives .txt.
        return dotIndex > 0 ? fileName.substring(dotIndex) : "";
    }

    /**
     * 文件大小换算成可读的单位
     *
     * @param size 字节数
     * @return 如 512B、1.5KB、2MB（最多保留两位小数）
     */
    public static String getFileSizeUnit(long size) {
        BigDecimal value = BigDecimal.valueOf(size);
        BigDecimal step = BigDecimal.valueOf(1024);
        int unit = 0;
        // Example: 1536 is divided once to 1.5 with unit 1, giving 1.5KB. Dividing by 1024 always
        // yields a terminating decimal, so divide without a scale never throws here.
        while (value.compareTo(step) >= 0 && unit < SIZE_UNITS.length - 1) {
            value = value.divide(step);
            unit++;
        }
        // Rounds to two places and then drops trailing zeros; 1000 strips to 1E+3, which
        // toPlainString prints back as 1000B.
        return value.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + SIZE_UNITS[unit];
    }
}
