package cn.veltavel.cat.file.sdk;

import cn.veltavel.cat.file.sdk.api.UploadFile;
import cn.veltavel.cat.file.sdk.bean.FileIndex;
import cn.veltavel.cat.file.sdk.bean.FileStorage;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * 文件存储服务操作接口
 * <p>
 * 定义了对象存储系统的基本操作,包括文件上传、删除和下载功能。
 * </p>
 *
 * <p><b>核心功能：</b></p>
 * <ul>
 *   <li>文件上传</li>
 *   <li>文件删除 - 删除存储中的文件</li>
 *   <li>文件下载</li>
 *   <li>在线预览 - 生成临时预览链接(可选)</li>
 * </ul>
 *
 * <p><b>设计理念：</b></p>
 * <blockquote>
 * 统一的文件操作接口,屏蔽不同存储系统的差异。
 * 业务层无需关心底层存储类型和具体实现细节。
 * </blockquote>
 *
 * <p><b>对象设计说明：</b></p>
 * <ul>
 *   <li>{@link FileIndex} - 文件元数据对象,包含文件的基本信息(id、名称、大小、类型等)</li>
 *   <li>{@link FileStorage} - 存储配置对象,包含存储连接信息和配置参数</li>
 *   <li>{@link UploadFile} - 上传请求对象,包含文件流和上传参数</li>
 * </ul>
 *
 */
public interface OssOperateAPI {


    /**
     * 上传文件
     * <p>
     * 将文件上传到指定的存储系统。
     * </p>
     *
     * @param uploadFile 上传文件对象,包含文件流和上传参数
     * @param fileStorage 存储配置对象,包含存储类型和连接信息
     * @return 文件索引信息对象,包含文件的完整元数据(id、名称、路径、URL等)
     * @throws IOException                 IO异常,文件读写失败时抛出
     */
    FileIndex uploadFile(UploadFile uploadFile, FileStorage fileStorage) throws IOException;

    /**
     * 删除文件
     * <p>
     * 从存储系统中删除指定的文件。
     * </p>
     *
     * @param oldFile 文件索引信息对象,包含文件的完整元数据
     * @return true表示删除成功, false表示删除失败
     */
    boolean removeFile(FileIndex oldFile);

    /**
     * 下载文件
     * <p>
     * 将存储系统中的文件下载到HTTP响应流中。
     * </p>
     *
     * @param response HttpServletResponse响应对象
     * @param oldFile 文件索引信息对象,包含文件的完整元数据
     */
    void downloadFile(HttpServletResponse response, FileIndex oldFile);

    /**
     * 预览文件(可选)
     * <p>
     * 生成文件的临时预览链接。
     * 默认实现抛出UnsupportedOperationException,由具体实现类提供。
     * </p>
     *
     * @param index 文件索引信息对象,包含文件的完整元数据
     * @param expires 链接有效期
     * @return 临时可访问的URL地址
     * @throws UnsupportedOperationException 当前实现不支持预览功能时抛出
     */
    default String previewFile(FileIndex index, Integer expires) {
        // Implementations that cannot produce a temporary link inherit this method, so callers
        // must expect UnsupportedOperationException rather than a null URL. This interface does
        // not fix the unit or the allowed range of expires; each implementation decides how to
        // read it.
        throw new UnsupportedOperationException("预览文件功能未实现");
    }
}
