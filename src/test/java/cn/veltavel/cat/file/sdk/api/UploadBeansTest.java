/*
 * Checks the validation rules and the setter normalisation of the upload request beans with a
 * plain validator, without Spring. violations() flattens each violation to "property:message", so
 * each test can compare whole expected sets. The remaining tests call setters case by case and
 * read the stored values back.
 */
package cn.veltavel.cat.file.sdk.api;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 上传请求对象：校验规则、子目录与文件名规则
 */
class UploadBeansTest {

    /**
     * One validator from the default provider, shared by every test.
     */
    static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();

    static Set<String> violations(Object bean) {
        return VALIDATOR.validate(bean).stream()
                .map(v -> v.getPropertyPath() + ":" + v.getMessage()).collect(Collectors.toSet());
    }

    static UploadFile uploadFile(String bucket) {
        UploadFile upload = new UploadFile();
        upload.setBucket(bucket);
        // A one-byte file is set, so only the bucket can produce a violation.
        upload.setFile(new MockMultipartFile("file", "a.txt", "text/plain", new byte[]{1}));
        return upload;
    }

    @Test
    void bucketMustBeGivenAndAtMost63Characters() {
        assertEquals(Set.of(), violations(uploadFile("b".repeat(63))));
        // A whitespace-only bucket counts as empty and gives only the not-empty message.
        assertEquals(Set.of("bucket:桶不能为空"), violations(uploadFile(" ")));
        // For 64 characters only the count and the property are checked, not the message text.
        Set<ConstraintViolation<UploadFile>> tooLong = VALIDATOR.validate(uploadFile("b".repeat(64)));
        assertEquals(1, tooLong.size());
        assertEquals("bucket", tooLong.iterator().next().getPropertyPath().toString());
    }

    @Test
    void uploadFilesNeedBucketAndFiles() {
        UploadFiles uploads = new UploadFiles();
        uploads.setFiles(List.of());
        // An empty files list counts as missing, just like the absent bucket.
        assertEquals(Set.of("bucket:桶不能为空", "files:文件不能为空"), violations(uploads));

        uploads.setBucket("b");
        // A bare UploadFileBase element passes, so no element-level constraint fires here.
        uploads.setFiles(List.of(new UploadFileBase()));
        assertEquals(Set.of(), violations(uploads));
    }

    @Test
    void childFolderIsNormalizedOnlyOnUploadFile() {
        UploadFile upload = new UploadFile();
        UploadFiles uploads = new UploadFiles();
        // null, "", "null" and "NULL" all become no child folder.
        for (String root : new String[]{null, "", "null", "NULL"}) {
            upload.setChildFolder(root);
            assertNull(upload.getChildFolder(), root);
        }
        upload.setChildFolder("a/b");
        // UploadFile adds a trailing slash once and keeps one that is already there.
        assertEquals("a/b/", upload.getChildFolder());
        upload.setChildFolder("a/b/");
        assertEquals("a/b/", upload.getChildFolder());

        // UploadFiles stores the value as given: "null" stays text, and no slash is added.
        uploads.setChildFolder("null");
        assertEquals("null", uploads.getChildFolder());
        uploads.setChildFolder("a/b");
        assertEquals("a/b", uploads.getChildFolder());
    }

    @Test
    void setFileNameDropsOnlyTheLastExtension() {
        UploadFileBase base = new UploadFileBase();
        // Only the last extension is removed; a name with only a leading dot, a name with no dot,
        // a blank name and null are kept as they are.
        String[][] cases = {{"a.b.txt", "a.b"}, {".env", ".env"}, {"report", "report"}, {" ", " "}, {null, null}};
        for (String[] c : cases) {
            base.setFileName(c[0]);
            assertEquals(c[1], base.getFileName());
        }
    }
}
