/*
 * Runs upload, delete and download against an FTP server as a Spring service, opening a fresh
 * connection through FtpUtils for each call and closing it in a finally block. Upload connects
 * from the FileStorage it is given, while removal and download look the storage up by id in the
 * FTP connection cache, so that storage must be registered there first. The FileIndex built on
 * upload carries the readable path that later removal and download re-encode and use. Failures
 * surface as FileException.
 */
package cn.veltavel.cat.file.sdk.core.ftp;

import cn.veltavel.cat.file.sdk.OssOperateAPI;
import cn.veltavel.cat.file.sdk.api.UploadFile;
import cn.veltavel.cat.file.sdk.bean.FileIndex;
import cn.veltavel.cat.file.sdk.bean.FileStorage;
import cn.veltavel.cat.file.sdk.config.FtpConfig;
import cn.veltavel.cat.file.sdk.exception.FileException;
import cn.veltavel.cat.file.sdk.utils.AboutFileUtil;
import cn.veltavel.cat.file.sdk.utils.ResponseFile;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.tomcat.util.http.fileupload.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class FtpOperate implements OssOperateAPI {
    private final static Logger log = LoggerFactory.getLogger(FtpOperate.class);

    /**
     * 上传文件
     *
     */
    @Override
    public FileIndex uploadFile(UploadFile upload, FileStorage storage) throws IOException {

        // Connecting happens before the try, so a failed connect or login throws straight from
        // FtpUtils, which has already disconnected; once connected, the finally below closes the
        // session.
        FTPClient ftpClient = FtpUtils.createFtpClient(storage);
        try {
            //解析存储配置
            FtpConfig ftpConfig = storage.getConfig().toJavaObject(FtpConfig.class);

            // 上传文件
            String originalName = upload.getFile().getOriginalFilename();
            // Checked first because both the suffix and the default fresh name come from the
            // original file name.
            if (originalName == null) {
                throw FileException.specialMessage("文件有问题，OriginalFilename 不允许为空");
            }
            // 获取文件后缀
            String suffixDot = AboutFileUtil.getFileSuffixDot(originalName);
            // 重置名字
            String freshName;
            // A blank requested name keeps the original name; otherwise the trimmed name gets the
            // original's suffix, e.g. requested " report " with original "a.pdf" becomes "report"
            // plus the suffix AboutFileUtil returns for "a.pdf".
            if (StringUtils.isNotBlank(upload.getFileName())) {
                freshName = upload.getFileName().trim() + suffixDot;
            } else {
                freshName = originalName;
            }
            // 路径
            String childFolder = Objects.isNull(upload.getChildFolder()) ? "" : upload.getChildFolder();
            // The child folder is joined as given, so it needs its own trailing slash: bucket "b",
            // child "docs/" and name "x.txt" give "/b/docs/x.txt"; a null child gives "/b/x.txt".
            String uploadDirStr = upload.getBucket() + "/" + childFolder;
            // Reading the UTF-8 bytes back as ISO-8859-1 gives one char per UTF-8 byte; ASCII
            // paths pass through unchanged.
            String uploadDir = new String(uploadDirStr.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
            // 文件路径
            String filePathStr = "/" + uploadDir + freshName;
            String filePath = new String(filePathStr.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
            // Checked on the readable path before any folder is made or byte is sent, so a
            // rejected path leaves nothing on the server.
            if (hasParentSegment(filePathStr)) {
                throw FileException.specialMessage("文件路径不合法");
            }

            // 创建文件夹
            FtpUtils.createMultiLevelDirectory(ftpClient, uploadDir);

            // Binary type keeps the server from rewriting line endings, so the stored bytes match
            // the upload.
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            // 保存文件，服务器拒绝存储时报错；输入流在任何情况下都关闭
            try (InputStream inputStream = upload.getFile().getInputStream()) {
                if (!ftpClient.storeFile(filePath, inputStream)) {
                    throw FileException.specialMessage("文件上传失败");
                }
            }
            ftpClient.enterLocalPassiveMode();

            ftpClient.logout();

            FileIndex fileIndex = new FileIndex();
            fileIndex.setStorageId(storage.getId());
            fileIndex.setStorage(storage.getStorage());
            fileIndex.setOriginalName(originalName);
            fileIndex.setFreshName(freshName);
            fileIndex.setPath(filePathStr);
            // The URL joins browseUrl, usePrefix and the storage without separators, then appends
            // the readable path as the filePath query value without URL-encoding it.
            fileIndex.setUrl(ftpConfig.getBrowseUrl() + ftpConfig.getUsePrefix() + storage.getStorage() + "?filePath=" + filePathStr);
            fileIndex.setUrlSuffix(ftpConfig.getUsePrefix() + storage.getStorage() + "?filePath=" + filePathStr);
            fileIndex.setBucket(upload.getBucket());
            fileIndex.setBucketPath(filePathStr);
            fileIndex.setType(upload.getFile().getContentType());
            fileIndex.setSizeUnit(AboutFileUtil.getFileSizeUnit(upload.getFile().getSize()));
            fileIndex.setSize(upload.getFile().getSize());

            return fileIndex;

        } finally {
            FtpUtils.disConnection(ftpClient);
        }
    }

    /**
     * 删除文件
     */
    @Override
    public boolean removeFile(FileIndex index) {
        // 创建连接
        FTPClient ftpClient = FtpUtils.createFtpClient(index.getStorageId());

        // createFtpClient runs before this try, so an unregistered id or a failed connection
        // escapes without this log; only errors during the delete itself are logged and rewrapped.
        try {
            // The result of deleteFile is returned, so a missing file or a refused delete gives
            // false. Same byte re-reading as on upload, so a non-ASCII path names the stored file.
            return ftpClient.deleteFile(new String(index.getPath().getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
        } catch (Exception e) {
            log.error("ftp删除失败：index id : {} , URL: {}", index.getId(), index.getUrl(), e);
            throw FileException.specialMessage("文件删除失败");
        } finally {
            FtpUtils.disConnection(ftpClient);
        }
    }

    /**
     * 下载文件
     *
     * @param response response
     * @param index    file index info
     */
    @Override
    public void downloadFile(HttpServletResponse response, FileIndex index) {
        // 创建连接
        FTPClient ftpClient = FtpUtils.createFtpClient(index.getStorageId());

        try {
            String fileNameEncoding = new String(index.getPath().getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
            // Binary mode as on upload, so the bytes come back unchanged.
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            InputStream inputStream = ftpClient.retrieveFileStream(fileNameEncoding);
            // 服务器上没有该文件时流为空
            if (inputStream == null) {
                // Thrown inside the try, so it is caught below, logged and replaced by a new
                // FileException with the same message.
                throw FileException.specialMessage("文件下载失败");
            }

            // 封装
            HttpServletResponse downResponse = ResponseFile.customResponse(response, index.getType(), index.getFreshName());
            // The length comes from the size recorded at upload, not from the server.
            downResponse.setHeader("Content-Length", String.valueOf(index.getSize()));

            IOUtils.copy(inputStream, downResponse.getOutputStream());
            // 关闭数据流并完成传输命令
            inputStream.close();
            // Closing the data stream and then calling completePendingCommand lets commons-net
            // read the server's end-of-transfer reply.
            ftpClient.completePendingCommand();
        } catch (Exception e) {
            // Failures are logged and rethrown as FileException. The response may already be
            // partly written.
            log.error("ftp文件下载失败：index id : {} , URL: {}", index.getId(), index.getUrl(), e);
            throw FileException.specialMessage("文件下载失败");
        } finally {
            FtpUtils.disConnection(ftpClient);
        }
    }

    /**
     * 判断路径中是否包含上级目录（..）
     *
     * @param path 路径
     * @return 包含则返回 true
     */
    private static boolean hasParentSegment(String path) {
        // Splits on either slash or backslash and trims each piece, so "/b/ ../x" and "b\..\x" are
        // rejected while a name like "a..b" passes.
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment.trim())) {
                return true;
            }
        }
        return false;
    }

}
