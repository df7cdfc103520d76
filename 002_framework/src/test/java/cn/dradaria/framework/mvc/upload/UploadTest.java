/*
 * Tests Upload against hand-built multipart bodies in a mock request. body() writes a "title"
 * field and a "file" part around raw bytes, upload() wraps it with an optional Content-Range
 * header, and save() writes into an "up" folder under a JUnit temporary folder with an
 * allowFileSize of 100. The cases cover byte-exact saving, existing names (refused, overwritten or
 * renamed), refusal by type, size, range and path, and a file assembled from two Content-Range
 * slices. The rule gives each test its own temporary folder.
 */
package cn.dradaria.framework.mvc.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;

public class UploadTest {
    /**
     * The same boundary is set in the content type and written in the body; it must not occur
     * inside any part's data.
     */
    private static final String BOUNDARY = "----b0undary42";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A multipart body: a "title" field, then a file part "file". */
    private static byte[] body(String filename, byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header lines end in CRLF and a blank line separates each part's headers from its
        // content; the CRLF before the closing delimiter belongs to the delimiter, so the saved
        // file must equal data exactly.
        out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nhello\r\n"
                + "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                + filename + "\"\r\nContent-Type: text/plain\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(data);
        out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private static Upload upload(byte[] body, String contentRange) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/upload");
        request.setContentType("multipart/form-data; boundary=" + BOUNDARY);
        request.setContent(body);
        // "q" is a request parameter outside the multipart body; the first test reads it back
        // through getParameter.
        request.addParameter("q", "1");
        if (contentRange != null) {
            request.addHeader("Content-Range", contentRange);
        }
        return new Upload(request);
    }

    private String save(Upload upload) throws Exception {
        String dir = new File(tmp.getRoot(), "up").getPath();
        upload.save(dir, 100);
        return dir;
    }

    /**
     * Any exception of another class is rethrown, so an unexpected error fails the test with its
     * own trace instead of passing as a refusal.
     */
    private void assertRefused(Class<? extends Exception> expected, Upload upload, int allowFileSize) throws Exception {
        try {
            upload.save(new File(tmp.getRoot(), "up").getPath(), allowFileSize);
            fail("must be refused with " + expected.getSimpleName());
        } catch (Exception e) {
            if (!expected.isInstance(e)) {
                throw e;
            }
        }
    }

    @Test
    public void savesFieldsAndFileByteForByte() throws Exception {
        // CR, LF, a 0xFF byte and a trailing CR are included so that any line-ending handling or
        // charset decoding of the file part would change the saved bytes.
        byte[] data = {0, 1, '\r', '\n', (byte) 0xFF, '\n', 'x', '\r'};
        Upload upload = upload(body("a.txt", data), null);
        String dir = save(upload);

        assertEquals("1", upload.getParameter("q"));
        assertEquals("hello", upload.getParameters().get("title"));
        UploadFile file = upload.getUploadFile("file");
        assertEquals("file", file.getName());
        assertEquals("text/plain", file.getContentType());
        assertEquals("a.txt", file.getOriginalFilename());
        // Without renaming, the stored name is the original name, and the file lands directly in
        // the "up" folder.
        assertEquals("a.txt", file.getFilename());
        assertEquals(new File(dir, "a.txt").getCanonicalFile(), file.getFile().getCanonicalFile());
        assertArrayEquals(data, Files.readAllBytes(file.getFile().toPath()));
        assertTrue(upload.isUploadCompleted());
    }

