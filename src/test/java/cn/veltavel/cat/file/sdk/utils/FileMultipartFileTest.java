/*
 * Checks that FileMultipartFile refuses a missing file or an empty name at construction, and that
 * once the disk file is deleted the object reports itself empty with size 0.
 */
package cn.veltavel.cat.file.sdk.utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 磁盘文件作为上传文件：缺失文件的检查（上传见 LocalOperateTest）
 */
class FileMultipartFileTest {

    @TempDir
    Path dir;

    @Test
    void missingFileIsRefusedOrCountsAsEmpty() throws Exception {
        File missing = dir.resolve("missing.txt").toFile();
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new FileMultipartFile(missing, null));
        assertTrue(e.getMessage().startsWith("File must exist"));

        File file = dir.resolve("a.txt").toFile();
        Files.writeString(file.toPath(), "abc");
        FileMultipartFile multipartFile = new FileMultipartFile(file, null);
        // An empty name passed to the three-argument constructor is refused.
        assertThrows(IllegalArgumentException.class, () -> new FileMultipartFile(file, "", null));
        assertEquals(3, multipartFile.getSize());

        File copy = dir.resolve("copy.txt").toFile();
        multipartFile.transferTo(copy);
        assertTrue(file.delete());
        assertEquals("abc", Files.readString(copy.toPath()));
        // Size is read from disk on each call: it was 3 above, and after the file is deleted it is
        // 0 and the file counts as empty.
        assertTrue(multipartFile.isEmpty());
        assertEquals(0, multipartFile.getSize());
    }
}
