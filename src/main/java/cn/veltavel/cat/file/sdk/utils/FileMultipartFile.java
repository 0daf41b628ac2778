/*
 * Adapts a local File to Spring's MultipartFile so files on disk can go through the same upload
 * path as request parts, for example QiNiuOperate.uploadFile. The file must exist when
 * constructed, but later calls read the disk each time, so size and emptiness reflect the file's
 * current state.
 */
package cn.veltavel.cat.file.sdk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.util.Assert;
import org.springframework.web.multipart.MultipartFile;

/**
 * MultipartFile 实现类，用于文件工具到{@link MultipartFile} 转换使用
 *
 *
 **/
public class FileMultipartFile implements MultipartFile {

    private final File file;
    private final String name;
    private final String contentType;

    /**
     * 默认构造函数
     * @param file 文件对象
     * @param contentType 文件类型
     */
    public FileMultipartFile(@NonNull File file,@Nullable String contentType) {
        // Uses "file" as the form field name.
        this(file, "file", contentType);
    }

    /**
     * 构造函数 允许指定字段名称
     * @param file 文件对象
     * @param name 字段名称
     * @param contentType 文件类型
     */
    public FileMultipartFile(@NonNull File file,@NonNull String name,@Nullable String contentType) {
        // These checks throw IllegalArgumentException, so a missing file or an empty field name
        // fails at construction rather than on first read.
        Assert.notNull(file, "File must not be null");
        Assert.isTrue(file.exists(), "File must exist: " + file.getAbsolutePath());
        Assert.hasLength(name, "Name must not be empty");

        this.file = file;
        this.name = name;
        this.contentType = contentType;
    }

    @Override
    @NonNull
    public String getName() {
        return name;
    }

    @Override
    @NonNull
    public String getOriginalFilename() {
        return file.getName();
    }

    @Override
    @Nullable
    public String getContentType() {
        return contentType;
    }

    @Override
    public boolean isEmpty() {
        // A file deleted after construction counts as empty, as does a zero-length one.
        return !file.exists() || file.length() == 0;
    }

    @Override
    public long getSize() {
        // Returns 0 instead of failing if the file has since been removed.
        return file.exists() ? file.length() : 0;
    }

    @Override
    @NonNull
    public byte[] getBytes() throws IOException {
        // Reads the whole file into memory, so large files cost their full size on the heap.
        return Files.readAllBytes(file.toPath());
    }

    @Override
    @NonNull
    public InputStream getInputStream() throws IOException {
        // Each call opens a new stream that the caller must close, as uploadFile does with
        // try-with-resources.
        return new FileInputStream(file);
    }

    @Override
    public void transferTo(@NonNull File dest) throws IOException, IllegalStateException {
        Assert.notNull(dest, "Destination file must not be null");
        // Copies rather than moves, so the source stays in place and an existing destination is
        // overwritten.
        Files.copy(file.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * 获取内部的 File 对象
     * @return File 对象
     */
    @NonNull
    public File getFile() {
        return file;
    }
}
