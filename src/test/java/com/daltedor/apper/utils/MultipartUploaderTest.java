/*
 * Posts one file and one text field through MultipartUploader to a local UploadServer, then checks
 * both the JSON reply that the uploader returns and the bytes that the server stored. A second
 * request to an unknown path must throw with a message carrying the 404 status.
 */
package com.daltedor.apper.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import upload.UploadServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultipartUploaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void postsTheFileAndParamsAndReturnsTheResponseText() throws Exception {
        File received = tmp.newFolder("received");
        File file = tmp.newFile("report.bin");
        // The 0xFF byte and the embedded CRLF check that binary bytes pass unchanged and that a
        // line break inside the file does not end the part early; there are seven bytes, hence
        // size 7.
        Files.write(file.toPath(), new byte[] {0, 1, 2, (byte) 0xFF, '\r', '\n', 7});
        // Port 0 lets the server pick a free port, and try-with-resources stops the server even
        // when an assertion fails.
        try (UploadServer server = new UploadServer(0, received)) {
            String response = new MultipartUploader().multipartRequest(server.url(),
                    Collections.singletonMap("title", "my report"), file.getPath(), "attachment", "application/octet-stream");

            JSONArray parts = new JSONObject(response).getJSONArray("parts");
            // The file part is expected first in the reply and the text field second.
            assertEquals("attachment", parts.getJSONObject(0).getString("name"));
            assertEquals("report.bin", parts.getJSONObject(0).getString("filename"));
            assertEquals(7, parts.getJSONObject(0).getInt("size"));
            assertEquals("application/octet-stream", parts.getJSONObject(0).getString("contentType"));
            assertEquals("my report", parts.getJSONObject(1).getString("value"));
            assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(received, "report.bin").toPath()));

            Exception refused = assertThrows(Exception.class, () -> new MultipartUploader().multipartRequest(
                    server.url().replace("/upload", "/missing"), Collections.<String, String>emptyMap(), file.getPath(), "f", "text/plain"));
            assertTrue(refused.getMessage(), refused.getMessage().startsWith("Failed to upload code:404"));
        }
    }
}
