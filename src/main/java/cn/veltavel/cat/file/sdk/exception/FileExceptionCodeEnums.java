/*
 * Pairs each file-storage error with a numeric code from the 110xx range and a Chinese message for
 * reporting.
 */
package cn.veltavel.cat.file.sdk.exception;

/**
 * 异常枚举
 */
public enum FileExceptionCodeEnums {

    // 文件存储 从110开始 ,如果不按规定很难排查问题
    // 命名：`FILE_{业务类型}_{问题分类}`

    /**
     * 未配置主存储器
     */
    FILE_CONFIG_MASTER_NONENTITY(11000,"未配置主存储器"),

    /**
     * 找不到对应的存储器
     */
    FILE_DICT_ILLEGALITY(11001,"非法的文件字段类型"),
    /**
     * 暂不支持当前存储
     */
    FILE_CONFIG_NONSUPPORT(11002,"暂不支持当前存储"
    );



    /**
     * Codes such as 11000 lie outside Java's small Integer cache, so compare them with equals
     * rather than ==.
     */
    private final Integer code;
    private final String msg;

    FileExceptionCodeEnums(Integer code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public Integer getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
