/*
 * Sets download headers on a servlet response. fileResponse takes the name, type and length from a
 * disk file and hands the first two to customResponse. Neither method writes the body, so the
 * caller streams the content after calling them.
 */
package cn.veltavel.cat.file.sdk.utils;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * 文件下载响应工具类
 */
public class ResponseFile {

    /**
     * 设置下载响应头：文件类型与附件文件名（UTF-8）
     *
     * @param response    响应
     * @param contentType 文件类型，为空时按二进制流下载
     * @param fileName    下载文件名
     * @return 设置好的响应
     */
    public static HttpServletResponse customResponse(HttpServletResponse response, String contentType, String fileName) {
        // A null content type falls back to application/octet-stream.
        response.setContentType(contentType == null ? MediaType.APPLICATION_OCTET_STREAM_VALUE : contentType);
        // With the UTF-8 charset, non-ASCII names go into filename*=UTF-8''…, so 报告.txt becomes
        // %E6%8A%A5%E5%91%8A.txt, which the local download test checks.
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION,
                ContentDisposition.attachment().filename(fileName, StandardCharsets.UTF_8).build().toString());
        return response;
    }

    /**
     * 设置磁盘文件的下载响应头：文件类型按文件名推断，并带上文件长度
     *
     * @param response 响应
     * @param file     磁盘文件
     * @return 设置好的响应
     */
    public static HttpServletResponse fileResponse(HttpServletResponse response, File file) {
        // guessContentTypeFromName gives null for an unknown extension, and customResponse then
        // falls back to octet-stream.
        customResponse(response, URLConnection.guessContentTypeFromName(file.getName()), file.getName());
        // The length comes from the file on disk when the headers are set, before any body is
        // written.
        response.setContentLengthLong(file.length());
        return response;
    }
}
