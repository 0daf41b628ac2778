/*
 * Maps each storage backend to a two-digit string code and a display label, and turns a stored
 * code back into its constant.
 */
package cn.veltavel.cat.file.sdk.enums;

import java.util.Objects;

/**
 * 文件存储类型 对应字典
 */
public enum StorageDict {
    //本地
    LOCAL_STORAGE("10", "本地磁盘"),
    //minio
    MINIO_STORAGE("20","minio"),
    //S3
    S3_STORAGE("30","S3对象存储"),
    //七牛
    QINIU_STORAGE("40","七牛云"),
    //阿里
    ALI_STORAGE("50","阿里云"),
    //FTP
    FTP_STORAGE("60","FTP");

    private final String value;
    private final String type;

    StorageDict(String value, String type) {
        this.value = value;
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    /**
     * Scans the constants in declaration order and compares with Objects.equals, so a null value
     * matches none; an unknown code such as "70" throws IllegalArgumentException with no message.
     */
    public static StorageDict fromValue(String value) {
        for (StorageDict dict : StorageDict.values()) {
            if (Objects.equals(value, dict.getValue())) {
                return dict;
            }
        }
        throw new IllegalArgumentException();
    }


}
