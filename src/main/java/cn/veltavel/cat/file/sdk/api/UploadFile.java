/*
 * Carries a single-file upload request: the target bucket and an optional sub-folder, on top of
 * the file and name held by UploadFileBase. Bean validation bounds the bucket name. The sub-folder
 * getter normalises the stored value, so callers get either null or a path ending in a slash.
 */
package cn.veltavel.cat.file.sdk.api;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

/**
 * 文件上传实体类
 *
 * <p>用于封装单个文件上传请求的数据。
 * 继承自{@link UploadFileBase}，提供文件上传时所需的存储桶和目录信息。</p>
 *
 * <p><b>属性说明：</b></p>
 * <ul>
 *   <li>{@code bucket} - 存储桶名称，用于指定文件存储位置</li>
 *   <li>{@code childFolder} - 子目录路径(相对路径)，以 / 结尾</li>
 *   <li>{@code file} - 文件内容（从父类继承）</li>
 *   <li>{@code fileName} - 文件名（从父类继承）</li>
 * </ul>
 *
 */
@Schema(description = "文件管理 - 文件上传")
public class UploadFile extends UploadFileBase {

    @NotBlank(message = "桶不能为空")
    @Size(min = 1,max = 63)
    @Schema(description = "桶名称(最少1个字符，最多63个）",requiredMode = Schema.RequiredMode.REQUIRED, example = "demo")
    String bucket;

    @Schema(description = "文件子目录(相对路径),为空则直接上传至桶的根目录下",example = "test/demo/")
    String childFolder;

    /**
     * Example: "test/demo" becomes "test/demo/", and "test/demo/" is unchanged. Null, "" or any
     * letter case of the text "null" all give null, which means the bucket root.
     */
    public String getChildFolder() {
        if(childFolder == null || "null".equalsIgnoreCase(childFolder) || childFolder.isEmpty()){
            return null;
        }
        return childFolder.endsWith("/")? childFolder: childFolder+"/";
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public void setChildFolder(String childFolder) {
        this.childFolder = childFolder;
    }

    @Override
    public String toString() {
        return "UploadFile(bucket=" + this.getBucket() + ", childFolder=" + this.getChildFolder() + ")";
    }
}
