package cn.veltavel.cat.file.sdk.core.ftp;

import cn.veltavel.cat.file.sdk.StandIns;
import cn.veltavel.cat.file.sdk.api.UploadFile;
import cn.veltavel.cat.file.sdk.bean.FileIndex;
import cn.veltavel.cat.file.sdk.bean.FileStorage;
import cn.veltavel.cat.file.sdk.config.FtpConfig;
import cn.veltavel.cat.file.sdk.core.OssCache;
import cn.veltavel.cat.file.sdk.exception.FileException;

import com.alibaba.fastjson2.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;

import static org.junit.jupiter.api.Assertions.*;

/**
 * FTP：对回环上的 Apache FtpServer 上传、下载、删除
 */
class FtpJobsTest {

    @TempDir
    static Path home;
    static FtpServer server;
    static int port;
    final FtpOperate ftpOperate = new FtpOperate();

    @BeforeAll
    static void startServer() throws Exception {
        // freePort has already closed its probe socket, so the server can bind the same port.
        port = StandIns.freePort();
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        serverFactory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("12345");
        user.setHomeDirectory(home.toString());
        // WritePermission lets the user create folders and store and delete files; without it
        // every upload here would be refused.
        user.setAuthorities(List.of(new WritePermission()));
        users.save(user);
        serverFactory.setUserManager(users);
        server = serverFactory.createServer();
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    static FileStorage storage(long id, int ftpPort) {
        FileStorage storage = new FileStorage();
        storage.setId(id);
        storage.setStorage("60");
        storage.setConfig(JSONObject.of("hostname", "127.0.0.1", "port", ftpPort, "username", "user", "password", "12345",
                "browseUrl", "http://127.0.0.1:8080", "usePrefix", "/file/download/"));
        // Putting the storage in the shared cache is what makes its id usable; each test uses a
        // different id, so entries never overwrite one another.
        OssCache.ftpConnectInfoCache.put(id, storage);
        return storage;
    }

    static UploadFile upload(String originalName, byte[] content, String fileName, String childFolder) {
        UploadFile upload = new UploadFile();
        upload.setFile(new MockMultipartFile("file", originalName, "application/octet-stream", content));
        upload.setBucket("docs");
        upload.setFileName(fileName);
        upload.setChildFolder(childFolder);
        return upload;
    }

    @Test
    void uploadDownloadRemoveWithGivenName() throws Exception {
        // Mixes CR, LF, a zero byte and 0xFF, so any transfer that rewrote line ends or bytes
        // would fail the byte comparison.
        byte[] content = {0, 1, '\r', '\n', 'a', '\n', (byte) 0xFF, '\r'};
        FileIndex index = ftpOperate.uploadFile(upload("原始.bin", content, "报告.md", "a/b"), storage(60L, port));

        // The given name 报告.md keeps its stem but takes the original's .bin extension, and the
        // child folder a/b sits under /docs.
        assertEquals("/docs/a/b/报告.bin", index.getPath());
        // The URL is browseUrl + usePrefix + storage id, with the path unencoded in the filePath
        // query.
        assertEquals("http://127.0.0.1:8080/file/download/60?filePath=/docs/a/b/报告.bin", index.getUrl());
        assertArrayEquals(content, Files.readAllBytes(home.resolve("docs/a/b/报告.bin")));

        MockHttpServletResponse response = new MockHttpServletResponse();
        ftpOperate.downloadFile(response, index);
        assertArrayEquals(content, response.getContentAsByteArray());

        // true from removeFile is backed by checking that the file is really gone from the server
        // home.
        assertTrue(ftpOperate.removeFile(index));
        assertFalse(Files.exists(home.resolve("docs/a/b/报告.bin")));
    }

    @Test
    void uploadKeepsOriginalNameAtBucketRoot() throws Exception {
        // With no name and no child folder, the original name is kept at the bucket root.
        FileIndex index = ftpOperate.uploadFile(upload("原始.txt", new byte[]{'x'}, null, null), storage(61L, port));
        assertEquals("/docs/原始.txt", index.getPath());
        assertEquals("x", Files.readString(home.resolve("docs/原始.txt")));
    }

    @Test
    void parentSegmentIsRefused() {
        // " .. " with spaces around it still counts as a parent segment, and it is refused before
        // any folder is created on the server.
        UploadFile upload = upload("x.txt", new byte[]{'x'}, null, "a/ .. /b");
        FileException e = assertThrows(FileException.class, () -> ftpOperate.uploadFile(upload, storage(62L, port)));
        assertEquals("文件路径不合法", e.getMessage());
        assertFalse(Files.exists(home.resolve("docs/a")));
    }

    @Test
    void refusedStoreIsAnError() throws Exception {
        // A directory already named taken.txt makes the FTP store fail, and this must come back as
        // 文件上传失败.
        Files.createDirectories(home.resolve("docs/taken.txt"));
        UploadFile upload = upload("taken.txt", new byte[]{'x'}, null, null);
        FileException e = assertThrows(FileException.class, () -> ftpOperate.uploadFile(upload, storage(65L, port)));
        assertEquals("文件上传失败", e.getMessage());
    }

    @Test
    void missingFileIsNeitherDownloadedNorRemoved() throws Exception {
        FileIndex index = ftpOperate.uploadFile(upload("gone.txt", new byte[]{'x'}, null, null), storage(66L, port));
        // The file is deleted behind FtpOperate, leaving an index that points at nothing.
        Files.delete(home.resolve("docs/gone.txt"));

        assertThrows(FileException.class, () -> ftpOperate.downloadFile(new MockHttpServletResponse(), index));
        // For the same missing file, download throws while remove returns false.
        assertFalse(ftpOperate.removeFile(index));
    }

    @Test
    void refusedConnectionGivesFileException() throws Exception {
        UploadFile upload = upload("x.txt", new byte[]{'x'}, null, null);
        // A fresh free port with no listener gives a refused connection, which must surface as
        // FileException.
        FileStorage closed = storage(63L, StandIns.freePort());
        assertThrows(FileException.class, () -> ftpOperate.uploadFile(upload, closed));
    }

    @Test
    void reconnectAndForgetConnectInfo() throws Exception {
        FileStorage storage = storage(64L, port);
        FTPClient client = FtpUtils.createFtpClient(64L);
        // Disconnecting first forces checkAndReconnect to open a new connection, and the NOOP
        // proves it is live.
        FtpUtils.disConnection(client);
        FtpUtils.checkAndReconnect(client, storage.getConfig().toJavaObject(FtpConfig.class));
        assertTrue(client.sendNoOp());
        FtpUtils.disConnection(client);

        // deleteFtpConnectInfo removes the id from the shared connect-info cache.
        FtpUtils.deleteFtpConnectInfo(64L);
        assertFalse(OssCache.ftpConnectInfoCache.containsKey(64L));
    }
}
