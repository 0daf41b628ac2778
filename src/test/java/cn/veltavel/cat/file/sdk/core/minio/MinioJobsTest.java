/*
 * Tests MinioOperate and MinioUtils against a local HTTP server launched from stubs/S3StandIn.java
 * on a free port. One storage, id 20, is registered once before all tests and reused, and
 * MinioUtils calls reach its client by that id. The tests cover a full cycle of upload, policy,
 * stat, download, remove and bucket removal, then removal from a missing bucket and the error
 * after a client is deleted.
 */
package cn.veltavel.cat.file.sdk.core.minio;

import cn.veltavel.cat.file.sdk.StandIns;
import cn.veltavel.cat.file.sdk.api.UploadFile;
import cn.veltavel.cat.file.sdk.bean.FileIndex;
import cn.veltavel.cat.file.sdk.bean.FileStorage;
import cn.veltavel.cat.file.sdk.exception.FileException;

import com.alibaba.fastjson2.JSONObject;

import io.minio.GetBucketPolicyArgs;
import io.minio.errors.ErrorResponseException;
import io.minio.messages.Bucket;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;

import static org.junit.jupiter.api.Assertions.*;

/**
 * MinIO：对 stubs/S3StandIn 上传、下载、删除与桶操作
 */
class MinioJobsTest {

    static Process standIn;
    static String endpoint;
    static final FileStorage STORAGE = new FileStorage();
    final MinioOperate minioOperate = new MinioOperate();

    @BeforeAll
    static void startStandIn() throws Exception {
        int port = StandIns.freePort();
        // Returns only after the server has printed its first line.
        standIn = StandIns.start("stubs/S3StandIn.java", String.valueOf(port));
        endpoint = "http://127.0.0.1:" + port;
        STORAGE.setId(20L);
        STORAGE.setStorage("20");
        STORAGE.setConfig(JSONObject.of("uploadUrl", endpoint, "browseUrl", endpoint, "accessKey", "minio", "secretKey", "minio123"));
        // Registers the client under id 20, which every later MinioUtils call in this class uses.
        MinioUtils.createMinioClient(STORAGE);
    }

    @AfterAll
    static void stopStandIn() {
        standIn.destroy();
    }

    @Test
    void uploadDownloadRemoveAndBucketHelpers() throws Exception {
        byte[] content = "报告内容".getBytes(StandardCharsets.UTF_8);
        UploadFile upload = new UploadFile();
        upload.setFile(new MockMultipartFile("file", "报告.txt", "text/plain", content));
        upload.setBucket("docs");
        upload.setChildFolder("a/b");
        upload.setFileName("r.md");

        FileIndex index = minioOperate.uploadFile(upload, STORAGE);
        // The index path is the object key without the bucket: child folder a/b plus the given
        // stem r with the source's .txt.
        assertEquals("a/b/r.txt", index.getPath());
        // The URL is browseUrl, then the bucket, then the key.
        assertEquals(endpoint + "/docs/a/b/r.txt", index.getUrl());
        assertEquals((long) content.length, index.getSize());
        String policy = MinioUtils.getMinioClient(20L).getBucketPolicy(GetBucketPolicyArgs.builder().bucket("docs").build());
        // The upload leaves a bucket policy that covers every object in docs.
        assertTrue(policy.contains("arn:aws:s3:::docs/*"), policy);
        assertEquals(content.length, MinioUtils.statObject(20L, "docs", "a/b/r.txt").size());

        MockHttpServletResponse response = new MockHttpServletResponse();
        minioOperate.downloadFile(response, index);
        assertArrayEquals(content, response.getContentAsByteArray());
        assertEquals("text/plain", response.getContentType());
        assertEquals(String.valueOf(content.length), response.getHeader("Content-Length"));

        assertTrue(minioOperate.removeFile(index));
        // After removal, stat fails with NoSuchKey, the S3 error code for a missing object.
        ErrorResponseException missing = assertThrows(ErrorResponseException.class, () -> MinioUtils.statObject(20L, "docs", "a/b/r.txt"));
        assertEquals("NoSuchKey", missing.errorResponse().code());
        assertTrue(MinioUtils.listBuckets(20L).stream().map(Bucket::name).toList().contains("docs"));
        // The bucket is removed only after its object is gone, and the list then no longer has
        // docs.
        MinioUtils.removeBucket(20L, "docs");
        assertFalse(MinioUtils.listBuckets(20L).stream().map(Bucket::name).toList().contains("docs"));
    }

    @Test
    void removeFromMissingBucketReturnsFalse() {
        FileIndex index = new FileIndex();
        index.setStorageId(20L);
        index.setBucket("no-such-bucket");
        index.setPath("x.txt");
        // A missing bucket makes removeFile return false instead of throwing.
        assertFalse(minioOperate.removeFile(index));
    }

    @Test
    void deletedClientIsReported() throws Exception {
        FileStorage other = new FileStorage();
        other.setId(21L);
        // Shares the config but uses its own id 21, so deleting it leaves id 20 working for the
        // other tests.
        other.setConfig(STORAGE.getConfig());
        MinioUtils.createMinioClient(other);
        assertNotNull(MinioUtils.listBuckets(21L));
        MinioUtils.deleteMinioClient(21L);
        // After deleteMinioClient, a lookup by that id throws FileException with a message asking
        // to add the config again.
        FileException e = assertThrows(FileException.class, () -> MinioUtils.fileInputStream(21L, "docs", "x.txt"));
        assertEquals("minio配置被删除，请重新添加", e.getMessage());
    }
}
