/*
 * Tests LocalOperate as a Spring bean created by a component scan of the SDK package, with
 * server.port fixed at 9090 so that default browse URLs can be predicted. Each test writes a
 * source file into one temp directory and uploads it into another, which is set as the storage's
 * uploadDir. Assertions cover the FileIndex fields, the bytes on disk, URLs with and without a
 * browseUrl, path refusal, download headers and repeated removal. A nested class adds a servlet
 * context path and checks that it appears once in the URL.
 */
package cn.veltavel.cat.file.sdk.core.local;

import cn.veltavel.cat.file.sdk.api.UploadFile;
import cn.veltavel.cat.file.sdk.bean.FileIndex;
import cn.veltavel.cat.file.sdk.bean.FileStorage;
import cn.veltavel.cat.file.sdk.exception.FileException;
import cn.veltavel.cat.file.sdk.utils.FileMultipartFile;
import cn.veltavel.cat.file.sdk.utils.FileUtils;

import com.alibaba.fastjson2.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 本地磁盘存储：由 Spring 扫描创建的 LocalOperate
 */
@SpringJUnitConfig(LocalOperateTest.Scan.class)
@TestPropertySource(properties = "server.port=9090")
class LocalOperateTest {

    /**
     * Scanning the whole SDK package is what creates LocalOperate along with the beans it is
     * given.
     */
    @ComponentScan("cn.veltavel.cat.file.sdk")
    static class Scan {
    }

    @Autowired
    LocalOperate localOperate;

    /**
     * Separate temp dirs keep source files apart from uploaded ones, so checks on uploadDir see
     * only uploads.
     */
    @TempDir
    Path uploadDir;

    @TempDir
    Path sourceDir;

    FileStorage storage(String browseUrl) {
        FileStorage storage = new FileStorage();
        storage.setId(7L);
        storage.setStorage("10");
        // Only uploadDir and browseUrl are set; an empty browseUrl makes LocalOperate build one
        // from the local IP and port, as the tests below show.
        storage.setConfig(JSONObject.of("uploadDir", uploadDir.toString(), "browseUrl", browseUrl));
        return storage;
    }

    UploadFile upload(String name, String content, String fileName, String childFolder) throws Exception {
        File source = sourceDir.resolve(name).toFile();
        Files.writeString(source.toPath(), content);
        UploadFile upload = new UploadFile();
        // FileMultipartFile wraps the file on disk with a fixed text/plain type.
        upload.setFile(new FileMultipartFile(source, "text/plain"));
        upload.setBucket("docs");
        upload.setFileName(fileName);
        upload.setChildFolder(childFolder);
        return upload;
    }

    @Test
    void uploadWithDefaultName() throws Exception {
        FileIndex index = localOperate.uploadFile(upload("报告.txt", "hello", null, null), storage("http://files.test"));

        // The default stored name is the MD5 of the original name plus its extension: md5(报告.txt)
        // + .txt.
        String freshName = LocalDirverUtil.encrypt2MD5("报告.txt") + ".txt";
        // Without a child folder, the file sits in the two-hex-digit folder that getSubdir derives
        // from the stored name, under the bucket.
        String bucketPath = "/docs/" + FileUtils.getSubdir(freshName) + "/" + freshName;
        assertEquals(freshName, index.getFreshName());
        assertEquals(uploadDir + bucketPath, index.getPath());
        assertEquals("hello", Files.readString(Path.of(index.getPath())));
        assertEquals(bucketPath, index.getBucketPath());
        // The suffix puts /files before the bucket path, and the full URL is browseUrl followed by
        // that suffix.
        assertEquals("/files" + bucketPath, index.getUrlSuffix());
        assertEquals("http://files.test/files" + bucketPath, index.getUrl());
        assertEquals(7L, index.getStorageId());
        assertTrue(index.localStorage());
        assertEquals(5L, index.getSize());
        // 5 bytes gives 5B, the same format as AboutFileUtil.getFileSizeUnit.
        assertEquals("5B", index.getSizeUnit());
        assertEquals("text/plain", index.getType());
    }

    @Test
    void uploadWithNameAndChildFolderUnderDefaultBrowseUrl() throws Exception {
        FileIndex index = localOperate.uploadFile(upload("x.png", "png", "a.b.txt", "img/2024"), storage(""));

        // The given name a.b.txt loses .txt and takes the source's .png, which gives a.b.png.
        assertEquals("a.b.png", index.getFreshName());
        // With a child folder the file lands under /docs/img/2024/; only the start and end of the
        // path are asserted.
        assertTrue(index.getPath().startsWith(uploadDir + "/docs/img/2024/"));
        assertTrue(index.getPath().endsWith("/a.b.png"));
        assertTrue(new File(index.getPath()).isFile());
        assertEquals("http://" + LocalDirverUtil.getRealIp() + ":9090" + index.getUrlSuffix(), index.getUrl());
    }

    @Nested
    @TestPropertySource(properties = "server.servlet.context-path=/app")
    class UnderContextPath {

        /**
         * Injected from the nested context, which keeps port 9090 and adds the /app context path.
         */
        @Autowired
        LocalOperate appOperate;

        @Test
        void defaultBrowseUrlHoldsContextPathOnce() throws Exception {
            FileIndex index = appOperate.uploadFile(upload("x.txt", "x", "x", null), storage(""));
            // Given name x with source x.txt gives x.txt, and /app appears exactly once, before
            // /files.
            String urlSuffix = "/app/files/docs/" + FileUtils.getSubdir("x.txt") + "/x.txt";
            assertEquals(urlSuffix, index.getUrlSuffix());
            assertEquals("http://" + LocalDirverUtil.getRealIp() + ":9090" + urlSuffix, index.getUrl());
        }
    }

    @Test
    void childFolderOutsideUploadDirIsRefused() throws Exception {
        // ../../ climbs out of uploadDir, so the upload must be refused with 文件路径不合法.
        UploadFile upload = upload("x.txt", "x", "evil", "../../");
        FileException e = assertThrows(FileException.class, () -> localOperate.uploadFile(upload, storage("")));
        assertEquals("文件路径不合法", e.getMessage());
    }

    @Test
    void downloadWritesBytesAndHeaders() throws Exception {
        FileIndex index = localOperate.uploadFile(upload("r.txt", "下载内容", "报告", null), storage(""));
        MockHttpServletResponse response = new MockHttpServletResponse();

        localOperate.downloadFile(response, index);

        assertEquals("下载内容", response.getContentAsString(StandardCharsets.UTF_8));
        // Content-Length is the UTF-8 byte count, which is 12 for these four characters, not the
        // character count.
        assertEquals("下载内容".getBytes(StandardCharsets.UTF_8).length, response.getContentLength());
        assertEquals("text/plain", response.getContentType());
        String disposition = response.getHeader("Content-Disposition");
        // The download name is the stored name 报告.txt (given name 报告 plus the source's .txt),
        // percent-encoded in filename*.
        assertTrue(disposition.startsWith("attachment;") && disposition.endsWith("filename*=UTF-8''%E6%8A%A5%E5%91%8A.txt"), disposition);
    }

    @Test
    void removeExistingAndMissingFile() throws Exception {
        FileIndex index = localOperate.uploadFile(upload("r.txt", "x", null, null), storage(""));

        assertTrue(localOperate.removeFile(index));
        assertFalse(new File(index.getPath()).exists());
        // Removing a file that is already gone still returns true.
        assertTrue(localOperate.removeFile(index));
    }
}
