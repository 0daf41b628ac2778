/*
 * Builds the Qiniu SDK objects for one storage configuration and keeps them in OssCache keyed by
 * storage id, which is where QiNiuOperate looks them up. createQiNiuClient must run for a storage
 * before any upload, delete or download against it, and deleteQiNiuClient drops the entry. One
 * Auth and one Configuration are shared by the upload and bucket managers of a client.
 */
package cn.veltavel.cat.file.sdk.core.qiniu;

import cn.veltavel.cat.file.sdk.bean.FileStorage;
import cn.veltavel.cat.file.sdk.config.QiNiuConfig;
import cn.veltavel.cat.file.sdk.core.OssCache;

import com.qiniu.storage.BucketManager;
import com.qiniu.storage.Configuration;
import com.qiniu.storage.Region;
import com.qiniu.storage.UploadManager;
import com.qiniu.util.Auth;
import com.qiniu.util.StringMap;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 *  创建七牛 Client
 * </p>
 *
 *
 **/

public class QiNiuUtils {

    private static final Logger log = LoggerFactory.getLogger(QiNiuUtils.class);

    /**
     * 创建 QiNiu Client 到 Cache
     *
     * @param fileStorage 七牛配置
     */
    public static void createQiNiuClient(FileStorage fileStorage){

        try {
            // A null config stops before anything is cached, and any exception is only logged, so
            // on failure the cache gets no entry for this id.
            QiNiuConfig qiNiuConfig = fileStorage.getConfig().toJavaObject(QiNiuConfig.class);
            if (Objects.nonNull(qiNiuConfig)){
                QiNiuClient qiNiuClient = new QiNiuClient();
                Auth auth = auth(qiNiuConfig);
                Configuration configuration = qiniuConfig(qiNiuConfig);
                UploadManager uploadManager = uploadManager(configuration);
                BucketManager bucketManager = bucketManager(auth,configuration);
                qiNiuClient.setUploadManager(uploadManager);
                qiNiuClient.setBucketManager(bucketManager);
                qiNiuClient.setAuth(auth);

                OssCache.qiNiuClientCache.put(fileStorage.getId(), qiNiuClient);
            }
        }catch (Exception e) {
            log.error("七牛《{}》配置异常，请检查",fileStorage.getName(),e);
        }
    }

    /**
     * Passing a null key scopes the token to the whole bucket, so the same token can upload under
     * any key; the empty StringMap adds no extra policy fields.
     */
    public static String getUploadToken(String bucket, Auth auth) {
        return auth.uploadToken( bucket, null, 3600, new StringMap());
    }

    private static Configuration qiniuConfig(QiNiuConfig fileConfig){
        Region region ;
        // Without a region id the SDK's automatic region detection is used; otherwise the region
        // is built from the given id.
        if (fileConfig.getRegionId() ==null){
            region = Region.autoRegion();
        }else {
            region = Region.createWithRegionId(fileConfig.getRegionId());
        }
        return Configuration.create(region);
    }

    /**
     * These overloads build their own Auth or Configuration from the config instead of sharing an
     * existing one, unlike the path createQiNiuClient takes.
     */
    private static UploadManager uploadManager(QiNiuConfig fileConfig){
        return new UploadManager(qiniuConfig(fileConfig));
    }
    private static UploadManager uploadManager(Configuration configuration){
        return new UploadManager(configuration);
    }

    private static Auth auth(QiNiuConfig fileConfig) {
        return Auth.create(fileConfig.getAccessKey(), fileConfig.getSecretKey());
    }
    private static BucketManager bucketManager(QiNiuConfig fileConfig){
        return new BucketManager(auth(fileConfig), qiniuConfig(fileConfig));
    }
    private static BucketManager bucketManager(Auth auth, Configuration qiniuConfig) {
        return new BucketManager(auth, qiniuConfig);
    }


    public static void deleteQiNiuClient(Long fileStorageId) {
        try {
            // Failures are logged and swallowed so callers never see an exception from removing
            // the cache entry.
            OssCache.qiNiuClientCache.remove(fileStorageId);
        }catch (Exception e){
            log.error("删除七牛 client cache 失败 fileStorageId {}",fileStorageId,e);
        }

    }
}
