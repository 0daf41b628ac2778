/*
 * Exercises the SDK's Qiniu operations end to end against the QiniuStandIn process. startStandIn
 * launches it on two free ports, points the JVM's HTTPS proxy and trust store at it, and registers
 * a Qiniu client for storage id 40; stopStandIn removes that client and ends the process. Each
 * test first stores the fixed bytes through upload, then drives download, remove or signed preview
 * links, reading results from a mock servlet response or from raw HTTP status codes. The proxy and
 * trust-store properties are JVM-wide and stay set once setup has run.
 */
package cn.veltavel.cat.file.sdk.core.qiniu;

import cn.veltavel.cat.file.sdk.StandIns;
import cn.veltavel.cat.file.sdk.api.UploadFile;
import cn.veltavel.cat.file.sdk.bean.FileIndex;
import cn.veltavel.cat.file.sdk.bean.FileStorage;
import cn.veltavel.cat.file.sdk.core.OssCache;
import cn.veltavel.cat.file.sdk.core.local.LocalOperate;
import cn.veltavel.cat.file.sdk.exception.FileException;

import com.alibaba.fastjson2.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 七牛：真实的 qiniu-java-sdk 经 JVM 代理设置连到 stubs/QiniuStandIn
 */
class QiNiuJobsTest {

    /**
     * Handle on the child process started once for the whole class; destroyed in stopStandIn.
     */
    static Process standIn;
    /**
     * Shared by every test; its id, storage value and config are only filled in startStandIn, so
     * it must not be used before that runs.
     */
    static final FileStorage STORAGE = new FileStorage();
    /**
     * Eight bytes including a zero byte and a byte above 0x7F, so the byte-exact comparison in
     * uploadDownloadRemove fails if content is altered as text anywhere on the way.
     */
    static final byte[] CONTENT = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0, 7};
    final QiNiuOperate qiNiuOperate = new QiNiuOperate();

    @BeforeAll
    static void startStandIn() throws Exception {
        int proxyPort = StandIns.freePort();
        int downloadPort = StandIns.freePort();
        Path trustStore = Files.createTempDirectory("qiniu").resolve("trust.p12");
        standIn = StandIns.start("stubs/QiniuStandIn.java", "ak", "sk", String.valueOf(proxyPort), String.valueOf(downloadPort), trustStore.toString());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxyPort));
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        STORAGE.setId(40L);
        STORAGE.setStorage("40");
        STORAGE.setConfig(JSONObject.of("accessKey", "ak", "secretKey", "sk", "regionId", "z0", "browseUrl", "http://127.0.0.1:" + downloadPort));
        // Needs the config set above; id 40 is the key that deleteQiNiuClient uses and that
        // stopStandIn then checks is gone from OssCache.qiNiuClientCache.
        QiNiuUtils.createQiNiuClient(STORAGE);
    }

    @AfterAll
    static void stopStandIn() {
        QiNiuUtils.deleteQiNiuClient(40L);
        assertFalse(OssCache.qiNiuClientCache.containsKey(40L));
        standIn.destroy();
    }

    /**
     * Uploads CONTENT under bucket "demo" and folder "img"; as uploadDownloadRemove asserts, the
     * given name replaces the original name while its extension is kept, so "a b" becomes "img/a
     * b.png".
     */
    FileIndex upload(String fileName) throws Exception {
        UploadFile upload = new UploadFile();
        upload.setFile(new MockMultipartFile("file", "photo.png", "image/png", CONTENT));
        upload.setBucket("demo");
        upload.setChildFolder("img");
        upload.setFileName(fileName);
        return qiNiuOperate.uploadFile(upload, STORAGE);
    }

    /**
     * getResponseCode returns 4xx codes without throwing, so the preview test can assert 401
     * directly.
     */
    static int status(String link) throws Exception {
        return ((HttpURLConnection) new URL(link).openConnection()).getResponseCode();
    }

    @Test
    void uploadDownloadRemove() throws Exception {
        // The space in the name is kept unescaped in both path and bucket path.
        FileIndex index = upload("a b");
        assertEquals("img/a b.png", index.getPath());
        assertEquals("demo/img/a b.png", index.getBucketPath());

        MockHttpServletResponse response = new MockHttpServletResponse();
        qiNiuOperate.downloadFile(response, index);
        assertArrayEquals(CONTENT, response.getContentAsByteArray());
        // Content-Length must be "8", the size of CONTENT.
        assertEquals(String.valueOf(CONTENT.length), response.getHeader("Content-Length"));

        assertTrue(qiNiuOperate.removeFile(index));
        assertThrows(FileException.class, () -> qiNiuOperate.downloadFile(new MockHttpServletResponse(), index));
        assertThrows(FileException.class, () -> qiNiuOperate.removeFile(index));
    }

    @Test
    void previewLinkIsSignedAndExpires() throws Exception {
        FileIndex index = upload("preview");
        String link = qiNiuOperate.previewFile(index, 60);
        // The link must begin with the file URL whose "img/" slash is percent-encoded as "img%2F",
        // followed by the expiry query.
        assertTrue(link.startsWith(index.getUrl().replace("img/", "img%2F") + "?e="), link);
        assertEquals(200, status(link));
        assertEquals(401, status(link.substring(0, link.length() - 2) + "xx"));
        // A negative expiry puts the deadline in the past, so the correctly signed link is refused
        // as out of date.
        assertEquals(401, status(qiNiuOperate.previewFile(index, -10)));
        assertEquals(200, status(qiNiuOperate.previewFile(index, null)));

        assertThrows(IllegalArgumentException.class, () -> qiNiuOperate.previewFile(null, 60));
        // Preview links are not offered for local storage.
        assertThrows(UnsupportedOperationException.class, () -> new LocalOperate().previewFile(index, 60));
    }
}
