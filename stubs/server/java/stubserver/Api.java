// Part of the stand-in for the app's backend (which cannot be had here): the routes and the JSON shapes that the app expects.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import stubserver.Http.Fail;
import stubserver.Store.Song;
import stubserver.Store.User;

final class Api implements HttpHandler {
    static final String COOKIE = "remember_me_token";
    /** Milliseconds and a colon offset, never "Z" (JSONParser.dateConvert needs it). */
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx").withZone(ZoneId.systemDefault());
    private static final int TEN_YEARS = 10 * 365 * 24 * 3600;

    private final Store store;
    private final Media media;

    Api(Store store, Media media) {
        this.store = store;
        this.media = media;
    }

    private record Reply(int status, Object body, String cookie) {
        Reply(Object body) { this(200, body, null); }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Http.Request r = new Http.Request(ex);
            List<String> seg = r.segments;
            String first = seg.isEmpty() ? "" : seg.get(0);
            if (first.equals("api")) {
                List<String> path = new ArrayList<>(seg.subList(1, seg.size()));
                if (!path.isEmpty()) {
                    String last = path.get(path.size() - 1);
                    if (last.endsWith(".json")) path.set(path.size() - 1, last.substring(0, last.length() - 5));
                }
                Reply reply;
                synchronized (store) {
                    reply = api(r, path);
                }
                if (reply.cookie != null) {
                    String expires = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneId.of("GMT")).plusSeconds(TEN_YEARS));
                    ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + reply.cookie + "; Path=/; Max-Age=" + TEN_YEARS + "; Expires=" + expires);
                }
                Http.json(ex, reply.status, reply.body);
            } else if (first.equals("media") || first.equals("manual")) {
                media.serve(ex, seg);
            } else {
                Http.json(ex, 404, Json.obj("msg", "Not found"));
            }
        } catch (Fail f) {
            Http.json(ex, f.status, Json.obj("msg", f.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            Http.json(ex, 500, Json.obj("msg", "Sorry, something went wrong on the server."));
        } finally {
            System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getResponseCode());
            ex.close();
        }
    }

    /** Routes on "METHOD path", with the {username}, {code} or {tag} segment written as "*". */
    private Reply api(Http.Request r, List<String> p) throws IOException {
        User me = store.sessions.get(r.cookie(COOKIE));
        List<String> shape = new ArrayList<>(p);
        if (p.size() >= 2 && List.of("users", "songs", "tags").contains(p.get(0)) && !p.get(1).equals("exist_check")) shape.set(1, "*");
        String route = r.method + " " + String.join("/", shape);
        switch (route) {
            case "POST session": return login(r);
            case "POST devices":
                String token = r.param("token");
                if (token == null || token.isBlank()) throw new Fail(400, "The device token is missing.");
                store.devices.put(token, me);
                return new Reply(Json.data("token", token));
            case "GET home": return home(me);
            case "GET home/top_songs": return songs(store.topSongs(), me);
            case "GET home/recent_songs": return songs(store.recentSongs(), me);
            case "GET home/following_artists_uploaded_songs": return songs(store.followingUploads(me), me);
            case "GET home/following_artists_liked_songs": return songs(store.followingLikes(me), me);
            case "GET discover": return discover(me);
            case "GET search": case "GET search/songs": case "GET search/artists": case "GET search/tags":
                return search(p.size() == 1 ? "all" : p.get(1), r.param("query"), me);
            case "GET tags/*": return songs(store.taggedWith(p.get(1)), me);
            case "POST users":
                User created = store.createUser(r.param("email"), r.param("username"), r.param("password"));
                return new Reply(201, Json.data("user", user(created, created)), null);
            case "POST users/exist_check": return existCheck(r.param("key"), r.param("value"));
            case "POST songs": return upload(r, requireLogin(me));
            default: break;
        }
        if (route.contains(" users/*")) {
            User u = store.user(p.get(1));
            switch (route) {
                case "GET users/*": return new Reply(Json.data("user", user(u, me)));
                case "GET users/*/uploaded": return songs(store.uploadedBy(u), me);
                case "GET users/*/liked": return songs(store.likedBy(u), me);
                case "GET users/*/followers": return users(store.followersOf(u), me);
                case "GET users/*/followings": return users(store.followingsOf(u), me);
                case "POST users/*/follow": store.follow(requireLogin(me), u); break;
                case "DELETE users/*/follow": store.unfollow(requireLogin(me), u); break;
                case "PUT users/*":
                    ownAccount(u, me);
                    store.updateProfile(u, r.param("username"), r.param("description"));
                    break;
                case "PUT users/*/password":
                    ownAccount(u, me);
                    store.changePassword(u, r.param("current_password"), r.param("password"));
                    break;
                default: throw notFound(route);
            }
            return new Reply(Json.data("user", user(u, me)));
        }
        if (route.contains(" songs/*")) {
            Song s = store.song(p.get(1));
            switch (route) {
                case "GET songs/*": break;
                case "PUT songs/*":
                    ownSong(s, me);
                    store.edit(s, r.param("title"), r.param("description"));
                    break;
                case "DELETE songs/*":
                    ownSong(s, me);
                    store.deleteSong(s);
                    media.deleteUploads(s.code);
                    return new Reply(Json.data("code", s.code));
                case "POST songs/*/like": store.like(requireLogin(me), s); break;
                case "DELETE songs/*/like": store.unlike(requireLogin(me), s); break;
                case "POST songs/*/play_count_up": s.plays++; break;
                case "GET songs/*/liked_users": return users(store.likersOf(s), me);
                case "GET songs/*/comments": return comments(s, me, 200);
                case "POST songs/*/comments":
                    String body = r.param("body");
                    if (body == null || body.isBlank()) throw new Fail(422, "The comment is empty.");
                    store.comments.add(new Store.Comment(s, requireLogin(me), body.trim(), java.time.Instant.now()));
                    return comments(s, me, 201);
                default: throw notFound(route);
            }
            return new Reply(Json.data("song", song(s, me)));
        }
        throw notFound(route);
    }

    private static Fail notFound(String route) {
        return new Fail(404, "No such endpoint: " + route);
    }

    private static User requireLogin(User me) {
        if (me == null) throw new Fail(401, "Please log in first.");
        return me;
    }

    private void ownAccount(User u, User me) {
        if (requireLogin(me) != u) throw new Fail(403, "You can only change your own account.");
    }

    private void ownSong(Song s, User me) {
        if (requireLogin(me) != s.user) throw new Fail(403, "Only the uploader can change this song.");
    }

    private Reply login(Http.Request r) {
        String email = r.param("email"), password = r.param("password");
        if (email == null || email.isBlank() || password == null) throw new Fail(400, "Please enter your email and password.");
        User u = store.userByEmail(email);
        if (u == null) throw new Fail(404, "Email not found");
        if (!store.passwordMatches(u, password)) throw new Fail(401, "Invalid password");
        Map<String, Object> user = user(u, u);
        user.put("profile_image", media.avatarUrl(u, "hd"));
        return new Reply(200, Json.data("user", user), store.newSession(u));
    }

    /** {"code":"0"} when free, 400 when taken. */
    private Reply existCheck(String key, String value) {
        if (value == null || value.isBlank()) throw new Fail(422, "Nothing to check.");
        boolean taken;
        if ("email".equals(key)) taken = store.userByEmail(value) != null;
        else if ("username".equals(key)) taken = store.usernameTaken(value);
        else throw new Fail(422, "Unknown key: " + key);
        if (taken) throw new Fail(400, "Account already exists!");
        return new Reply(Json.obj("code", "0"));
    }

    /** Multipart with file parts "video" and "image", text parts "title" and "description". */
    private Reply upload(Http.Request r, User me) throws IOException {
        Http.Part video = r.files.get("video");
        if (video == null || video.data().length == 0) throw new Fail(422, "A video file is required.");
        String title = r.param("title");
        if (title == null || title.isBlank()) throw new Fail(422, "The title must not be empty.");
        Song s = store.addSong(me, title, r.param("description"));
        String ext = Media.extensionOf(video, "mp4");
        boolean audioOnly = Http.contentTypeFor(ext).startsWith("audio/");
        s.media.put(audioOnly ? "audio" : "original", media.save(s.code, audioOnly ? "audio" : "video", video, ext));
        Http.Part image = r.files.get("image");
        if (image != null && image.data().length > 0) s.media.put("image", media.save(s.code, "image", image, "png"));
        return new Reply(201, Json.data("song", song(s, me)), null);
    }

    // ---- home, discover, search ----

    private Reply home(User me) {
        Song today = store.todaysSong();
        List<Object> sections = List.of(
                Json.obj("song", today == null ? null : song(today, me)),
                Json.obj("songs", songList(store.topSongs(), me)),
                Json.obj("type", "HOME_SECTION_TYPE_RECENT", "songs", songList(store.recentSongs(), me)),
                Json.obj("type", "HOME_SECTION_TYPE_FOLLOWING_ARTIST_UPLOAD", "songs", songList(store.followingUploads(me), me)),
                Json.obj("type", "HOME_SECTION_TYPE_FOLLOWING_ARTIST_LIKE", "songs", songList(store.followingLikes(me), me)));
        return new Reply(Json.data("sections", sections));
    }

    /** Banners of exactly 4 items (the app shows items 0-3), at most 2 per kind and 4 in all. */
    private Reply discover(User me) {
        List<Object> keywords = new ArrayList<>();
        List<String> tags = store.tagsByUse();
        List<User> artists = store.mostFollowed();
        for (int i = 0; i + 4 <= tags.size() && i < 8; i += 4) {
            List<Object> items = new ArrayList<>();
            for (String t : tags.subList(i, i + 4)) items.add(Json.obj("tag", t));
            keywords.add(Json.obj("type", "TAG", "image_url", media.bannerUrl("tags-" + (i / 4 + 1)), "tags", items));
        }
        for (int i = 0; i + 4 <= artists.size() && i < 8; i += 4) {
            keywords.add(Json.obj("type", "ARTIST", "image_url", media.bannerUrl("artists-" + (i / 4 + 1)),
                    "artists", userList(artists.subList(i, i + 4), me)));
        }
        List<Object> sections = List.of(
                Json.obj("keywords", keywords),
                Json.obj("artists", userList(artists.subList(0, Math.min(8, artists.size())), me)));
        return new Reply(Json.data("sections", sections));
    }

    private Reply search(String kind, String query, User me) {
        List<Object> results = new ArrayList<>();
        boolean all = kind.equals("all");
        if (all || kind.equals("artists")) {
            for (User u : store.searchUsers(query)) results.add(Json.obj("type", "ARTIST", "object", user(u, me)));
        }
        if (all || kind.equals("tags")) {
            for (String t : store.searchTags(query)) results.add(Json.obj("type", "TAG", "object", Json.obj("tag", t)));
        }
        if (all || kind.equals("songs")) {
            for (Song s : store.searchSongs(query)) results.add(Json.obj("type", "SONG", "object", song(s, me)));
        }
        return new Reply(Json.data("search_results", results));
    }

    // ---- shapes ----

    private Reply songs(List<Song> list, User me) {
        return new Reply(Json.data("songs", songList(list, me)));
    }

    private Reply users(List<User> list, User me) {
        return new Reply(Json.data("users", userList(list, me)));
    }

    private Reply comments(Song s, User me, int status) {
        List<Object> out = new ArrayList<>();
        for (Store.Comment c : store.comments) {
            if (c.song() == s) out.add(Json.obj("body", c.body(), "created_at", TIME.format(c.at()), "user", user(c.user(), me)));
        }
        return new Reply(status, Json.data("comments", out), null);
    }

    private List<Object> songList(List<Song> list, User me) {
        return list.stream().map(s -> (Object) song(s, me)).collect(Collectors.toList());
    }

    private List<Object> userList(List<User> list, User me) {
        return list.stream().map(u -> (Object) user(u, me)).collect(Collectors.toList());
    }

    Map<String, Object> song(Song s, User me) {
        String original = media.songFileUrl(s, "original");
        Store.Like liked = store.findLike(me, s);
        List<Object> tags = new ArrayList<>();
        for (String t : s.tags) tags.add(Json.obj("tag", t));
        return Json.obj(
                "code", s.code,
                "title", s.title,
                "description", s.description,
                "video", Json.obj("original", original == null ? "" : original,
                        "hd", media.songFileUrl(s, "hd"), "sd", media.songFileUrl(s, "sd")),
                "audio", media.songFileUrl(s, "audio"),
                "image_variation", Json.obj("hd", media.coverUrl(s, "hd"), "medium", media.coverUrl(s, "medium")),
                "likes_count", store.likeCount(s),
                "plays_count", s.plays,
                "comments_count", store.commentCount(s),
                "updated_at", TIME.format(s.updatedAt),
                "user", user(s.user, me),
                "user_actions", Json.obj("liked_at", liked == null ? null : TIME.format(liked.at())),
                "tags", tags);
    }

    Map<String, Object> user(User u, User me) {
        return Json.obj(
                "code", u.code,
                "username", u.username,
                "description", u.description,
                "email", u == me ? u.email : null,
                "profile_image_variation", Json.obj("hd", media.avatarUrl(u, "hd"), "medium", media.avatarUrl(u, "medium"),
                        "sd", media.avatarUrl(u, "sd"), "blurred", media.avatarUrl(u, "blurred")),
                "likes_count", store.likesGiven(u),
                "followers_count", store.followerCount(u),
                "followings_count", store.followingCount(u),
                "songs_count", store.songCount(u),
                "received_likes_count", store.receivedLikes(u),
                "is_me", u == me,
                "is_followed_by_me", store.findFollow(me, u) != null);
    }
}
