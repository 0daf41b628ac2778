package cn.veltavel.cat.file.sdk.config;

/**
 * MinIO 对象存储配置类
 *
 * <p>用于配置MinIO服务的相关参数，包括访问地址、HTTPS设置、认证密钥等。
 * 该配置在使用MinIO存储时生效。</p>
 *
 * <p><b>配置参数说明：</b></p>
 * <ul>
 *   <li>{@code browseUrl} - Web访问地址，用于浏览和下载文件的访问地址</li>
 *   <li>{@code uploadUrl} - 上传地址，用于上传文件的地址</li>
 *   <li>{@code https} - 是否启用HTTPS连接，默认为false(使用HTTP)</li>
 *   <li>{@code port} - 端口号，MinIO服务监听的端口</li>
 *   <li>{@code accessKey} - 访问密钥，用于身份认证(类似用户名)</li>
 *   <li>{@code secretKey} - 秘密密钥，用于身份认证(类似密码)</li>
 * </ul>
 *
 * <p><b>配置示例：</b></p>
 * <pre>
 * {
 *   "browseUrl": "https://minio.example.com",
 *   "uploadUrl": "https://minio-upload.example.com",
 *   "https": true,
 *   "port": 9000,
 *   "accessKey": "your-access-key",
 *   "secretKey": "your-secret-key"
 * }
 * </pre>
 *
 */
public class MinioConfig {
    // 文件浏览地址
    private String browseUrl;
    // 上传文件地址
    private String uploadUrl;
    // 是否启用https
    private Boolean https = false;
    // minio端口
    private Integer port;
    private String accessKey;
    private String secretKey;

    public String getBrowseUrl() {
        return browseUrl;
    }


    /**
     * Uploads use uploadUrl, while browseUrl serves viewing and download links, so the two may
     * point at different hosts.
     */
    public String getUploadUrl() {
        return uploadUrl;
    }

    /**
     * This defaults to false when never set. setHttps(null) still stores null, so code that
     * unboxes this value must check for null.
     */
    public Boolean getHttps() {
        return https;
    }

    /**
     * port has no default and stays null until it is set.
     */
    public Integer getPort() {
        return port;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setBrowseUrl(String browseUrl) {
        this.browseUrl = browseUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public void setHttps(Boolean https) {
        this.https = https;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    @Override
    public String toString() {
        return "MinioConfig(browseUrl=" + this.getBrowseUrl() + ", uploadUrl=" + this.getUploadUrl() + ", https=" + this.getHttps() + ", port=" + this.getPort() + ", accessKey=" + this.getAccessKey() + ", secretKey=" + this.getSecretKey() + ")";
    }
}
