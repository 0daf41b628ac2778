/*
 * Describes one storage backend configuration: an id that Jackson serialises as a string, a name,
 * the backend type string, a StorageMaster marker for which of several configurations is in
 * effect, and the backend settings as a fastjson2 JSONObject. The type predicates tell callers
 * which backend the JSON settings belong to.
 */
package cn.veltavel.cat.file.sdk.bean;

import cn.veltavel.cat.file.sdk.enums.StorageDict;
import cn.veltavel.cat.file.sdk.enums.StorageMaster;

import com.alibaba.fastjson2.JSONObject;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

/**
 * 文件管理存储对象
 *
 * 存储可以有多个，master 代表起作用字段
 */
public class FileStorage {

    @JsonSerialize(using = ToStringSerializer.class)
    private Long id;
    private String name;
    private String storage;
    private StorageMaster master;
    /**
     * 配置信息
     */
    private JSONObject config;
    /**
     * 备注
     */
    private String remark;
    /**
     * Each of the six predicates compares storage with one StorageDict value using case-sensitive
     * equals, so a null storage throws NullPointerException instead of returning false.
     */
    public boolean localConfig(){
        return storage.equals(StorageDict.LOCAL_STORAGE.getValue());
    }
    public boolean minioConfig(){
        return storage.equals(StorageDict.MINIO_STORAGE.getValue());
    }
    public boolean qiNiuConfig(){
        return storage.equals(StorageDict.QINIU_STORAGE.getValue());
    }
    public boolean ftpConfig(){
        return storage.equals(StorageDict.FTP_STORAGE.getValue());
    }
    public boolean aliyunConfig(){
        return storage.equals(StorageDict.ALI_STORAGE.getValue());
    }
    public boolean s3Config(){
        return storage.equals(StorageDict.S3_STORAGE.getValue());
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStorage() {
        return storage;
    }

    public StorageMaster getMaster() {
        return master;
    }

    /**
     * Returns the held JSONObject itself, not a copy, so any change a caller makes to it changes
     * this configuration.
     */
    public JSONObject getConfig() {
        return config;
    }

    public String getRemark() {
        return remark;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStorage(String storage) {
        this.storage = storage;
    }

    public void setMaster(StorageMaster master) {
        this.master = master;
    }

    public void setConfig(JSONObject config) {
        this.config = config;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    @Override
    public String toString() {
        return "FileStorage(id=" + this.getId() + ", name=" + this.getName() + ", storage=" + this.getStorage() + ", master=" + this.getMaster() + ", config=" + this.getConfig() + ", remark=" + this.getRemark() + ")";
    }
}
