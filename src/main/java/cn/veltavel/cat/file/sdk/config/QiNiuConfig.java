/*
 * Holds the URL prefix, HTTPS flag, key pair and region for a QiNiu backend. These are plain
 * accessors; the only default is https starting as false.
 */
package cn.veltavel.cat.file.sdk.config;

/**
 * 七牛云 对象存储配置类
 *
 * <p>用于配置七牛云对象存储服务的相关参数，包括访问地址、认证密钥、区域等。</p>
 *
 * <p><b>配置参数说明：</b></p>
 * <ul>
 *   <li>{@code browseUrl} - 文件访问地址前缀</li>
 *   <li>{@code https} - 是否启用HTTPS协议，默认为false</li>
 *   <li>{@code accessKey} - 七牛云访问密钥(AccessKey)，用于身份认证</li>
 *   <li>{@code secretKey} - 七牛云秘密密钥(SecretKey)，用于签名和验证</li>
 *   <li>{@code regionId} - 七牛云区域标识</li>
 * </ul>
 *
 */
public class QiNiuConfig {
    private String browseUrl;
    /**
     * Starts as false, but setHttps(null) stores null, so a caller that unboxes getHttps() must
     * allow for null.
     */
    private Boolean https = false;
    private String accessKey;
    private String secretKey;
    private String regionId;

    public String getBrowseUrl() {
        return browseUrl;
    }

    public Boolean getHttps() {
        return https;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    /**
     * Unlike Aws3Config, no default region is supplied, so an unset regionId returns null.
     */
    public String getRegionId() {
        return regionId;
    }

    public void setBrowseUrl(String browseUrl) {
        this.browseUrl = browseUrl;
    }

    public void setHttps(Boolean https) {
        this.https = https;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    /**
     * Lists every field through the getters, with unset fields printed as null.
     */
    @Override
    public String toString() {
        return "QiNiuConfig(browseUrl=" + this.getBrowseUrl() + ", https=" + this.getHttps() + ", accessKey=" + this.getAccessKey() + ", secretKey=" + this.getSecretKey() + ", regionId=" + this.getRegionId() + ")";
    }
}
