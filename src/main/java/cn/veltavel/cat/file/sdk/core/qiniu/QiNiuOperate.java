/*
 * Uploads, deletes, streams and signs links for files kept in Qiniu cloud storage, using a
 * per-storage QiNiuClient that QiNiuUtils.createQiNiuClient must already have put into OssCache
 * under the storage id. uploadFile builds the object key and records it in a FileIndex.
 * removeFile, downloadFile and previewFile later read that FileIndex's storage id, bucket, path
 * and url to reach the same object. downloadFile and previewFile both turn the stored url into a
 * signed private link by replacing its path part with an encoded form.
 */
package cn.veltavel.cat.file.sdk.core.qiniu;

import cn.veltavel.cat.file.sdk.OssOperateAPI;
import cn.veltavel.cat.file.sdk.api.UploadFile;
import cn.veltavel.cat.file.sdk.bean.FileIndex;
import cn.veltavel.cat.file.sdk.bean.FileStorage;
import cn.veltavel.cat.file.sdk.config.QiNiuConfig;
import cn.veltavel.cat.file.sdk.core.OssCache;
import cn.veltavel.cat.file.sdk.exception.FileException;
import cn.veltavel.cat.file.sdk.utils.AboutFileUtil;
import cn.veltavel.cat.file.sdk.utils.FileUtils;
import cn.veltavel.cat.file.sdk.utils.ResponseFile;

import com.qiniu.http.Response;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.tomcat.util.http.fileupload.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 七牛云存储操作类
 * </p>
 *
 */
@Service
public class QiNiuOperate implements OssOperateAPI {

    private static final Logger log = LoggerFactory.getLogger(QiNiuOperate.class);

    @Override
    public FileIndex uploadFile(UploadFile uploadFile, FileStorage storage) throws IOException {
        // The storage's config is used here only for the browse URL; the actual client comes from
        // the cache.
        QiNiuConfig qiNiuConfig = storage.getConfig().toJavaObject(QiNiuConfig.class);
        QiNiuClient qiNiuClient = OssCache.qiNiuClientCache.get(storage.getId());

        String originalName = uploadFile.getFile().getOriginalFilename();
        if (originalName == null) {
            originalName = UUID.randomUUID().toString();
        }
        // The suffix is always taken from the original name, so a custom name keeps the original
        // extension.
        String suffixDot = AboutFileUtil.getFileSuffixDot(originalName);

        String freshName;
        // A non-blank custom name is trimmed and given the original suffix, e.g. " report " with
        // original "a.pdf" becomes "report" followed by that suffix; otherwise the original name
        // is used unchanged.
        if (StringUtils.isNotBlank(uploadFile.getFileName())) {
            freshName = uploadFile.getFileName().trim() + suffixDot;
        }else {
            freshName = originalName;
        }
        // The child folder is concatenated directly to the name, so any "/" separator must already
        // be part of it; null means the object sits at the bucket root.
        String childFolder = Objects.isNull(uploadFile.getChildFolder()) ? "":uploadFile.getChildFolder();

        // 上传地址
        String uploadPath = childFolder  + freshName;
        // url 提供展示的访问地址
        String url = qiNiuConfig.getBrowseUrl() + "/" + uploadPath;

        // The upload token is scoped to the requested bucket and expires after 3600 seconds. The
        // response is only logged, not checked. The input stream is closed after the put.
        Response response;
        try (InputStream in = uploadFile.getFile().getInputStream()) {
            response = qiNiuClient.getUploadManager().put(
                    in,
                    uploadPath,
                    QiNiuUtils.getUploadToken(uploadFile.getBucket(),qiNiuClient.getAuth()),
                    null, null);
        }

        // 资源标识
        String bucketPath = uploadFile.getBucket() + "/"+ uploadPath;

        log.debug("七牛文件上次返回内容 ===> {}", response);

        // path, subPath and urlSuffix all hold the same object key, and url is browseUrl + "/" +
        // key; removeFile relies on bucket plus path, and the download and preview methods rely on
        // url containing path verbatim.
        FileIndex fileIndex = new FileIndex();
        fileIndex.setStorageId(storage.getId());
        fileIndex.setStorage(storage.getStorage());
        fileIndex.setOriginalName(originalName);
        fileIndex.setFreshName(freshName);
        fileIndex.setPath(uploadPath);
        fileIndex.setSubPath(uploadPath);
        fileIndex.setUrl(url);
        fileIndex.setUrlSuffix(uploadPath);
        fileIndex.setBucket(uploadFile.getBucket());
        fileIndex.setBucketPath(bucketPath);
        fileIndex.setType(uploadFile.getFile().getContentType());
        fileIndex.setSizeUnit(AboutFileUtil.getFileSizeUnit(uploadFile.getFile().getSize()));
        fileIndex.setSize(uploadFile.getFile().getSize());
        return fileIndex;
    }

