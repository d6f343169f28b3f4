/*
 * Checks MultipartParamsBuilder. The name-value list keeps the map's order, drops null, empty and
 * whitespace-only values, and comes back empty for a null map. The multipart entity form-encodes
 * text values and names each file part upload_files_N, with a content type taken from the file
 * name.
 */
package com.daltedor.apper.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.apache.http.entity.mime.MultipartEntity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultipartParamsBuilderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pairsDropBlankValuesAndKeepOrder() {
        // LinkedHashMap keeps insertion order, so the expected string can also check ordering.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("z", "1");
        params.put("none", null);
        params.put("empty", "");
        params.put("blank", " \t");
        params.put("a", "2");
        assertEquals("[z=1, a=2]", MultipartParamsBuilder.buildNameValuePair(params).toString());
        assertTrue(MultipartParamsBuilder.buildNameValuePair(null).isEmpty());
    }

    @Test
    public void entityEncodesTextAndNamesFilesWithTheirTypes() throws Exception {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("memo", "a b&c");
        // Unlike the pair list, the entity keeps a null value, as an empty part.
        params.put("none", null);
        ArrayList<File> files = new ArrayList<File>(Arrays.asList(tmp.newFile("clip.mp4"), tmp.newFile("noextension")));
        MultipartEntity entity = MultipartParamsBuilder.buildMultipartEntity(params, files);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);
        String body = out.toString("UTF-8");

        // a b&c is form-encoded: the space becomes + and & becomes %26.
        assertTrue(body, body.contains("name=\"memo\"\r\n\r\na+b%26c\r\n"));
        assertTrue(body, body.contains("name=\"none\"\r\n\r\n\r\n"));
        assertTrue(body, body.contains("name=\"upload_files_0\"; filename=\"clip.mp4\"\r\nContent-Type: video/mp4"));
        // A file with no extension is sent as image/jpeg.
        assertTrue(body, body.contains("name=\"upload_files_1\"; filename=\"noextension\"\r\nContent-Type: image/jpeg"));
    }
}
