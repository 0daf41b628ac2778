/*
 * Marks a storage source as master (1) or slave (0) with a short label, and converts a stored
 * integer back into its constant.
 */
package cn.veltavel.cat.file.sdk.enums;

import java.util.Objects;

/**
 * 存储源 主从   1主存储源 0从存储源
 */
public enum StorageMaster {
    /**
     * 是 主存储
     */
    MASTER(1,"主"),
    /**
     * 是 从存储
     */
    SLAVE(0,"从");

    private final  int type;
    private final  String remark ;

    StorageMaster(int type, String remark) {
        this.type = type;
        this.remark = remark;
    }

    public int getType() {
        return type;
    }

    public String getRemark() {
        return remark;
    }


    /**
     * Each int type is boxed before Objects.equals, so null or any number other than 1 or 0 ends
     * in IllegalArgumentException.
     */
    public static StorageMaster fromValue(Integer type) {
        for (StorageMaster dict : StorageMaster.values()) {
            if (Objects.equals(type, dict.getType())) {
                return dict;
            }
        }
        throw new IllegalArgumentException();
    }
}
