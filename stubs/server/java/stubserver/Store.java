// Part of the stand-in for the app's backend (which cannot be had here): the in-memory state, loaded from the seed.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Every method is called with the Store's monitor held (see Api). */
final class Store {
    static final class User {
        String code, username, email, description, passwordHash;
        Path image;
    }

    static final class Song {
        String code, title, description;
        User user;
        List<String> tags = new ArrayList<>();
        /** Keys: original, hd, sd, audio, image. A missing key means "none". */
        final Map<String, Path> media = new HashMap<>();
        Instant createdAt, updatedAt;
        int plays;
    }

    record Like(User user, Song song, Instant at) {}
    record Follow(User follower, User followed, Instant at) {}
    record Comment(Song song, User user, String body, Instant at) {}

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Song> songs = new LinkedHashMap<>();
    final List<Like> likes = new ArrayList<>();
    final List<Follow> follows = new ArrayList<>();
    final List<Comment> comments = new ArrayList<>();
    final Map<String, User> sessions = new HashMap<>();
    final Map<String, User> devices = new LinkedHashMap<>();
    Path promoVideo;

    private final SecureRandom random = new SecureRandom();
    static final Pattern TAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");
    static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9_.-]{1,29}");

    // ---- seed ----

    @SuppressWarnings("unchecked")
    void load(Path seedFile) throws IOException {
        Path dir = seedFile.toAbsolutePath().getParent();
        Map<String, Object> seed = (Map<String, Object>) Json.parse(Files.readString(seedFile, StandardCharsets.UTF_8));
        Instant now = Instant.now();
        if (seed.get("promo_video") != null) promoVideo = seedPath(dir, seed.get("promo_video"));
        for (Object o : list(seed.get("users"))) {
            Map<String, Object> m = (Map<String, Object>) o;
            User u = createUser(str(m.get("email")), str(m.get("username")), str(m.get("password")));
            if (m.get("code") != null) u.code = str(m.get("code"));
            u.description = (String) m.get("description");
            u.image = seedPath(dir, m.get("image"));
            if (m.get("token") != null) sessions.put(str(m.get("token")), u);
        }
        for (Object o : list(seed.get("songs"))) {
            Map<String, Object> m = (Map<String, Object>) o;
            Song s = addSong(user(str(m.get("user"))), str(m.get("title")), (String) m.get("description"));
            if (m.get("code") != null) {
                songs.remove(s.code);
                s.code = str(m.get("code"));
                songs.put(s.code, s);
            }
            for (String key : List.of("original", "hd", "sd", "audio", "image")) {
                Path p = seedPath(dir, m.get(key));
                if (p != null) s.media.put(key, p);
            }
            s.createdAt = s.updatedAt = time(m, now);
            s.plays = m.get("plays") == null ? 0 : ((Number) m.get("plays")).intValue();
        }
        for (Object o : list(seed.get("follows"))) {
            Map<String, Object> m = (Map<String, Object>) o;
            User a = user(str(m.get("follower"))), b = user(str(m.get("followed")));
            if (a != b && findFollow(a, b) == null) follows.add(new Follow(a, b, time(m, now)));
        }
        for (Object o : list(seed.get("likes"))) {
            Map<String, Object> m = (Map<String, Object>) o;
            User u = user(str(m.get("user")));
            Song s = song(str(m.get("song")));
            if (findLike(u, s) == null) likes.add(new Like(u, s, time(m, now)));
        }
        for (Object o : list(seed.get("comments"))) {
            Map<String, Object> m = (Map<String, Object>) o;
            comments.add(new Comment(song(str(m.get("song"))), user(str(m.get("user"))), str(m.get("body")), time(m, now)));
        }
        likes.sort(Comparator.comparing(Like::at));
        follows.sort(Comparator.comparing(Follow::at));
        comments.sort(Comparator.comparing(Comment::at));
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o == null ? List.of() : (List<Object>) o;
    }

    private static String str(Object o) {
        if (o == null) throw new IllegalArgumentException("seed: a required field is missing");
        return o.toString();
    }

    /** "age_hours" before now. */
    private static Instant time(Map<String, Object> m, Instant now) {
        if (m.get("age_hours") != null) return now.minus((long) (((Number) m.get("age_hours")).doubleValue() * 3600), ChronoUnit.SECONDS);
        return now;
    }

    private static Path seedPath(Path dir, Object rel) throws IOException {
        if (rel == null) return null;
        Path p = dir.resolve(rel.toString()).normalize();
        if (!Files.isRegularFile(p)) throw new IOException("seed: no such media file " + p);
        return p;
    }

    // ---- lookups ----

    User user(String username) {
        User u = username == null ? null : users.get(username.toLowerCase(Locale.ROOT));
        if (u == null) throw new Http.Fail(404, "Cannot find the user.");
        return u;
    }

    Song song(String code) {
        Song s = code == null ? null : songs.get(code);
        if (s == null) throw new Http.Fail(404, "Cannot find the song.");
        return s;
    }

    User userByEmail(String email) {
        if (email == null) return null;
        String e = email.trim();
        return users.values().stream().filter(u -> u.email.equalsIgnoreCase(e)).findFirst().orElse(null);
    }

    User userByCode(String code) {
        return users.values().stream().filter(u -> u.code.equals(code)).findFirst().orElse(null);
    }

    boolean usernameTaken(String username) {
        return users.containsKey(username.trim().toLowerCase(Locale.ROOT));
    }

    // ---- accounts ----

    String newCode(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    String newSession(User u) {
        String token = newCode(40);
        sessions.put(token, u);
        return token;
    }

    User createUser(String email, String username, String password) {
        email = email == null ? "" : email.trim();
        username = username == null ? "" : username.trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+")) throw new Http.Fail(400, "Please enter a valid email address.");
        if (userByEmail(email) != null) throw new Http.Fail(409, "Account already exists!");
        checkUsername(username, null);
        checkPassword(password);
        User u = new User();
        u.code = newCode(9);
        u.email = email;
        u.username = username;
        u.passwordHash = hash(password);
        users.put(username.toLowerCase(Locale.ROOT), u);
        return u;
    }

    /** Format, reserved names, and uniqueness unless it is only a change of case of self's name. */
    private void checkUsername(String username, User self) {
        if (!USERNAME.matcher(username).matches() || username.toLowerCase(Locale.ROOT).endsWith(".json")
                || username.equalsIgnoreCase("exist_check")) {
            throw new Http.Fail(400, "Usernames are 2 to 30 letters, digits, '_', '.' or '-'.");
        }
        if (usernameTaken(username) && users.get(username.toLowerCase(Locale.ROOT)) != self) {
            throw new Http.Fail(409, "This username is already taken.");
        }
    }

    private static void checkPassword(String password) {
        if (password == null || password.length() < 6) throw new Http.Fail(400, "Passwords need at least 6 characters.");
    }

    boolean passwordMatches(User u, String password) {
        return password != null && u.passwordHash.equals(hash(password));
    }

    private static String hash(String password) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    void changePassword(User u, String current, String password) {
        if (!passwordMatches(u, current)) throw new Http.Fail(401, "The current password is wrong.");
        checkPassword(password);
        u.passwordHash = hash(password);
    }

    void updateProfile(User u, String username, String description) {
        if (username != null && !username.trim().equals(u.username)) {
            checkUsername(username.trim(), u);
            users.remove(u.username.toLowerCase(Locale.ROOT));
            u.username = username.trim();
            users.put(u.username.toLowerCase(Locale.ROOT), u);
        }
        if (description != null) u.description = description;
    }

    // ---- follows and likes (idempotent) ----

    Follow findFollow(User follower, User followed) {
        if (follower == null) return null;
        for (Follow f : follows) if (f.follower() == follower && f.followed() == followed) return f;
        return null;
    }

    void follow(User follower, User followed) {
        if (follower == followed) throw new Http.Fail(422, "You cannot follow yourself.");
        if (findFollow(follower, followed) == null) follows.add(new Follow(follower, followed, Instant.now()));
    }

    void unfollow(User follower, User followed) {
        follows.removeIf(f -> f.follower() == follower && f.followed() == followed);
    }

    Like findLike(User u, Song s) {
        if (u == null) return null;
        for (Like l : likes) if (l.user() == u && l.song() == s) return l;
        return null;
    }

    void like(User u, Song s) {
        if (findLike(u, s) == null) likes.add(new Like(u, s, Instant.now()));
    }

    void unlike(User u, Song s) {
        likes.removeIf(l -> l.user() == u && l.song() == s);
    }

    // ---- songs ----

    Song addSong(User owner, String title, String description) {
        Song s = new Song();
        s.code = newCode(9);
        while (songs.containsKey(s.code)) s.code = newCode(9);
        s.user = owner;
        s.createdAt = s.updatedAt = Instant.now();
        edit(s, title, description == null ? "" : description);
        songs.put(s.code, s);
        return s;
    }

    void edit(Song s, String title, String description) {
        if (title != null) {
            if (title.isBlank()) throw new Http.Fail(422, "The title must not be empty.");
            s.title = title.trim();
        }
        if (description != null) {
            s.description = description;
            s.tags = tagsOf(description);
        }
        s.updatedAt = Instant.now();
    }

    static List<String> tagsOf(String text) {
        Map<String, String> tags = new LinkedHashMap<>();
        Matcher m = TAG.matcher(text);
        while (m.find()) tags.putIfAbsent(m.group(1).toLowerCase(Locale.ROOT), m.group(1));
        return new ArrayList<>(tags.values());
    }

    void deleteSong(Song s) {
        songs.remove(s.code);
        likes.removeIf(l -> l.song() == s);
        comments.removeIf(c -> c.song() == s);
    }

    // ---- counts ----

    int likeCount(Song s) { return (int) likes.stream().filter(l -> l.song() == s).count(); }
    int commentCount(Song s) { return (int) comments.stream().filter(c -> c.song() == s).count(); }
    int likesGiven(User u) { return (int) likes.stream().filter(l -> l.user() == u).count(); }
    int followerCount(User u) { return (int) follows.stream().filter(f -> f.followed() == u).count(); }
    int followingCount(User u) { return (int) follows.stream().filter(f -> f.follower() == u).count(); }
    int songCount(User u) { return (int) songs.values().stream().filter(s -> s.user == u).count(); }
    int receivedLikes(User u) { return (int) likes.stream().filter(l -> l.song().user == u).count(); }

    // ---- lists ----

    private List<Song> songsWhere(Predicate<Song> p, Comparator<Song> order) {
        return songs.values().stream().filter(p).sorted(order).collect(Collectors.toList());
    }

    static final Comparator<Song> NEWEST = Comparator.comparing((Song s) -> s.createdAt).reversed();

    Comparator<Song> popular() {
        return Comparator.comparingInt((Song s) -> likeCount(s)).thenComparingInt(s -> s.plays).reversed().thenComparing(NEWEST);
    }

    List<Song> topSongs() {
        return songsWhere(s -> true, popular()).stream().limit(100).collect(Collectors.toList());
    }

    List<Song> recentSongs() {
        return songsWhere(s -> true, NEWEST);
    }

    /** Today's song: one of the Top 100, a different one each day. */
    Song todaysSong() {
        List<Song> top = topSongs();
        if (top.isEmpty()) return null;
        long day = java.time.LocalDate.now().toEpochDay();
        return top.get((int) (day % Math.min(top.size(), 10)));
    }

    List<Song> uploadedBy(User u) {
        return songsWhere(s -> s.user == u, NEWEST);
    }

    List<Song> likedBy(User u) { return newestFirst(likes, l -> l.user() == u, Like::song); }
    List<User> followersOf(User u) { return newestFirst(follows, f -> f.followed() == u, Follow::follower); }
    List<User> followingsOf(User u) { return newestFirst(follows, f -> f.follower() == u, Follow::followed); }
    List<User> likersOf(Song s) { return newestFirst(likes, l -> l.song() == s, Like::user); }

    /** Distinct f(record) of the matching records, latest record first. */
    private static <T, R> List<R> newestFirst(List<T> records, Predicate<T> p, Function<T, R> f) {
        List<R> out = new ArrayList<>();
        for (int i = records.size() - 1; i >= 0; i--) {
            R r = f.apply(records.get(i));
            if (p.test(records.get(i)) && !out.contains(r)) out.add(r);
        }
        return out;
    }

    List<Song> followingUploads(User viewer) {
        if (viewer == null) return List.of();
        List<User> followed = followingsOf(viewer);
        return songsWhere(s -> followed.contains(s.user), NEWEST);
    }

    /** Songs liked by the people the viewer follows, most recently liked first. */
    List<Song> followingLikes(User viewer) {
        if (viewer == null) return List.of();
        List<User> followed = followingsOf(viewer);
        return newestFirst(likes, l -> followed.contains(l.user()), Like::song);
    }

    List<Song> taggedWith(String tag) {
        String t = stripHash(tag).toLowerCase(Locale.ROOT);
        return songsWhere(s -> s.tags.stream().anyMatch(x -> x.toLowerCase(Locale.ROOT).equals(t)), NEWEST);
    }

    /** Tags by the number of songs that carry them, most used first. */
    List<String> tagsByUse() {
        Map<String, String> display = new LinkedHashMap<>();
        Map<String, Integer> counts = new HashMap<>();
        for (Song s : recentSongs()) {
            for (String t : s.tags) {
                String key = t.toLowerCase(Locale.ROOT);
                display.putIfAbsent(key, t);
                counts.merge(key, 1, Integer::sum);
            }
        }
        return display.keySet().stream()
                .sorted(Comparator.comparing((String k) -> -counts.get(k)).thenComparing(k -> k))
                .map(display::get).collect(Collectors.toList());
    }

    List<User> mostFollowed() {
        return users.values().stream()
                .sorted(Comparator.comparingInt((User u) -> followerCount(u)).thenComparingInt(this::receivedLikes).reversed()
                        .thenComparing(u -> u.username.toLowerCase(Locale.ROOT)))
                .collect(Collectors.toList());
    }

    // ---- search: case-insensitive substring, prefix matches first ----

    static String stripHash(String q) {
        q = q == null ? "" : q.trim();
        return q.startsWith("#") ? q.substring(1) : q;
    }

    List<Song> searchSongs(String q) {
        return search(q, songsWhere(x -> true, popular()), x -> { List<String> w = new ArrayList<>(x.tags); w.add(0, x.title); return w; });
    }

    List<User> searchUsers(String q) { return search(q, mostFollowed(), u -> List.of(u.username)); }
    List<String> searchTags(String q) { return search(q, tagsByUse(), List::of); }

    /** Items one of whose words contains the query, those whose first word starts with it first. */
    private static <T> List<T> search(String query, List<T> ranked, Function<T, List<String>> words) {
        String q = stripHash(query).toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return List.of();
        return ranked.stream()
                .filter(x -> words.apply(x).stream().anyMatch(w -> w.toLowerCase(Locale.ROOT).contains(q)))
                .sorted(Comparator.comparing((T x) -> !words.apply(x).get(0).toLowerCase(Locale.ROOT).startsWith(q)))
                .collect(Collectors.toList());
    }
}
