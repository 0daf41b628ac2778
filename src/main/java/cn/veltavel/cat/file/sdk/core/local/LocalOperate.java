/*
 * Saves uploaded multipart files under a configured local upload directory, then later deletes or
 * streams them by the disk path recorded at upload. uploadFile parses the storage config into
 * LocalConfig, builds a new name, a relative path and a browser URL, writes the file, and returns
 * a FileIndex. removeFile and downloadFile depend only on that index's path. getBrowserUrl
 * supplies a local host-and-port base when no browse URL is configured.
 */
package cn.veltavel.cat.file.sdk.core.local;

import cn.veltavel.cat.file.sdk.OssOperateAPI;
import cn.veltavel.cat.file.sdk.api.UploadFile;
import cn.veltavel.cat.file.sdk.bean.FileIndex;
import cn.veltavel.cat.file.sdk.bean.FileStorage;
import cn.veltavel.cat.file.sdk.config.LocalConfig;
import cn.veltavel.cat.file.sdk.exception.FileException;
import cn.veltavel.cat.file.sdk.utils.AboutFileUtil;
import cn.veltavel.cat.file.sdk.utils.FileUtils;
import cn.veltavel.cat.file.sdk.utils.ResponseFile;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.tomcat.util.http.fileupload.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 本地存储实现
 */
@Service
public class LocalOperate implements OssOperateAPI {

    private static final Logger log = LoggerFactory.getLogger(LocalOperate.class);
    public static final String SPIRIT = "/";


    @Value("${server.port:8080}")
    private int serverPort;

    @Value("${server.servlet.context-path:/}")
    private String serverName;

    /**
     * Prepended to the URL suffix unless it is the root "/", because the root would add a second
     * slash.
     */
    @Value("${server.servlet.context-path:/}")
    private String prefix;



    @Override
    public FileIndex uploadFile(UploadFile upload, FileStorage storage) throws IOException {
        //获取配置信息
        LocalConfig localConfig = storage.getConfig().toJavaObject(LocalConfig.class);

        // 获取文件名
        MultipartFile file = upload.getFile();
        String originalName = file.getOriginalFilename();
        if (originalName == null){
            throw FileException.specialMessage("文件有问题，OriginalFilename 不允许为空");
        }
        String suffixDot = AboutFileUtil.getFileSuffixDot(originalName);

        // 如果fileName不为空，则用fileName 重命名文件，ps：默认包含后缀名
        String freshName;
        // A caller-given name is trimmed and still gets the original file's suffix appended.
        if (StringUtils.isNotBlank(upload.getFileName())) {
           freshName = upload.getFileName().trim() + suffixDot;
        } else {
           freshName = LocalDirverUtil.encrypt2MD5(originalName) + suffixDot;
        }

        // A null child folder becomes empty. The folder is joined to the subdirectory without a
        // separator, so it needs its own trailing slash to form a directory level.
        String childFolder = Objects.isNull(upload.getChildFolder()) ? "" : upload.getChildFolder();
        String subdir = FileUtils.getSubdir(freshName);
        //文件磁盘地址 = bucket + 子文件夹 + 子文件夹层级 + 新文件名
        String diskPathLast = childFolder + subdir + "/" + freshName;
        // Example: bucket "b", folder "c/", subdir "s" and name "n.png" give "b/c/s/n.png", which
        // is reused for the disk file, the URL suffix and the bucket path.
        String diskPathBucket = upload.getBucket() + "/" + diskPathLast;
        //文件url地址 = http 链接 + 文件系统 + bucket + 新文件名
        String urlSuffix = diskPathBucket;
        // 指定文件保存的路径，在配置文件中设置好的路径
        File dest = new File(localConfig.getUploadDir() + "/" + urlSuffix);
        // Both paths are made absolute and normalized so ".." segments resolve before the check. A
        // bucket or folder such as "../x" lands outside the upload directory and is rejected, as
        // is a path equal to the directory itself, before anything is created or written.
        Path baseDir = new File(localConfig.getUploadDir() + "/").getAbsoluteFile().toPath().normalize();
        Path destPath = dest.getAbsoluteFile().toPath().normalize();
        if (!destPath.startsWith(baseDir) || destPath.equals(baseDir)) {
            throw FileException.specialMessage("文件路径不合法");
        }
        // 判断文件父目录是否存在
        if (!dest.getParentFile().exists()) {
            // 如果文件目录不存在创建父级目录
            dest.getParentFile().mkdirs();
        }
        file.transferTo(dest);

        String contextPath = LocalDirverUtil.contextPath(localConfig.getContextPath());
        // 截取 contextPath 到最后一个斜杠（含斜杠）
        if (StringUtils.isNotBlank(contextPath)) {
            urlSuffix = contextPath.substring(0, contextPath.lastIndexOf("/") + 1) + urlSuffix;
        }
        // 拼接上 server.servlet.context-path 前缀.
        if (!"/".equals(prefix)) {
            urlSuffix = prefix + urlSuffix;
        }

        String url = getBrowserUrl(localConfig.getBrowseUrl()) + urlSuffix;

        FileIndex fileIndex = new FileIndex();
        fileIndex.setStorageId(storage.getId());
        fileIndex.setStorage(storage.getStorage());
        fileIndex.setOriginalName(originalName);
        fileIndex.setFreshName(freshName);

        String diskPath = localConfig.getUploadDir()  + "/" + diskPathBucket;
        fileIndex.setPath(diskPath);
        fileIndex.setUrl(url);

        fileIndex.setUrlSuffix(urlSuffix);
        fileIndex.setBucket(upload.getBucket());
        fileIndex.setBucketPath(SPIRIT + diskPathBucket);
        fileIndex.setType(upload.getFile().getContentType());

        fileIndex.setSizeUnit(AboutFileUtil.getFileSizeUnit(upload.getFile().getSize()));

        fileIndex.setSize(upload.getFile().getSize());
        return fileIndex;
    }


