// Part of the stand-in for the app's backend (which cannot be had here): media URLs, stored uploads and generated images.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Media {
    /** Song media keys and the file names they are served under. */
    static final Map<String, String> SONG_FILES = Map.of("original", "video", "hd", "hd_video", "sd", "sd_video", "audio", "audio");

    final String base;
    final Path uploadDir;
    final Store store;
    private final Map<String, byte[]> generated = new ConcurrentHashMap<>();

    Media(String base, Path uploadDir, Store store) {
        this.base = base;
        this.uploadDir = uploadDir;
        this.store = store;
    }

    // ---- URLs handed out in JSON ----

    String songFileUrl(Store.Song s, String key) {
        Path p = s.media.get(key);
        return p == null ? null : base + "/media/songs/" + s.code + "/" + SONG_FILES.get(key) + ext(p);
    }

    String coverUrl(Store.Song s, String size) {
        Path p = s.media.get("image");
        return base + "/media/songs/" + s.code + "/cover_" + size + (p == null ? ".png" : ext(p));
    }

    String avatarUrl(Store.User u, String size) {
        return base + "/media/users/" + u.code + "/" + size + (u.image == null ? ".png" : ext(u.image));
    }

    String bannerUrl(String name) {
        return base + "/media/banners/" + name + ".png";
    }

    private static String ext(Path p) {
        String n = p.getFileName().toString();
        return n.contains(".") ? n.substring(n.lastIndexOf('.')).toLowerCase(Locale.ROOT) : "";
    }

    // ---- serving: /media/songs/{code}/{file}, /media/users/{code}/{size}, /media/banners/{name}.png, /manual/video_en.mp4 ----

    void serve(HttpExchange ex, List<String> seg) throws IOException {
        Path file = null;
        String imageKey = null;
        int size = 320;
        synchronized (store) {
            if (seg.size() == 2 && seg.get(0).equals("manual") && seg.get(1).equals("video_en.mp4")) {
                file = store.promoVideo;
            } else if (seg.size() == 4 && seg.get(0).equals("media")) {
                String name = stripExt(seg.get(3));
                if (seg.get(1).equals("songs") && store.songs.containsKey(seg.get(2))) {
                    Store.Song s = store.songs.get(seg.get(2));
                    for (Map.Entry<String, String> e : SONG_FILES.entrySet()) {
                        if (e.getValue().equals(name)) file = s.media.get(e.getKey());
                    }
                    if (name.equals("cover_hd") || name.equals("cover_medium")) {
                        file = s.media.get("image");
                        imageKey = "song:" + s.code;
                        size = name.equals("cover_hd") ? 480 : 160;
                    }
                } else if (seg.get(1).equals("users") && store.userByCode(seg.get(2)) != null
                        && List.of("hd", "medium", "sd", "blurred").contains(name)) {
                    Store.User u = store.userByCode(seg.get(2));
                    file = u.image;
                    imageKey = (name.equals("blurred") ? "blurred:" : "user:") + u.code;
                    size = name.equals("hd") ? 480 : name.equals("medium") ? 160 : 320;
                }
            } else if (seg.size() == 3 && seg.get(0).equals("media") && seg.get(1).equals("banners")) {
                imageKey = "banner:" + stripExt(seg.get(2));
                size = 0;
            }
        }
        if (file != null && Files.isRegularFile(file)) {
            Http.file(ex, file, Http.contentTypeFor(file.getFileName().toString()));
        } else if (imageKey != null && file == null) {
            Http.bytes(ex, image(imageKey, size), "image/png");
        } else {
            Http.json(ex, 404, Json.obj("msg", "Not found"));
        }
    }

    private static String stripExt(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /** A plain solid-colour PNG whose colour follows from the key; size 0 is a 720x320 banner. */
    byte[] image(String key, int size) {
        return generated.computeIfAbsent(key + "@" + size, k -> {
            float hue = (key.substring(key.indexOf(':') + 1).hashCode() & 0xffff) / 65535f;
            boolean pale = key.startsWith("blurred:");
            Color c = Color.getHSBColor(hue, pale ? 0.25f : 0.55f, pale ? 0.95f : 0.85f);
            int w = size == 0 ? 720 : size, h = size == 0 ? 320 : size;
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            g.setColor(c);
            g.fillRect(0, 0, w, h);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }

    // ---- uploads ----

    /** Writes an uploaded part to target/stub-server/media/{code}/{name}.{ext}. */
    Path save(String code, String name, Http.Part part, String defaultExt) throws IOException {
        Path dir = uploadDir.resolve(code);
        Files.createDirectories(dir);
        Path p = dir.resolve(name + "." + extensionOf(part, defaultExt));
        Files.write(p, part.data());
        return p;
    }

    static String extensionOf(Http.Part part, String fallback) {
        String f = part.filename() == null ? "" : part.filename();
        if (f.contains(".")) {
            String ext = f.substring(f.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            if (!Http.contentTypeFor(ext).equals("application/octet-stream")) return ext;
        }
        String type = part.contentType() == null ? "" : part.contentType().toLowerCase(Locale.ROOT);
        for (String ext : List.of("mp4", "3gp", "webm", "mov", "mkv", "mp3", "m4a", "ogg", "wav", "png", "jpg", "gif", "webp")) {
            if (type.startsWith(Http.contentTypeFor(ext))) return ext;
        }
        return fallback;
    }

    void deleteUploads(String code) {
        Path dir = uploadDir.resolve(code);
        try (var files = Files.list(dir)) {
            for (Path p : (Iterable<Path>) files::iterator) Files.deleteIfExists(p);
            Files.deleteIfExists(dir);
        } catch (IOException e) {
            // nothing was uploaded for this song
        }
    }
}
