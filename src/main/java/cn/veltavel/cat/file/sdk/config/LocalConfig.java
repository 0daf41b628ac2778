/*
 * Holds the settings for storing files on local disk: the web URL prefix, the upload directory,
 * the context path used to serve files, and a sharding flag. Two getters supply defaults, so the
 * unset context path and sharding fields still give usable values.
 */
package cn.veltavel.cat.file.sdk.config;

/**
 * 本地文件存储配置类
 *
 * <p>用于配置本地文件系统存储的相关参数，包括浏览URL、上传目录和上下文路径等。
 * 该配置仅在本地存储模式下生效。</p>
 *
 * <p><b>配置参数说明：</b></p>
 * <ul>
 *   <li>{@code browseUrl} - Web访问地址前缀，用于生成文件的访问URL</li>
 *   <li>{@code uploadDir} - 本地文件上传磁盘路径，文件实际存储位置</li>
 *   <li>{@code contextPath} - 文件访问上下文路径，默认为 /files，支持自定义</li>
 *   <li>{@code sharding} - 是否启用文件分片存储，默认为 true</li>
 * </ul>
 *
 * <p><b>配置示例：</b></p>
 * <pre>
 * {
 *   "browseUrl": "http://localhost:8080/files",
 *   "uploadDir": "/var/www/uploads",
 *   "contextPath": "/files",
 *   "sharding": true
 * }
 * </pre>
 *
 */
public class LocalConfig {
    // 如果是使用本地文件存储时的地址配置
    private String browseUrl;
    // 如果是使用本地文件存储时的磁盘地址
    private String uploadDir;
    // 访问文件时的上下文路径
    private String contextPath;


    private Boolean sharding;

    /**
     * Null gives "/files". A value without a leading slash gets one, so "docs" becomes "/docs"
     * while "/docs" is kept; an empty string becomes "/".
     */
    public String getContextPath() {
        if(null == contextPath){
            return "/files";
        }
        return !contextPath.startsWith("/")?"/"+contextPath: contextPath;
    }

    /**
     * A null flag counts as enabled, so sharding is off only when it is explicitly set to false.
     */
    public Boolean getSharding() {
        if(null == sharding){
            return true;
        }
        return sharding;
    }

    public String getBrowseUrl() {
        return browseUrl;
    }

    public String getUploadDir() {
        return uploadDir;
    }

    public void setBrowseUrl(String browseUrl) {
        this.browseUrl = browseUrl;
    }

    public void setUploadDir(String uploadDir) {
        this.uploadDir = uploadDir;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public void setSharding(Boolean sharding) {
        this.sharding = sharding;
    }

    /**
     * Prints the defaulted context path and sharding flag rather than the raw stored nulls.
     */
    @Override
    public String toString() {
        return "LocalConfig(browseUrl=" + this.getBrowseUrl() + ", uploadDir=" + this.getUploadDir() + ", contextPath=" + this.getContextPath() + ", sharding=" + this.getSharding() + ")";
    }
}
