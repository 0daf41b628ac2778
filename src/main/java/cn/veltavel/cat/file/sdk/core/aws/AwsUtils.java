/*
 * An S3 helper class whose only member is a static logger.
 */
package cn.veltavel.cat.file.sdk.core.aws;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AWS S3 工具类
 */
public class AwsUtils {
    private final static Logger LOG = LoggerFactory.getLogger(AwsUtils.class);

}
