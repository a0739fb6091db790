// Stands in for the app's API server storage: the in-memory state of the stub server (accounts,
// posts, comments, tags, follows, dialogs, notifications, reports, media) plus the catalogue read
// from stubs/server/data.json. Field names that are serialized as they are match the app's JSON keys.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class Store {
    static final long HOUR = 3600_000L, DAY = 24 * HOUR;

    static final class Account {
        int id, rank;
        String token, email, firebaseUid, nickname, oldNickname, locale, language, country, profileImage,
                pushToken, dateOfBirth, createdAt, updatedAt, muteUntil, banUntil;
        float cash;
        boolean banned, removed, disabled, activated, watermarkDisabled;
        long nickChangedAt, disabledAt, lastReward;
        final List<Sub> subs = new ArrayList<>();
        final Set<Integer> bought = new LinkedHashSet<>(), fav = new LinkedHashSet<>(), blocked = new LinkedHashSet<>();
        final List<Long> postTimes = new ArrayList<>(), dialogStarts = new ArrayList<>();
        final Map<String, Integer> likesPerDay = new HashMap<>();
    }

    /** Serialized as it is: the app's Subscription. */
    static final class Sub {
        int type, id;
        String external_token;
        long expirity_time_ms;
    }

    static final class Follow {
        int from, to;
        String createdAt, updatedAt;
        boolean posts;
    }

    static final class PostE {
        int id, accountId;
        String image_link, video_link, text_on_image, description, title, language, createdAt, promotion_date;
        final List<Long> tags = new ArrayList<>();
        final Set<Integer> up = new LinkedHashSet<>(), down = new LinkedHashSet<>();
        float promoCoins;
        long promoAt;
    }

    static final class CommentE {
        int id, postId, accountId;
        String text, image_link, createdAt;
        final Set<Integer> up = new LinkedHashSet<>(), down = new LinkedHashSet<>();
    }

    /** Serialized as it is: the app's PostTag. */
    static final class Tag {
        long id;
        String tags_string, tag_phrase, language, createdAt, updatedAt, stickerId;
    }

    static final class DialogE {
        long id;
        int a1, a2;
        String archived_1_at, archived_2_at, createdAt, updatedAt;
        final List<Msg> msgs = new ArrayList<>(); // oldest first
    }

    /** Serialized as it is: the app's UserMessage. */
    static final class Msg {
        long account_id, dialog_id, id;
        String link, text, createdAt, updatedAt;
    }

    static final class Notif {
        int id, type, to, from, postId, likes;
        float coins;
        boolean doubled;
        String updatedAt;
    }

    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<String, Account> byToken = new HashMap<>();
    final List<Follow> follows = new ArrayList<>();
    final Map<Integer, PostE> posts = new LinkedHashMap<>();
    final Map<Integer, CommentE> comments = new LinkedHashMap<>();
    final Map<Long, Tag> tags = new LinkedHashMap<>();
    final Map<Long, DialogE> dialogs = new LinkedHashMap<>();
    final List<Notif> notifs = new ArrayList<>();
    final Set<String> reports = new LinkedHashSet<>();
    final Set<String> usedPurchases = new LinkedHashSet<>();
    final Map<String, byte[]> media = new HashMap<>();
    int seq;
    private long lastTime;

    // catalogue
    final JsonObject data;
    final JsonObject settings;
    final JsonArray packs;

    /** base replaces "{base}" in the data file, so catalogue images point at this server. */
    Store(Path dataFile, String base) {
        try {
            String text = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8).replace("{base}", base);
            data = new JsonParser().parse(text).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("stub server data file " + dataFile.toAbsolutePath() + ": " + e, e);
        }
        settings = data.getAsJsonObject("settings");
        packs = data.getAsJsonArray("packs");
    }

    /** The data file: the setting animesik.stub.data, else stubs/server/data.json of the working
     * directory, else of the checkout the compiled stub lies in (target/test-classes/..). */
    static Path defaultData() {
        Path p = Paths.get(System.getProperty("animesik.stub.data", "stubs/server/data.json"));
        if (Files.exists(p) || System.getProperty("animesik.stub.data") != null) return p;
        try {
            Path classes = Paths.get(Store.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return classes.getParent().getParent().resolve("stubs/server/data.json");
        } catch (Exception e) {
            return p;
        }
    }

    int next() {
        return ++seq;
    }

    /** Strictly increasing clock, so items made in one millisecond still sort. */
    long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    static long parse(String iso) {
        if (iso == null) return 0;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(iso).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    double num(String key) {
        return settings.get(key).getAsDouble();
    }

    Account byNick(String nick) {
        if (nick == null) return null;
        for (Account a : accounts.values())
            if (!a.removed && nick.equalsIgnoreCase(a.nickname)) return a;
        return null;
    }

    Account byEmail(String email) {
        for (Account a : accounts.values())
            if (!a.removed && a.firebaseUid != null && email.equalsIgnoreCase(a.email)) return a;
        return null;
    }

    Follow follow(int from, int to) {
        for (Follow f : follows)
            if (f.from == from && f.to == to) return f;
        return null;
    }

    long count(boolean followers, int id) {
        return follows.stream().filter(f -> (followers ? f.to : f.from) == id).count();
    }

    Sub active(Account a, int type) {
        Sub best = null;
        for (Sub s : a.subs)
            if (s.type == type && (best == null || s.expirity_time_ms > best.expirity_time_ms)) best = s;
        return best;
    }

    Sub extend(Account a, int type, long term, String token) {
        Sub s = active(a, type);
        long base = System.currentTimeMillis();
        if (s == null) {
            s = new Sub();
            s.type = type;
            s.id = next();
            a.subs.add(s);
        }
        s.expirity_time_ms = Math.max(base, s.expirity_time_ms) + term;
        s.external_token = token;
        return s;
    }

    boolean premium(Account a) {
        long t = System.currentTimeMillis();
        for (Sub s : a.subs)
            if ((s.type == 0 || s.type == 1) && s.expirity_time_ms > t) return true;
        return false;
    }

    Tag tagFor(String phrase, String language) {
        for (Tag t : tags.values())
            if (t.tag_phrase.equalsIgnoreCase(phrase)) return t;
        Tag t = new Tag();
        t.id = next();
        t.tag_phrase = phrase;
        t.tags_string = phrase.toLowerCase();
        t.language = language;
        t.createdAt = t.updatedAt = iso(now());
        tags.put(t.id, t);
        return t;
    }

    JsonObject pack(int id) {
        for (JsonElement p : packs)
            if (p.getAsJsonObject().get("id").getAsInt() == id) return p.getAsJsonObject();
        return null;
    }

    Notif notify(int to, int from, int type, int postId, float coins) {
        Notif n = new Notif();
        n.id = next();
        n.to = to;
        n.from = from;
        n.type = type;
        n.postId = postId;
        n.coins = coins;
        n.updatedAt = iso(now());
        notifs.add(n);
        return n;
    }
}
