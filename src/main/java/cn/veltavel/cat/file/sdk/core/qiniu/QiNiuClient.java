/*
 * Groups the Qiniu SDK upload manager, bucket manager and auth objects in one holder; Lombok
 * generates its getters, setters and toString.
 */
package cn.veltavel.cat.file.sdk.core.qiniu;

import com.qiniu.storage.BucketManager;
import com.qiniu.storage.UploadManager;
import com.qiniu.util.Auth;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class QiNiuClient {

    private UploadManager uploadManager;

    private BucketManager bucketManager;

    private Auth auth;

}
