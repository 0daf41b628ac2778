/*
 * Shared exception codes for the file module, each pairing a number from 11000 upward with a
 * message.
 */
package cn.veltavel.cat.file.sdk.exception;

import cn.veltavel.jdevelops.result.exception.ExceptionCode;

/**
 * 文件模块的异常定义
 */
public class FileExceptionCode {

    /**
     * 文件模块
     */
    public static final ExceptionCode FILE_CONFIG_MASTER_NONENTITY = new ExceptionCode(11000, "未配置主存储器");
    /**
     * Codes rise by one per entry.
     */
    public static final ExceptionCode FILE_DICT_ILLEGALITY = new ExceptionCode(11001, "非法的文件字段类型");
    public static final ExceptionCode FILE_CONFIG_NONSUPPORT = new ExceptionCode(11002, "暂不支持当前存储");

}