    @Override
    public boolean removeFile(FileIndex index) {
        try {
            File file = new File(index.getPath());
            // A missing file counts as removed and returns true; otherwise the result of
            // File.delete is returned, so false means the file is still there.
            if (file.exists()) {
               return file.delete();
            } else {
                log.warn("文件不存在：index id : {} , URL: {}", index.getId(), index.getUrl());
                return true;
            }
        } catch (Exception e) {
            log.error("文件删除失败：index id : {} , URL: {}", index.getId(), index.getUrl(), e);
            throw FileException.specialMessage("文件删除失败");
        }
    }

    @Override
    public void downloadFile(HttpServletResponse response, FileIndex index) {
        File file = new File(index.getPath());
        // The stream is opened before ResponseFile.fileResponse is called, so a missing file fails
        // before the response is prepared and ends in the same FileException as a copy error.
        try(InputStream in = Files.newInputStream(file.toPath())){
            HttpServletResponse downResponse = ResponseFile.fileResponse(response, file);
            IOUtils.copy(in, downResponse.getOutputStream());
        } catch (Exception e) {
            log.error("下载文件失败：index id : {} , URL: {}", index.getId(), index.getUrl(), e);
            throw FileException.specialMessage("文件下载失败");
        }
    }

    /**
     * Returns a configured browse URL unchanged. Otherwise it builds one from
     * LocalDirverUtil.getRealIp and server.port without the context path, which uploadFile has
     * already put in the suffix.
     */
    private String getBrowserUrl(String browseUrl) {
        // 地址为空才是这个模式
        if (StringUtils.isBlank(browseUrl)) {
            // 处理 server.servlet.context-path 默认 / 请求uri会重复
            if (SPIRIT.equals(serverName)) {
                serverName = "";
            }
            // 默认本机ip + 当前服务 port，server.servlet.context-path 由上传时的前缀拼接
            browseUrl = "http://" + LocalDirverUtil.getRealIp() + ":" + serverPort;
        }
        return browseUrl;
    }

}
