/*
 * Holds the key pair, region and public URL prefix for an S3 backend. The region falls back to a
 * default when it is unset.
 */
package cn.veltavel.cat.file.sdk.config;

/**
 * AWS S3 对象存储配置类
 *
 *
 * <p><b>参数说明：</b></p>
 * <ul>
 *   <li>accessKey - AWS 访问密钥ID，用于身份验证</li>
 *   <li>secretKey - AWS 秘密访问密钥，与accessKey配合使用</li>
 *   <li>regionId - AWS区域ID，为空时默认 us-east-1</li>
 *   <li>browseUrl - 文件访问URL前缀，用于生成文件访问链接</li>
 * </ul>
 *
 * <p><b>配置示例：</b></p>
 * <pre>
 * AWS配置JSON示例:
 * {
 *   "accessKey": "your-access-key",
 *   "secretKey": "your-secret-key",
 *   "regionId": "us-east-1",
 *   "browseUrl": "https://mybucket.s3.us-east-1.amazonaws.com"
 * }
 * </pre>
 *
 */
public class Aws3Config {
    private String browseUrl;
    private String accessKey;
    private String secretKey;
    private String regionId;

    /**
     * Example: a null or empty regionId gives "us-east-1". A whitespace value such as " " is not
     * empty, so it is returned unchanged.
     */
    public String getRegionId() {
        if(regionId == null || regionId.length() == 0){
            return "us-east-1";
        }
        return regionId;
    }
    public String getBrowseUrl() {
        return browseUrl;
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
     * Reads the region through getRegionId, so an unset region prints as us-east-1 rather than
     * null.
     */
    @Override
    public String toString() {
        return "Aws3Config(browseUrl=" + this.getBrowseUrl() + ", accessKey=" + this.getAccessKey() + ", secretKey=" + this.getSecretKey() + ", regionId=" + this.getRegionId() + ")";
    }
}
