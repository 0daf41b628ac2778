package cn.veltavel.cat.file.sdk.core.ftp;

import cn.veltavel.cat.file.sdk.bean.FileStorage;
import cn.veltavel.cat.file.sdk.config.FtpConfig;
import cn.veltavel.cat.file.sdk.core.OssCache;
import cn.veltavel.cat.file.sdk.exception.FileException;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FTP 工具类
 * <p>
 * 该工具类提供了创建和管理 FTP 连接的功能。
 * FTP 连接信息存放在缓存中。
 * </p>
 *
 */
public class FtpUtils {
    private final static Logger log = LoggerFactory.getLogger(FtpUtils.class);

    /**
     * 创建 FTP 客户端
     *
     * @param fileStorageId 文件存储 ID
     * @return FTPClient 实例
     */
    public static FTPClient createFtpClient(Long fileStorageId) {
        // The storage must already be in ftpConnectInfoCache. An unknown id is a FileException.
        FileStorage fileStorage = OssCache.ftpConnectInfoCache.get(fileStorageId);
        if (fileStorage == null) {
            throw FileException.specialMessage("ftp存储未登记：" + fileStorageId);
        }
        return createFtpClient(fileStorage);
    }

    /**
     * 创建 FTP 客户端
     *
     * @param fileStorage 文件存储实体
     * @return FTPClient 实例
     */
    public static FTPClient createFtpClient(FileStorage fileStorage) {

        // 创建一个FTPClient对象
        FTPClient ftpClient = new FTPClient();

        try {
            FtpConfig ftpConfig = fileStorage.getConfig().toJavaObject(FtpConfig.class);
            // 服务器名、端口、用户名和密码
            if (Objects.nonNull(ftpConfig)) {
                // 连接到FTP服务器并登录
                connectAndLogin(ftpClient, ftpConfig);

                // 检查连接是否成功
                int replyCode = ftpClient.getReplyCode();
                // On a negative reply the connection is closed, but execution continues and the
                // client is still returned.
                if (!FTPReply.isPositiveCompletion(replyCode)) {
                    log.error("===> ftp《{}》connect failed ，ftp服务器: {}:{}", fileStorage.getName(), ftpConfig.getHostname(), ftpConfig.getPort());
                    ftpClient.abort();
                    ftpClient.disconnect();
                }
                // 使用utf-8，可以解决中文名称的文件
                ftpClient.setControlEncoding("utf-8");
                // This asks the server to use UTF-8 file names. The reply is not checked.
                ftpClient.sendCommand("OPTS UTF8", "ON");
                log.info("===> ftp《{}》connect success", fileStorage.getName());
            }

            return ftpClient;
        } catch (Exception e) {
            log.error("===>  ftp《{}》配置异常，请检查", fileStorage.getName(), e);
            // Any failure, including connect or login, closes the connection and surfaces as a
            // FileException.
            disConnection(ftpClient);
            throw FileException.specialMessage("===>  ftp《{}》配置异常，请检查", e);
        }
    }

    /**
     * 断开 FTP 连接
     *
     * @param ftpClient FTPClient 对象
     */
    public static void disConnection(FTPClient ftpClient) {
        try {
            // Calling this on a closed or never-connected client does nothing.
            if (ftpClient.isConnected()) {
                ftpClient.disconnect();
            }
        } catch (IOException e) {
            log.error("ftp client coles err", e);
        }
    }

    /**
     * 删除 FTP 连接信息
     *
     * @param fileStorageId 文件存储 ID
     */
    public static void deleteFtpConnectInfo(Long fileStorageId) {
        try {
            // Removing an absent id leaves the map unchanged.
            OssCache.ftpConnectInfoCache.remove(fileStorageId);
        } catch (Exception e) {
            log.error("删除ftp connect info cache 失败 fileStorageId {}", fileStorageId, e);
        }
    }

    /**
     * 创建多级目录
     *
     * @param ftp    FTPClient 对象
     * @param dirPath 路径
     * @throws IOException 异常
     */
    public static void createMultiLevelDirectory(FTPClient ftp, String dirPath) throws IOException {
        // Empty segments from leading, trailing or doubled slashes are skipped. "img/a/" checks
        // "/img" and then "/img/a", always from the root.
        String[] dirs = dirPath.split("/");
        String currentPath = "";
        for (String dir : dirs) {
            if (dir == null || dir.trim().isEmpty()) {
                continue;
            }
            currentPath += "/" + dir;
            if (!directoryExists(ftp, currentPath)) {
                // Failure is only logged. A later store into this directory would then fail.
                boolean created = ftp.makeDirectory(currentPath);
                if (created) {
                    log.info("Directory created successfully: {}", currentPath);
                } else {
                    log.info("Failed to create directory: {}", currentPath);
                }
            }
        }
    }

    /**
     * 判断目录是否存在
     *
     * @param ftp     FTPClient 对象
     * @param dirPath 路径
     * @return 结果
     * @throws IOException 异常
     */
    public static boolean directoryExists(FTPClient ftp, String dirPath) throws IOException {
        // This changes the working directory as a side effect.
        ftp.changeWorkingDirectory(dirPath);
        return ftp.getReplyCode() == FTPReply.FILE_ACTION_OK;
    }

    /**
     * 检查 FTP 连接并根据需要重新连接
     *
     * @param ftp       FTPClient 对象
     * @param ftpConfig FTP 配置
     * @throws IOException IO 异常
     */
    public static void checkAndReconnect(FTPClient ftp, FtpConfig ftpConfig) throws IOException {
        // A NOOP probes a live connection. Reconnecting closes the old connection, reuses this
        // client and does not reapply the UTF-8 settings.
        if (!ftp.isConnected() || !ftp.sendNoOp()) {
            // 连接已断开或发生错误，关闭旧连接后重新连接
            disConnection(ftp);
            connectAndLogin(ftp, ftpConfig);
        }
    }

    /**
     * 连接并登录到FTP服务器
     *
     * @param ftpClient FTP客户端对象
     * @param ftpConfig FTP配置信息
     * @throws IOException 如果发生输入/输出异常或连接失败
     */
    public static void connectAndLogin(FTPClient ftpClient, FtpConfig ftpConfig) throws IOException {

        // 连接到FTP服务器
        ftpClient.connect(ftpConfig.getHostname(), ftpConfig.getPort());

        // 如果提供了用户名和密码，则使用提供的凭据进行登录，否则匿名登录
        if (StringUtils.isNotBlank(ftpConfig.getUsername()) && StringUtils.isNotBlank(ftpConfig.getPassword())) {
            // Both username and password must be non-blank, otherwise the login is anonymous. The
            // login result is not checked here.
            ftpClient.login(ftpConfig.getUsername(), ftpConfig.getPassword());
        } else {
            ftpClient.login("Anonymous", "");
        }
    }
}
