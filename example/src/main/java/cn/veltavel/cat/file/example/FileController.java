/*
 * Serves upload, download, remove and preview over HTTP by routing each request to one of four SDK
 * operate beans. Upload picks its operator from the storage that the storageId parameter looks up.
 * The other three pick it from the FileIndex body, which is what upload returned, so a client has
 * to send that index back. Both routes end in supported(), which turns an unrecognised kind into a
 * FileException, and refused() maps that and UnsupportedOperationException to HTTP 400 with a
 * message body.
 */
package cn.veltavel.cat.file.example;

import cn.veltavel.cat.file.sdk.OssOperateAPI;
import cn.veltavel.cat.file.sdk.api.UploadFile;
import cn.veltavel.cat.file.sdk.bean.FileIndex;
import cn.veltavel.cat.file.sdk.bean.FileStorage;
import cn.veltavel.cat.file.sdk.core.ftp.FtpOperate;
import cn.veltavel.cat.file.sdk.core.local.LocalOperate;
import cn.veltavel.cat.file.sdk.core.minio.MinioOperate;
import cn.veltavel.cat.file.sdk.core.qiniu.QiNiuOperate;
import cn.veltavel.cat.file.sdk.exception.FileException;
import cn.veltavel.cat.file.sdk.exception.FileExceptionCode;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;

import java.io.IOException;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 文件上传、下载、删除与预览
 */
@RestController
@RequestMapping("/file")
public class FileController {

    /**
     * Read only by upload, to turn the storageId parameter into storage settings.
     */
    private final Map<Long, FileStorage> fileStorages;
    private final LocalOperate localOperate;
    private final MinioOperate minioOperate;
    private final QiNiuOperate qiNiuOperate;
    private final FtpOperate ftpOperate;

    public FileController(Map<Long, FileStorage> fileStorages, LocalOperate localOperate, MinioOperate minioOperate,
                          QiNiuOperate qiNiuOperate, FtpOperate ftpOperate) {
        this.fileStorages = fileStorages;
        this.localOperate = localOperate;
        this.minioOperate = minioOperate;
        this.qiNiuOperate = qiNiuOperate;
        this.ftpOperate = ftpOperate;
    }

    /**
     * 上传文件到指定存储
     */
    @PostMapping("/upload")
    public FileIndex upload(@Valid UploadFile uploadFile, @RequestParam Long storageId) throws IOException {
        // An unknown storageId gives null here, and operate(FileStorage) turns that into the
        // not-supported FileException before uploadFile is ever called.
        FileStorage storage = fileStorages.get(storageId);
        return operate(storage).uploadFile(uploadFile, storage);
    }

    /**
     * 下载上传时返回的文件
     */
    @PostMapping("/download")
    public void download(@RequestBody FileIndex index, HttpServletResponse response) {
        operate(index).downloadFile(response, index);
    }

    /**
     * 删除上传时返回的文件
     */
    @PostMapping("/remove")
    public boolean remove(@RequestBody FileIndex index) {
        return operate(index).removeFile(index);
    }

    /**
     * 生成临时预览链接
     */
    @PostMapping("/preview")
    public String preview(@RequestBody FileIndex index, @RequestParam(required = false) Integer expires) {
        // expires is optional and is passed on as null when the parameter is absent.
        return operate(index).previewFile(index, expires);
    }

    @ExceptionHandler({FileException.class, UnsupportedOperationException.class})
    public ResponseEntity<Map<String, String>> refused(RuntimeException e) {
        // The body is a single entry, {"message": text}; exceptions of other types are not handled
        // by this method.
        return ResponseEntity.badRequest().body(Map.of("message", e.getMessage()));
    }

    private OssOperateAPI operate(FileStorage storage) {
        // Checks a null storage first, then local, MinIO, QiNiu and FTP in that order; the first
        // kind that matches wins, and if none matches the result is null.
        return supported(storage == null ? null : storage.localConfig() ? localOperate : storage.minioConfig() ? minioOperate
                : storage.qiNiuConfig() ? qiNiuOperate : storage.ftpConfig() ? ftpOperate : null);
    }

    private OssOperateAPI operate(FileIndex index) {
        // Uses the same order as the storage overload, but reads the kind from the index the
        // client sent.
        return supported(index.localStorage() ? localOperate : index.minioStorage() ? minioOperate
                : index.qiNiuStorage() ? qiNiuOperate : index.ftpStorage() ? ftpOperate : null);
    }

    /**
     * The one place that turns "no operator" into a FileException with the FILE_CONFIG_NONSUPPORT
     * message, which refused() then reports as 400.
     */
    private static OssOperateAPI supported(OssOperateAPI operate) {
        if (operate == null) {
            throw FileException.specialMessage(FileExceptionCode.FILE_CONFIG_NONSUPPORT.getMessage());
        }
        return operate;
    }
}
