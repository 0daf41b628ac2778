/*
 * Uploads multipart files to a MinIO bucket, then removes or streams them back using the bucket
 * and object key saved in the returned FileIndex. Each operation looks up a client cached per
 * storage id through MinioUtils, so that client must have been created for the storage first.
 * uploadFile also ensures the bucket exists before writing.
 */
package cn.veltavel.cat.file.sdk.core.minio;

import cn.veltavel.cat.file.sdk.OssOperateAPI;
import cn.veltavel.cat.file.sdk.api.UploadFile;
import cn.veltavel.cat.file.sdk.bean.FileIndex;
import cn.veltavel.cat.file.sdk.bean.FileStorage;
import cn.veltavel.cat.file.sdk.config.MinioConfig;
import cn.veltavel.cat.file.sdk.exception.FileException;
import cn.veltavel.cat.file.sdk.utils.AboutFileUtil;
import cn.veltavel.cat.file.sdk.utils.ResponseFile;

import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.tomcat.util.http.fileupload.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Minio实现
 */
@Service
public class MinioOperate implements OssOperateAPI {

    private static final Logger log = LoggerFactory.getLogger(MinioOperate.class);


    @Override
    public FileIndex uploadFile(UploadFile upload, FileStorage storage) throws IOException {
        //获取配置信息
        MinioConfig minioConfig = storage.getConfig().toJavaObject(MinioConfig.class);
        //创建桶
        MinioUtils.makeBucket(storage.getId(), upload.getBucket());
        Date date = new Date();
        SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmssSSS");
        // Timestamp to the millisecond, used as the object name when the caller supplies none.
        String builtInNames = sdf.format(date).trim();

        // Throws NullPointerException, outside the try below, when the client sent no original
        // file name, since the suffix is taken from that name.
        Objects.requireNonNull(upload.getFile().getOriginalFilename());
        String originalName = upload.getFile().getOriginalFilename();
        String suffixDot = AboutFileUtil.getFileSuffixDot(originalName);
        //文件名 = 用户传的文件名 + 文件后缀
        String freshName;
        if(StringUtils.isNotBlank(upload.getFileName())) {
            freshName = upload.getFileName().trim() +  suffixDot;
        } else {
            freshName = builtInNames + suffixDot;
        }

        String objectPath;
        //文件路径 = 子文件夹 + 文件名
        if(StringUtils.isNotBlank(upload.getChildFolder()) && !"null".equalsIgnoreCase(upload.getChildFolder())) {
            // A child folder that is neither blank nor the literal text "null" is prefixed without
            // a separator: "img/" and "a.png" give the key "img/a.png", while "img" would give
            // "imga.png".
            objectPath = upload.getChildFolder() + freshName;
        } else {
            objectPath = freshName;
        }

        try (
            InputStream in = upload.getFile().getInputStream();
            ){
            String contentType = upload.getFile().getContentType();
            MinioClient minioClient = MinioUtils.getMinioClient(storage.getId());
            // The object is written under the key built above with the upload's content type. The
            // returned URL is the configured browse URL plus "/bucket/key".
            minioClient.putObject(PutObjectArgs.builder().bucket(upload.getBucket()).object(objectPath)
                .stream(in, in.available(), -1).contentType(contentType).build());
            //拼接返回路径
            String urlSuffix = "/" + upload.getBucket() + "/" + objectPath;
            String url = minioConfig.getBrowseUrl() + urlSuffix;

            FileIndex fileIndex = new FileIndex();
            fileIndex.setStorageId(storage.getId());
            fileIndex.setStorage(storage.getStorage());
            fileIndex.setOriginalName(originalName);
            fileIndex.setFreshName(freshName);
            // Path holds the object key, not a disk path; removeFile and downloadFile pass it back
            // as the object name.
            fileIndex.setPath(objectPath);
            fileIndex.setUrl(url);
            fileIndex.setUrlSuffix(urlSuffix);
            fileIndex.setBucket(upload.getBucket());
            fileIndex.setBucketPath(urlSuffix);
            fileIndex.setType(upload.getFile().getContentType());

            fileIndex.setSizeUnit(AboutFileUtil.getFileSizeUnit(upload.getFile().getSize()));

            fileIndex.setSize(upload.getFile().getSize());
            return fileIndex;
        } catch (Exception e) {
            // Any failure from opening the stream, the client lookup or the put is wrapped
            // together with its cause.
            throw FileException.specialMessage("MINIO文件上传失败", e);
        }
    }


    @Override
    public boolean removeFile(FileIndex index) {
        try {
            // A missing bucket returns false without a delete call; otherwise true is returned
            // once removeObject completes. Any failure, including a storage whose client is no
            // longer cached, becomes a FileException.
            if (!MinioUtils.bucketExists(index.getStorageId(), index.getBucket())) {
                return false;
            }
            MinioUtils.getMinioClient(index.getStorageId())
                .removeObject(RemoveObjectArgs.builder()
                    .bucket(index.getBucket()).object(index.getPath()).build());
            return true;
        } catch (Exception e) {
            log.error("minio删除失败：index id : {} , URL: {}", index.getId(), index.getUrl(), e);
            throw FileException.specialMessage("文件删除失败");
        }
    }

    @Override
    public void downloadFile(HttpServletResponse response, FileIndex index) {
        try (
            InputStream in = MinioUtils.fileInputStream(index.getStorageId(), index.getBucket(), index.getPath())
        ){
            HttpServletResponse downResponse = ResponseFile.customResponse(response, index.getType(), index.getFreshName());
            // Content-Length comes from the size recorded at upload, not from the stored object.
            downResponse.setHeader("Content-Length", String.valueOf(index.getSize()));
            IOUtils.copy(in, downResponse.getOutputStream());
        } catch (Exception e) {
            log.error("minio文件下载失败：index id : {} , URL: {}", index.getId(), index.getUrl(), e);
            throw FileException.specialMessage("文件下载失败");
        }
    }



}
