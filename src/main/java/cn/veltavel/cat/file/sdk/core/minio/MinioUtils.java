/*
 * Manages MinIO clients in OssCache.minioClientCache, keyed by storage id, and wraps common bucket
 * and object calls on them. Clients are put into the cache by createMinioClient(FileStorage) and
 * dropped by deleteMinioClient. Every other method resolves its client through getMinioClient,
 * which throws a FileException when no client is cached for the id. Bucket creation also applies
 * an access policy, and the object reads check that the bucket exists first.
 */
package cn.veltavel.cat.file.sdk.core.minio;

import cn.veltavel.cat.file.sdk.bean.FileStorage;
import cn.veltavel.cat.file.sdk.config.MinioConfig;
import cn.veltavel.cat.file.sdk.core.OssCache;
import cn.veltavel.cat.file.sdk.exception.FileException;

import io.minio.BucketExistsArgs;
import io.minio.GetObjectArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.RemoveBucketArgs;
import io.minio.SetBucketPolicyArgs;
import io.minio.StatObjectArgs;
import io.minio.StatObjectResponse;
import io.minio.messages.Bucket;

import java.io.InputStream;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinioUtils {

    private static final Logger log = LoggerFactory.getLogger(MinioUtils.class);



    /**
     * Config errors are only logged, not rethrown, so a storage with a bad config gets no cache
     * entry and later calls for its id fail in getMinioClient. A null parsed config is skipped the
     * same way.
     */
    public static void createMinioClient(FileStorage fileStorage) {
        try {
            MinioConfig minio = fileStorage.getConfig().toJavaObject(MinioConfig.class);
            if (Objects.nonNull(minio)) {
                MinioClient minioClient = createMinioClient(minio);
                OssCache.minioClientCache.put(fileStorage.getId(), minioClient);
            }
        } catch (Exception e) {
            log.error("minio《" + fileStorage.getName() + "》配置异常，请检查", e);
        }
    }
    /**
     * With no port, the upload URL is used as the full endpoint. With a port, it is treated as the
     * host and combined with that port and the https flag.
     */
    public static MinioClient createMinioClient(MinioConfig minio) {
        // 私有 端口为空的模式 分开链接， 自定义端口优先使用端口
        MinioClient minioClient;
        if (minio.getPort() == null) {
            minioClient = MinioClient.builder()
                    .endpoint(minio.getUploadUrl())
                    .credentials(minio.getAccessKey(), minio.getSecretKey())
                    .build();
        } else {
            minioClient = MinioClient.builder()
                    .endpoint(minio.getUploadUrl(), minio.getPort(), minio.getHttps())
                    .credentials(minio.getAccessKey(), minio.getSecretKey())
                    .build();
        }

        return minioClient;
    }


    /**
     * 从缓存中获取存储配置对应的MinioClient
     *
     * @return the minioClient
     */
    public static MinioClient getMinioClient(Long fileStorageId) {
        MinioClient minioClient = OssCache.minioClientCache.get(fileStorageId);
        // A missing entry means the client was never created or was removed, so the caller gets a
        // FileException instead of a null.
        if (minioClient == null) {
            throw FileException.specialMessage("minio配置被删除，请重新添加");
        }
        return minioClient;
    }

    public static void deleteMinioClient(Long fileStorageId) {
        try {
            // Removal failures are logged and swallowed, so callers never see an exception from
            // this method.
            OssCache.minioClientCache.remove(fileStorageId);
        } catch (Exception e) {
            log.error("删除minio client cache 失败 fileStorageId {}", fileStorageId, e);
        }
    }

    /**
     * Bucket Exists
     *
     * @return the boolean
     */
    public static boolean bucketExists(Long fileStorageId, String bucket) throws Exception {
        // Throws FileException for an uncached id and passes client exceptions through to the
        // caller unchanged.
        MinioClient minioClient = getMinioClient(fileStorageId);
        return minioClient.bucketExists(BucketExistsArgs.builder().bucket(bucket).build());
    }

    /**
     * Make Bucket
     */
    public static void makeBucket(Long fileStorageId, String bucket) {
        try {
            // Only a bucket that does not exist yet is created and given the policy, so an
            // existing bucket keeps whatever policy it already has.
            boolean found = bucketExists(fileStorageId, bucket);
            if (!found) {
                MinioClient minioClient = getMinioClient(fileStorageId);
                minioClient.makeBucket(MakeBucketArgs.builder().bucket(bucket).build());
                //具体桶设置
                String policy = " {\n" +
                        "     \"Statement\": [\n" +
                        "         {\n" +
                        "             \"Action\": [\n" +
                        "                 \"s3:GetBucketLocation\",\n" +
                        "                 \"s3:ListBucket\"\n" +
                        "             ],\n" +
                        "             \"Effect\": \"Allow\",\n" +
                        "             \"Principal\": \"*\",\n" +
                        "             \"Resource\": \"arn:aws:s3:::" + bucket + "\"\n" +
                        "         },\n" +
                        "         {\n" +
                        "             \"Action\": \"s3:GetObject\",\n" +
                        "             \"Effect\": \"Allow\",\n" +
                        "             \"Principal\": \"*\",\n" +
                        "             \"Resource\": \"arn:aws:s3:::" + bucket + "/*\"\n" +
                        "         }\n" +
                        "     ],\n" +
                        "     \"Version\": \"2012-10-17\"\n" +
                        " }";
                // The policy lets any principal get the bucket location, list the bucket and read
                // every object in it, with the bucket name spliced into both resource entries.
                minioClient.setBucketPolicy(SetBucketPolicyArgs.builder()
                        .bucket(bucket)
                        .config(policy).build());
            }
        } catch (Exception e) {
            // Every failure, whether from the existence check, the creation or the policy call, is
            // wrapped in one FileException with its cause.
            throw FileException.specialMessage("minio桶创建失败，请检测配置账户时候有权限! ", e);
        }
    }

    /**
     * List Bucket
     */
    public static List<Bucket> listBuckets(Long fileStorageId) throws Exception {
        MinioClient minioClient = getMinioClient(fileStorageId);
        return minioClient.listBuckets();
    }

    /**
     * Remove Bucket
     */
    public static void removeBucket(Long fileStorageId, String bucketName) throws Exception {
        MinioClient minioClient = getMinioClient(fileStorageId);
        minioClient.removeBucket(RemoveBucketArgs.builder().bucket(bucketName).build());
    }

    /**
     * 获取文件信息
     */
    public static StatObjectResponse statObject(Long fileStorageId, String bucket, String objectName) throws Exception {
        // Checking the bucket first turns a missing bucket into a FileException with a specific
        // message, rather than an error from the stat call.
        if (!bucketExists(fileStorageId, bucket)) {
            throw FileException.specialMessage("桶不存在！");
        }
        MinioClient minioClient = MinioUtils.getMinioClient(fileStorageId);
        return minioClient.statObject(StatObjectArgs.builder().bucket(bucket).object(objectName).build());
    }

    /**
     * 获取文件流
     */
    public static InputStream fileInputStream(Long fileStorageId, String bucket, String objectName) throws Exception {
        // Same bucket check as statObject. The caller owns the returned stream and must close it,
        // as MinioOperate.downloadFile does with try-with-resources.
        if (!bucketExists(fileStorageId, bucket)) {
            throw FileException.specialMessage("桶不存在！");
        }
        MinioClient minioClient = getMinioClient(fileStorageId);
        return minioClient.getObject(GetObjectArgs.builder()
                .bucket(bucket)
                .object(objectName).build());
    }


}
