/*
 * Stand-in for the upload server; not part of the app. A small HTTP server on 127.0.0.1 (the port
 * given, or a free one with 0) that takes multipart POSTs at /upload, stores the files it receives
 * in a folder, and answers one JSON object computed from what it got:
 * {"parts":[{"name", "filename", "size", "contentType"}, ...]}, with "value" for a text part.
 * A request that is not a multipart POST gets 400; any other path gets 404.
 */
package upload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadServer implements Closeable {
    private static final Pattern BOUNDARY = Pattern.compile("^multipart/form-data;.*boundary=\"?([^\";]+)\"?");
    private final HttpServer server;
    private final File storeFolder;

    public UploadServer(int port, File storeFolder) throws IOException {
        this.storeFolder = storeFolder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/upload", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY.matcher(type == null ? "" : type);
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            if (!"POST".equals(exchange.getRequestMethod()) || !boundary.find()) {
                answer(exchange, 400, new JSONObject().put("error", "not a multipart POST"));
                return;
            }
            answer(exchange, 200, new JSONObject().put("parts", parts(body, boundary.group(1))));
        } catch (JSONException e) {
            answer(exchange, 500, new JSONObject());
        }
    }

    private JSONArray parts(byte[] body, String boundary) throws IOException, JSONException {
        JSONArray parts = new JSONArray();
        byte[] dashBoundary = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int first = indexOf(body, dashBoundary, 0);
        // end is just past a delimiter: "--" there closes the body, a line break opens a part.
        int end = first < 0 ? -1 : first + dashBoundary.length;
        while (end >= 0 && end + 2 <= body.length && body[end] != '-') {
            int headersStart = end + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (next < 0)
                break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next);
            JSONObject part = new JSONObject().put("name", header(headers, "[; ]name=\"([^\"]*)\""))
                    .put("size", content.length)
                    .put("contentType", header(headers, "(?i)Content-Type:\\s*([^\r\n]+)"));
            String filename = header(headers, "filename=\"([^\"]*)\"");
            if (filename != null) {
                part.put("filename", filename);
                Files.write(new File(storeFolder, new File(filename).getName()).toPath(), content);
            } else {
                part.put("value", new String(content, StandardCharsets.UTF_8));
            }
            parts.put(part);
            end = next + delimiter.length;
        }
        return parts;
    }

    private static String header(String headers, String pattern) {
        Matcher matcher = Pattern.compile(pattern).matcher(headers);
        return matcher.find() ? matcher.group(1).trim() : null;
    }

    private static int indexOf(byte[] data, byte[] wanted, int from) {
        for (int i = Math.max(from, 0); i <= data.length - wanted.length; i++) {
            int j = 0;
            while (j < wanted.length && data[i + j] == wanted[j])
                j++;
            if (j == wanted.length)
                return i;
        }
        return -1;
    }

    private static void answer(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
