package cn.veltavel.cat.file.sdk.config;

/**
 * FTP 文件存储配置类
 *
 * <p><b>配置参数说明：</b></p>
 * <ul>
 *   <li>{@code hostname} - FTP 服务器地址</li>
 *   <li>{@code port} - FTP 服务器端口</li>
 *   <li>{@code username} - 用户名，与密码都为空时匿名登录</li>
 *   <li>{@code password} - 密码</li>
 *   <li>{@code browseUrl} - 文件访问地址前缀</li>
 *   <li>{@code usePrefix} - 访问地址中存储类型前的路径，如 /file/download/</li>
 * </ul>
 *
 * <p><b>配置示例：</b></p>
 * <pre>
 * {
 *   "hostname": "127.0.0.1",
 *   "port": 2121,
 *   "username": "user",
 *   "password": "12345",
 *   "browseUrl": "http://localhost:8080",
 *   "usePrefix": "/file/download/"
 * }
 * </pre>
 *
 */
public class FtpConfig {
    private String hostname;
    private Integer port;
    private String username;
    private String password;
    private String browseUrl;
    private String usePrefix;

    public String getHostname() {
        return hostname;
    }

    public Integer getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getBrowseUrl() {
        return browseUrl;
    }

    public String getUsePrefix() {
        return usePrefix;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setBrowseUrl(String browseUrl) {
        this.browseUrl = browseUrl;
    }

    public void setUsePrefix(String usePrefix) {
        this.usePrefix = usePrefix;
    }

    @Override
    public String toString() {
        return "FtpConfig(hostname=" + this.getHostname() + ", port=" + this.getPort() + ", username=" + this.getUsername() + ", password=" + this.getPassword() + ", browseUrl=" + this.getBrowseUrl() + ", usePrefix=" + this.getUsePrefix() + ")";
    }
}
