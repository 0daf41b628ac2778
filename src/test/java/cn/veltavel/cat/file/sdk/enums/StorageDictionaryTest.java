/*
 * Checks value lookups on StorageDict and StorageMaster, the storage-type predicates of FileIndex
 * and FileStorage, that Jackson writes long ids as strings, and that each FileExceptionCode
 * constant carries the code and message of the FileExceptionCodeEnums entry of the same name.
 */
package cn.veltavel.cat.file.sdk.enums;

import cn.veltavel.cat.file.sdk.bean.FileIndex;
import cn.veltavel.cat.file.sdk.bean.FileStorage;
import cn.veltavel.cat.file.sdk.exception.FileExceptionCode;
import cn.veltavel.cat.file.sdk.exception.FileExceptionCodeEnums;

import cn.veltavel.jdevelops.result.exception.ExceptionCode;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 存储字典、存储类型判断、JSON 中的 id 与异常码
 */
class StorageDictionaryTest {

    @Test
    void fromValueFindsKnownAndRefusesUnknown() {
        assertEquals(StorageDict.FTP_STORAGE, StorageDict.fromValue("60"));
        // Unknown and null values both throw IllegalArgumentException rather than returning null.
        assertThrows(IllegalArgumentException.class, () -> StorageDict.fromValue("70"));
        assertThrows(IllegalArgumentException.class, () -> StorageDict.fromValue(null));
        assertEquals(StorageMaster.SLAVE, StorageMaster.fromValue(0));
        assertThrows(IllegalArgumentException.class, () -> StorageMaster.fromValue(2));
    }

    @Test
    void storageChecksMatchExactlyOneDictValue() {
        FileIndex index = new FileIndex();
        FileStorage storage = new FileStorage();
        index.setStorage("20");
        storage.setStorage("40");
        // Index storage "20" makes only minioStorage true; storage "40" makes only qiNiuConfig
        // true.
        assertEquals(List.of(false, true, false, false),
                List.of(index.localStorage(), index.minioStorage(), index.qiNiuStorage(), index.ftpStorage()));
        assertEquals(List.of(false, false, true, false, false, false), List.of(storage.localConfig(),
                storage.minioConfig(), storage.qiNiuConfig(), storage.ftpConfig(), storage.aliyunConfig(), storage.s3Config()));
        index.setStorage(null);
        // A null storage value throws instead of counting as not local.
        assertThrows(NullPointerException.class, index::localStorage);
    }

    @Test
    void idsAreWrittenAsJsonStrings() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        FileIndex index = new FileIndex();
        // 9007199254740993 is 2^53 + 1, the smallest positive integer a JavaScript double cannot
        // hold, so it only survives a JavaScript client when written as a string.
        index.setId(9007199254740993L);
        index.setStorageId(5L);
        FileStorage storage = new FileStorage();
        storage.setId(9007199254740993L);

        String indexJson = mapper.writeValueAsString(index);
        assertTrue(indexJson.contains("\"id\":\"9007199254740993\""), indexJson);
        // storageId stays a plain JSON number; only the id fields are written as strings.
        assertTrue(indexJson.contains("\"storageId\":5"), indexJson);
        assertTrue(mapper.writeValueAsString(storage).contains("\"id\":\"9007199254740993\""));
        // Reading the string form back must give the exact long again.
        assertEquals(9007199254740993L, mapper.readValue(indexJson, FileIndex.class).getId());
    }

    @Test
    void exceptionCodesAgreeWithTheirEnum() throws Exception {
        for (FileExceptionCodeEnums e : FileExceptionCodeEnums.values()) {
            // getField throws NoSuchFieldException when no public static constant has the enum's
            // name, which fails the test.
            ExceptionCode code = (ExceptionCode) FileExceptionCode.class.getField(e.name()).get(null);
            assertEquals(e.getCode(), code.getCode());
            assertEquals(e.getMsg(), code.getMessage());
        }
    }
}
