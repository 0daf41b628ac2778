package cn.veltavel.cat.file.sdk.api;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import org.springframework.web.multipart.MultipartFile;

/**
 * 文件上传基础实体类
 *
 * <p>用于封装文件上传请求的基础数据，包含文件内容和文件名称信息。</p>
 *
 * <p><b>使用场景：</b></p>
 * <ul>
 *   <li>作为{@link UploadFile}的父类</li>
 *   <li>作为{@link UploadFiles}中的文件元素</li>
 * </ul>
 *
 * <p><b>字段说明：</b></p>
 * <ul>
 *   <li>{@link #file} - 文件的复合信息(文件名、文件大小、文件流等)</li>
 *   <li>{@link #fileName} - 文件名称，业务自定义的存储文件名</li>
 * </ul>
 *
 * <p><b>注意事项：</b></p>
 * <blockquote>
 * <ul>
 *   <li>使用{@link MultipartFile}接收文件流</li>
 *   <li>fileName为空时使用系统默认规则</li>
 * </ul>
 * </blockquote>
 *
 */
@Schema(description = "文件管理 - 文件上传基础数据")
public class UploadFileBase implements Serializable {


    @Schema(description = "文件流")
    MultipartFile file;

    @Schema(description = "业务自定义存储文件名,为空则使用系统默认规则( minio 中文可能会有点的问题)")
    String fileName;

    /**
     * 设置文件名称(去除后缀)
     * @param fileName 源文件名
     */
    public void setFileName(String fileName) {
        // 如果fileName不为空去除文件扩展名
        if(fileName != null && !fileName.isBlank()){
            // Only the last dot counts, so "a.b.txt" becomes "a.b". A dot at index 0 is not
            // treated as an extension, so ".env" stays ".env", and "report" with no dot is kept
            // whole.
            int dotIndex = fileName.lastIndexOf('.');
            fileName = dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;
        }
        // Null and blank names are stored unchanged, which leaves them to the default naming rule.
        this.fileName = fileName;
    }

    public MultipartFile getFile() {
        return file;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFile(MultipartFile file) {
        this.file = file;
    }

    @Override
    public String toString() {
        return "UploadFileBase(file=" + this.getFile() + ", fileName=" + this.getFileName() + ")";
    }
}
