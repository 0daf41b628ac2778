/*
 * Boots a Spring application that scans both the SDK and the example packages, and defines one
 * bean: a map from storage id to storage settings, read from the JSON array in classpath
 * storages.json. For each entry the loop tests the storage kind in a fixed order (MinIO, QiNiu,
 * FTP) and calls the matching SDK registration, so later requests can reach that storage by id.
 * Entries that match none of the three, such as local disk storages, are only put in the map.
 */
package cn.veltavel.cat.file.example;

import cn.veltavel.cat.file.sdk.bean.FileStorage;
import cn.veltavel.cat.file.sdk.core.OssCache;
import cn.veltavel.cat.file.sdk.core.minio.MinioUtils;
import cn.veltavel.cat.file.sdk.core.qiniu.QiNiuUtils;

import com.alibaba.fastjson2.JSON;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.Resource;

/**
 * 文件存储 SDK 的示例应用：扫描 SDK 的服务，读取存储配置并登记远程存储
 */
@SpringBootApplication(scanBasePackages = {"cn.veltavel.cat.file.sdk", "cn.veltavel.cat.file.example"})
public class ExampleApplication {

    private static final Logger log = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * 读取 storages.json 中的存储，按 SDK 的约定登记 MinIO、七牛和 FTP
     *
     * @param settings 存储配置文件
     * @return 存储 id 到存储的映射
     */
    @Bean
    public Map<Long, FileStorage> fileStorages(@Value("classpath:storages.json") Resource settings) throws IOException {
        // A LinkedHashMap keeps the order of the file; a repeated id replaces the earlier value
        // but keeps its first position, and its registration runs again.
        Map<Long, FileStorage> storages = new LinkedHashMap<>();
        for (FileStorage storage : JSON.parseArray(settings.getContentAsString(StandardCharsets.UTF_8), FileStorage.class)) {
            // Only the first kind that matches is registered; FTP entries get no client here and
            // are only cached by id in the shared FTP connect-info cache.
            if (storage.minioConfig()) {
                MinioUtils.createMinioClient(storage);
            } else if (storage.qiNiuConfig()) {
                QiNiuUtils.createQiNiuClient(storage);
            } else if (storage.ftpConfig()) {
                OssCache.ftpConnectInfoCache.put(storage.getId(), storage);
            }
            storages.put(storage.getId(), storage);
            log.info("存储《{}》id={} 已登记", storage.getName(), storage.getId());
        }
        return storages;
    }
}