    @Override
    public boolean removeFile(FileIndex fileIndex) {
        try {
            // Deletes by the bucket and key recorded at upload; any exception, including a missing
            // cached client, is logged and rethrown as FileException, so true is returned only
            // when the delete call completed.
            OssCache.qiNiuClientCache.get(fileIndex.getStorageId()).getBucketManager()
                    .delete(fileIndex.getBucket(), fileIndex.getPath());
        }catch (Exception e) {
            log.error("七牛删除失败：index id : {} , URL: {}", fileIndex.getId(), fileIndex.getUrl(), e );
            throw FileException.specialMessage("文件删除失败");
        }
        return true;
    }

    @Override
    public void downloadFile(HttpServletResponse response, FileIndex fileIndex) {
        QiNiuClient qiNiuClient = OssCache.qiNiuClientCache.get(fileIndex.getStorageId());

        // URLEncoder encodes spaces as "+", which is swapped for "%20" so the key reads correctly
        // in a URL path, e.g. "a b/c.png" becomes "a%20b%2Fc.png".
        String urlString = URLEncoder.encode(fileIndex.getPath(), StandardCharsets.UTF_8).replaceAll("\\+", "%20");

        // 路径按字面替换，避免文件名中的正则特殊字符
        String downLoadStr = fileIndex.getUrl().replace(fileIndex.getPath(), urlString);
        // Signing with the client's Auth is what lets a private bucket accept the request.
        String downloadUrl = qiNiuClient.getAuth().privateDownloadUrl(
                // 空间资源的公开域名
                downLoadStr,
                // URL的过期时间(3600秒)
                3600
        );

        // 创建URL对象
        try {
            URL url = new URL(downloadUrl);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            // 远端流用完即关闭，连接随后断开
            try (InputStream in = conn.getInputStream()) {
                // The content type, file name and length headers are set before any body bytes are
                // copied, since headers cannot change once the output starts.
                HttpServletResponse downResponse = ResponseFile.customResponse(response,
                        fileIndex.getType(),
                        fileIndex.getFreshName());

                // Content-Length comes from the size stored at upload, not from the remote
                // response.
                downResponse.setHeader("Content-Length", String.valueOf(fileIndex.getSize()));
                IOUtils.copy(in, downResponse.getOutputStream());
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            // Errors are logged and rethrown as FileException. Part of the body may already be
            // written.
            log.error("七牛文件下载失败：index id : {} , URL: {}", fileIndex.getId(), fileIndex.getUrl(),e);
            throw FileException.specialMessage("文件下载失败");
        }

    }

    @Override
    public String previewFile(FileIndex fileIndex,Integer expires) {
        if(fileIndex==null) throw new IllegalArgumentException("文件索引不能为空");

        QiNiuClient qiNiuClient = OssCache.qiNiuClientCache.get(fileIndex.getStorageId());

        // Same encoding and literal replacement as downloadFile, but only the signed link is
        // returned and nothing is fetched.
        String urlString = URLEncoder.encode(fileIndex.getPath(), StandardCharsets.UTF_8).replaceAll("\\+", "%20");

        // 路径按字面替换，避免文件名中的正则特殊字符
        String downLoadStr = fileIndex.getUrl().replace(fileIndex.getPath(), urlString);
       return qiNiuClient.getAuth().privateDownloadUrl(
                // 空间资源的公开域名
                downLoadStr,
                // URL的过期时间
                FileUtils.defExpires(expires).intValue()
        );
    }
}
