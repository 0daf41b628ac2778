/*
 * Process-wide maps, shared as interface constants, from a storage id to a MinIO client, a Qiniu
 * client or an FTP storage record; FtpUtils looks up the last one before connecting.
 */
package cn.veltavel.cat.file.sdk.core;

import cn.veltavel.cat.file.sdk.bean.FileStorage;
import cn.veltavel.cat.file.sdk.core.qiniu.QiNiuClient;

import io.minio.MinioClient;

import java.util.LinkedHashMap;
import java.util.Map;

public interface OssCache {
    Map<Long, MinioClient> minioClientCache = new LinkedHashMap<>();
    Map<Long, QiNiuClient> qiNiuClientCache = new LinkedHashMap<>();
    Map<Long, FileStorage> ftpConnectInfoCache = new LinkedHashMap<>();
}
