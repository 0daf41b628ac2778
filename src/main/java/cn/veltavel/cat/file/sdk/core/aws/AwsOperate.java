/*
 * Registers an S3 implementation of the storage operations as a Spring service, but every method
 * is a stub: upload returns null instead of a FileIndex, removal reports false, and download
 * leaves the response untouched.
 */
package cn.veltavel.cat.file.sdk.core.aws;

import cn.veltavel.cat.file.sdk.OssOperateAPI;
import cn.veltavel.cat.file.sdk.api.UploadFile;
import cn.veltavel.cat.file.sdk.bean.FileIndex;
import cn.veltavel.cat.file.sdk.bean.FileStorage;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * AWS S3 存储服务实现
 * <p>
 * 目前各操作均为空实现。
 * </p>
 */
@Service
public class AwsOperate implements OssOperateAPI {
    private final static Logger log = LoggerFactory.getLogger(AwsOperate.class);

    @Override
    public FileIndex uploadFile(UploadFile upload, FileStorage storage) throws IOException {
        return null;
    }

    @Override
    public boolean removeFile(FileIndex index) {
        return false;
    }

    @Override
    public void downloadFile(HttpServletResponse response, FileIndex index) {

    }
}
