/*
 * Carries a batch upload request: one bucket and an optional sub-folder shared by a non-empty list
 * of UploadFileBase entries, each with its own file and name. @Valid makes bean validation descend
 * into every list element.
 */
package cn.veltavel.cat.file.sdk.api;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Size;

import java.io.Serializable;
import java.util.List;

/**
 * 批量文件上传实体类
 *
 * <p>用于封装批量文件上传请求的数据。
 * 支持一次上传多个文件到同一存储桶的指定子目录中。</p>
 *
 * <p><b>核心属性：</b></p>
 * <ul>
 *   <li>{@link #bucket} - 存储桶名称，用于指定文件存储位置</li>
 *   <li>{@link #childFolder} - 子目录路径(相对路径)</li>
 *   <li>{@link #files} - 文件列表，包含所有要上传的文件</li>
 * </ul>
 *
 */
@Schema(description = "文件管理 - 批量文件上传")
public class UploadFiles implements Serializable {

    /**
     * Bean validation rejects a blank bucket name and limits its length to 1 to 63 characters.
     */
    @NotBlank(message = "桶不能为空")
    @Size(min = 1,max = 63)
    @Schema(description = "桶名称(最少1个字符，最多63个）",requiredMode = Schema.RequiredMode.REQUIRED, example = "demo")
    String bucket;

    @Schema(description = "文件子目录(相对路径),为空则直接上传至桶的根目录下",example = "test/demo/")
    String childFolder;

    @Schema(description = "多个文件批量上传")
    @NotEmpty(message = "文件不能为空")
    @Valid
    List<UploadFileBase> files;

    public String getBucket() {
        return bucket;
    }

    /**
     * Returns the stored value as is. Unlike UploadFile, it adds no trailing slash and does not
     * turn "" or "null" into null, so callers must normalise it before building paths.
     */
    public String getChildFolder() {
        return childFolder;
    }

    public List<UploadFileBase> getFiles() {
        return files;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public void setChildFolder(String childFolder) {
        this.childFolder = childFolder;
    }

    public void setFiles(List<UploadFileBase> files) {
        this.files = files;
    }

    @Override
    public String toString() {
        return "UploadFiles(bucket=" + this.getBucket() + ", childFolder=" + this.getChildFolder() + ", files=" + this.getFiles() + ")";
    }
}