    @Test
    public void existingNameRefusedReplacedOrRenamed() throws Exception {
        save(upload(body("a.txt", "first".getBytes()), null));
        // Saving a second file under a name that already exists in the folder raises
        // FileAlreadyExistsException by default.
        try {
            save(upload(body("a.txt", "second".getBytes()), null));
            fail("an existing file must not be written again");
        } catch (FileAlreadyExistsException expected) {
        }

        Upload overwrite = upload(body("a.txt", "2nd".getBytes()), null);
        // With overwrite on, the same name is written again and its contents replaced.
        overwrite.setOverwriteFile(true);
        save(overwrite);
        assertEquals("2nd", new String(Files.readAllBytes(overwrite.getUploadFile("file").getFile().toPath())));

        Upload rename = upload(body("r.txt", "third".getBytes()), null);
        rename.setAutoRenameFile(true);
        String dir = save(rename);
        UploadFile file = rename.getUploadFile("file");
        // The renamed file is 32 lowercase hex characters plus the original extension, and no file
        // under the original name is created.
        assertTrue(file.getFilename(), file.getFilename().matches("[0-9a-f]{32}\\.txt"));
        assertEquals(new File(dir, file.getFilename()).getCanonicalFile(), file.getFile().getCanonicalFile());
        assertEquals("third", new String(Files.readAllBytes(file.getFile().toPath())));
        assertFalse(new File(dir, "r.txt").exists());
    }

    @Test
    public void refusesWrongTypeTooLargeBadRangeAndEscape() throws Exception {
        Upload typed = upload(body("a.txt", "x".getBytes()), null);
        // Allowed types are listed as extensions without the dot.
        typed.setSupportFileTypes(new String[] {"png", "jpg"});
        try {
            save(typed);
            fail("txt is not among the supported types");
        } catch (FileTypeNotSupportedException expected) {
        }

        try {
            // A 3000-byte file with an allowFileSize of 2 is refused; this save targets the temp
            // root itself.
            upload(body("b.txt", new byte[3000]), null).save(tmp.getRoot().getPath(), 2);
            fail("3000 bytes are over 2 KB");
        } catch (FileTooLargeException expected) {
        }

        try {
            // "x" is not a number, so the range header is rejected.
            save(upload(body("c.txt", "x".getBytes()), "bytes x-4/10"));
            fail("a non-numeric range must be refused");
        } catch (IllegalRequestException expected) {
        }
        // A start of 9 after an end of 5 is refused, and a declared total of 1000000 is refused by
        // size even though the body carries only one byte.
        assertRefused(IllegalRequestException.class, upload(body("c.txt", "x".getBytes()), "bytes 9-5/10"), 100);
        assertRefused(FileTooLargeException.class, upload(body("c.txt", "x".getBytes()), "bytes 0-999999/1000000"), 100);

        // a request of unknown length (chunked) is held to the limit while its file is written
        MockHttpServletRequest chunked = new MockHttpServletRequest("POST", "/upload") {
            @Override
            public int getContentLength() {
                // -1 means the length is unknown, so the header gives no size to check in advance.
                return -1;
            }
        };
        chunked.setContentType("multipart/form-data; boundary=" + BOUNDARY);
        chunked.setContent(body("d.txt", new byte[4000]));
        assertRefused(FileTooLargeException.class, new Upload(chunked), 2);

        try {
            // "../evil.txt" would resolve outside the "up" folder; the assertion after the catch
            // checks that nothing was written beside it.
            save(upload(body("../evil.txt", "x".getBytes()), null));
            fail("a name outside the upload folder must be refused");
        } catch (UploadException expected) {
        }
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }

    @Test
    public void contentRangeSlicesAreWrittenAtTheirOffsets() throws Exception {
        // Slice 0-4 of a 10-byte total leaves the upload incomplete; slice 5-9 ends at total minus
        // one, which completes it.
        Upload first = upload(body("s.txt", "01234".getBytes()), "bytes 0-4/10");
        save(first);
        assertFalse(first.isUploadCompleted());

        Upload last = upload(body("s.txt", "56789".getBytes()), "bytes 5-9/10");
        save(last);
        assertTrue(last.isUploadCompleted());
        // without a Filedata field the name is the original name, the total size and the type's extension
        assertEquals("s.txt-10.txt", last.getUploadFile("file").getFilename());
        // Both slices end up in one file in offset order.
        assertEquals("0123456789", new String(Files.readAllBytes(last.getUploadFile("file").getFile().toPath())));

        // a body that ends before its slice does is no complete upload
        assertRefused(FileSliceException.class, upload(body("t.txt", "01234".getBytes()), "bytes 0-99/100"), 100);
    }
}
