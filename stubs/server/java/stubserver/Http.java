// Part of the stand-in for the app's backend (which cannot be had here): request parsing and response writing.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Http {
    private Http() {}

    /** Thrown by handlers to answer with {"msg": ...}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        Fail(int status, String msg) { super(msg); this.status = status; }
    }

    record Part(String filename, String contentType, byte[] data) {}

    static final class Request {
        final HttpExchange ex;
        final String method;
        final List<String> segments = new ArrayList<>();
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, Part> files = new LinkedHashMap<>();

        Request(HttpExchange ex) throws IOException {
            this.ex = ex;
            this.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            for (String s : ex.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) segments.add(decode(s));
            }
            parseForm(ex.getRequestURI().getRawQuery(), params);
            readBody();
        }

        String param(String name) { return params.get(name); }

        String cookie(String name) {
            for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
                for (String pair : header.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0 && pair.substring(0, eq).trim().equals(name)) return pair.substring(eq + 1).trim();
                }
            }
            return null;
        }

        private void readBody() throws IOException {
            if (method.equals("GET") || method.equals("HEAD")) return;
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            if (body.length == 0) return;
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                String boundary = headerParam(type, "boundary");
                if (boundary == null) throw new Fail(400, "Multipart body without boundary");
                parseMultipart(body, boundary);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            if (pos < 0) throw new Fail(400, "Malformed multipart body");
            pos += delim.length;
            while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
                pos = skipLine(body, pos);
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
                if (headerEnd < 0) throw new Fail(400, "Malformed multipart part");
                String headers = new String(body, pos, headerEnd - pos, StandardCharsets.UTF_8);
                int start = headerEnd + 4;
                int end = indexOf(body, next, start);
                if (end < 0) throw new Fail(400, "Unterminated multipart part");
                String disposition = "", partType = null;
                for (String line : headers.split("\r\n")) {
                    int colon = line.indexOf(':');
                    if (colon < 0) continue;
                    String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                    if (key.equals("content-disposition")) disposition = line.substring(colon + 1);
                    if (key.equals("content-type")) partType = line.substring(colon + 1).trim();
                }
                String name = headerParam(disposition, "name");
                String filename = headerParam(disposition, "filename");
                byte[] data = java.util.Arrays.copyOfRange(body, start, end);
                if (name != null) {
                    if (filename != null) files.put(name, new Part(filename, partType, data));
                    else params.put(name, new String(data, StandardCharsets.UTF_8));
                }
                pos = end + next.length;
            }
        }
    }

    private static final Pattern HEADER_PARAM = Pattern.compile("(?i)(?:^|;)\\s*([a-z*-]+)\\s*=\\s*(\"([^\"]*)\"|[^;]*)");

    static String headerParam(String header, String name) {
        Matcher m = HEADER_PARAM.matcher(header);
        while (m.find()) {
            if (m.group(1).equalsIgnoreCase(name)) return m.group(3) != null ? m.group(3) : m.group(2).trim();
        }
        return null;
    }

    static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    /** Form decoding: "+" is a space, %XX are UTF-8 bytes. */
    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            if (hay[i] != needle[0]) continue;
            for (int j = 1; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static int skipLine(byte[] b, int pos) {
        while (pos < b.length && b[pos] != '\n') pos++;
        return pos + 1;
    }

    // ---- responses ----

    static void json(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        if (status == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Cookie realm=\"songshare\", name=\"remember_me_token\"");
        send(ex, status, bytes);
    }

    private static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : bytes.length == 0 ? -1 : bytes.length);
        if (!head && bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    interface Source {
        InputStream open() throws IOException;
    }

    static void file(HttpExchange ex, Path file, String contentType) throws IOException {
        ranged(ex, contentType, Files.size(file), () -> Files.newInputStream(file));
    }

    static void bytes(HttpExchange ex, byte[] data, String contentType) throws IOException {
        ranged(ex, contentType, data.length, () -> new ByteArrayInputStream(data));
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    /** Serves a whole body or one byte range of it (206), as media players ask. */
    static void ranged(HttpExchange ex, String contentType, long size, Source source) throws IOException {
        var h = ex.getResponseHeaders();
        h.set("Content-Type", contentType);
        h.set("Accept-Ranges", "bytes");
        h.set("Cache-Control", "public, max-age=3600");
        long start = 0, end = size - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                if (m.group(1).isEmpty()) {
                    start = Math.max(0, size - Long.parseLong(m.group(2)));
                } else {
                    start = Long.parseLong(m.group(1));
                    if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
                }
                if (start >= size || start > end) {
                    h.set("Content-Range", "bytes */" + size);
                    ex.sendResponseHeaders(416, -1);
                    ex.close();
                    return;
                }
                status = 206;
                h.set("Content-Range", "bytes " + start + "-" + end + "/" + size);
            }
        }
        long length = end - start + 1;
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD") || length <= 0) {
            h.set("Content-Length", String.valueOf(Math.max(length, 0)));
            ex.sendResponseHeaders(status, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(status, length);
        try (InputStream in = source.open(); OutputStream out = ex.getResponseBody()) {
            in.skipNBytes(start);
            byte[] buf = new byte[64 * 1024];
            long left = length;
            while (left > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) break;
                out.write(buf, 0, n);
                left -= n;
            }
        } catch (IOException e) {
            // the player closed the connection early: normal when it seeks
        }
        ex.close();
    }

    private static final Map<String, String> TYPES = Map.ofEntries(
            Map.entry("mp4", "video/mp4"), Map.entry("m4v", "video/mp4"), Map.entry("3gp", "video/3gpp"),
            Map.entry("webm", "video/webm"), Map.entry("mkv", "video/x-matroska"), Map.entry("mov", "video/quicktime"),
            Map.entry("mp3", "audio/mpeg"), Map.entry("m4a", "audio/mp4"), Map.entry("ogg", "audio/ogg"),
            Map.entry("wav", "audio/wav"), Map.entry("png", "image/png"), Map.entry("jpg", "image/jpeg"),
            Map.entry("jpeg", "image/jpeg"), Map.entry("gif", "image/gif"), Map.entry("webp", "image/webp"));

    static String contentTypeFor(String filename) {
        String ext = filename.substring(filename.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return TYPES.getOrDefault(ext, "application/octet-stream");
    }
}
