/*
 * Holds the metadata record for one stored file: its key, the storage configuration it belongs to,
 * the original and current names, local path and sub-path, URL parts, bucket location, type and
 * size. Jackson serialises the id as a string. A set of predicates compares the storage field with
 * StorageDict values, so callers can branch on which backend holds the file. OssOperateAPI returns
 * this record from upload and takes it back for removal, download and preview.
 */
package cn.veltavel.cat.file.sdk.bean;

import cn.veltavel.cat.file.sdk.enums.StorageDict;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

/**
 * 文件索引信息
 *
 */
public class FileIndex {
    /**
     * 文件索引信息主键ID
     */
    @JsonSerialize(using = ToStringSerializer.class)
    private Long id;
    /**
     * 存储对象ID
     */
    private Long storageId;
    /**
     * 存储类型
     */
    private String storage;
    /**
     *  存储原始文件名
     */
    private String originalName;
    /**
     *  存储当前文件名
     */
    private String freshName;
    /**
     * 系统存储路径
     */
    private String path;
    /**
     * 文件子路径
     */
    private String subPath;
    /**
     * 节点地址
     */
    private String url;
    /**
     * uri地址
     */
    private String urlSuffix;
    /**
     * 存储桶地址
     */
    private String bucket;
    /**
     * 文件存储路径
     */
    private String bucketPath;
    /**
     * 文件类型
     */
    private String type;
    /**
     * 文件大小
     */
    private Long size;
    /**
     * 文件大小单位
     */
    private String sizeUnit;

    /**
     * Each predicate calls equals on the storage field, so storage must be set before any of them
     * runs; a null storage throws NullPointerException instead of returning false. Only the LOCAL,
     * MINIO, QINIU and FTP checks exist here, while FileStorage also checks ALI and S3.
     */
    public boolean localStorage(){
        return storage.equals(StorageDict.LOCAL_STORAGE.getValue());
    }
    public boolean minioStorage(){
        return storage.equals(StorageDict.MINIO_STORAGE.getValue());
    }
    public boolean qiNiuStorage(){
        return storage.equals(StorageDict.QINIU_STORAGE.getValue());
    }
    public boolean ftpStorage(){
        return storage.equals(StorageDict.FTP_STORAGE.getValue());
    }

    public Long getId() {
        return id;
    }

    public Long getStorageId() {
        return storageId;
    }

    public String getStorage() {
        return storage;
    }

    public String getOriginalName() {
        return originalName;
    }

    public String getFreshName() {
        return freshName;
    }

    public String getPath() {
        return path;
    }

    public String getSubPath() {
        return subPath;
    }

    public String getUrl() {
        return url;
    }

    public String getUrlSuffix() {
        return urlSuffix;
    }

    public String getBucket() {
        return bucket;
    }

    public String getBucketPath() {
        return bucketPath;
    }

    public String getType() {
        return type;
    }

    public Long getSize() {
        return size;
    }

    public String getSizeUnit() {
        return sizeUnit;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setStorageId(Long storageId) {
        this.storageId = storageId;
    }

    /**
     * Accepts any string. A predicate returns true only for a value exactly equal to its
     * StorageDict value, because the comparison is case-sensitive equals; any other spelling makes
     * all four return false.
     */
    public void setStorage(String storage) {
        this.storage = storage;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public void setFreshName(String freshName) {
        this.freshName = freshName;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSubPath(String subPath) {
        this.subPath = subPath;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUrlSuffix(String urlSuffix) {
        this.urlSuffix = urlSuffix;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public void setBucketPath(String bucketPath) {
        this.bucketPath = bucketPath;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public void setSizeUnit(String sizeUnit) {
        this.sizeUnit = sizeUnit;
    }

    /**
     * Builds the text through the getters and includes every field; unset fields print as null.
     */
    @Override
    public String toString() {
        return "FileIndex(id=" + this.getId() + ", storageId=" + this.getStorageId() + ", storage=" + this.getStorage() + ", originalName=" + this.getOriginalName() + ", freshName=" + this.getFreshName() + ", path=" + this.getPath() + ", subPath=" + this.getSubPath() + ", url=" + this.getUrl() + ", urlSuffix=" + this.getUrlSuffix() + ", bucket=" + this.getBucket() + ", bucketPath=" + this.getBucketPath() + ", type=" + this.getType() + ", size=" + this.getSize() + ", sizeUnit=" + this.getSizeUnit() + ")";
    }
}
