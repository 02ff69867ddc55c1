/*
 * Holds the allowlists and rules for owner announcements. topic and topics build the Firebase
 * topic names a device should follow. parse accepts an incoming data map only when every field and
 * time bound checks out, and eligible decides whether a parsed message may be shown. The methods
 * keep no state.
 */
package app.patchwork.radar;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class PushPolicy {
    public static final Set<String> GAME_IDS;
    public static final Set<String> LOCALES;

    static {
        GAME_IDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "wuwa", "bluearchive", "nikke", "endfield", "umamusume", "nte", "gfl2", "arknights", "genshin",
                "hsr", "zzz", "trickcal", "hi3", "stellasora", "reverse1999", "limbus", "dna", "holodreams",
                "silver-palace", "azur-promilia", "ananta")));
        LOCALES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("ko", "en", "ja", "zh")));
    }

    /**
     * Game hsr with locale en gives gagether_game_hsr_en_v1; unknown values throw instead of
     * producing a topic.
     */
    public static String topic(String game, String locale) {
        if (!GAME_IDS.contains(game) || !LOCALES.contains(locale)) {
            throw new IllegalArgumentException("Invalid audience");
        }
        return "gagether_game_" + game + "_" + locale + "_v1";
    }

    public static Set<String> topics(Collection<String> games, String locale, boolean appEnabled,
                                     boolean channelAllowed, boolean audienceKnown) {
        // Sorted, so subscription order is stable. The set is empty unless all three flags hold
        // and the locale is known, and unknown games are skipped so topic never throws here.
        Set<String> out = new TreeSet<>();
        if (appEnabled && channelAllowed && audienceKnown && LOCALES.contains(locale)) {
            for (String game : games) {
                if (GAME_IDS.contains(game)) out.add(topic(game, locale));
            }
        }
        return out;
    }

    public static Message parse(Map<String, String> data, long now) {
        try {
            // Exactly nine keys are required, so any extra or missing field rejects the message.
            if (data == null || data.size() != 9 || !"1".equals(data.get("schema")) ||
                    !GAME_IDS.contains(data.get("game_id")) || !LOCALES.contains(data.get("locale"))) {
                return null;
            }
            // The id must have the 8-4-4-4-12 hex layout of a UUID, in either case.
            if (data.get("id") == null || !data.get("id").matches("[a-fA-F0-9]{8}-(?:[a-fA-F0-9]{4}-){3}[a-fA-F0-9]{12}")) {
                return null;
            }
            String title = data.get("title");
            String body = data.get("body");
            // The path must match, e.g. /en/games/hsr. Title and body must not be blank, at most
            // 100 and 500 chars, and may contain no control characters except tab, line feed and
            // carriage return.
            String path = "/" + data.get("locale") + "/games/" + data.get("game_id");
            if (title == null || title.trim().isEmpty() || title.length() > 100 || body == null ||
                    body.trim().isEmpty() || body.length() > 500 || !path.equals(data.get("path")) ||
                    (title + body).matches("(?s).*[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f].*") ||
                    !data.getOrDefault("sent_at", "").matches("[0-9]{13}") ||
                    !data.getOrDefault("expires_at", "").matches("[0-9]{13}")) return null;
            long sent = Long.parseLong(data.get("sent_at"));
            long expires = Long.parseLong(data.get("expires_at"));
            // Sent may be at most 5 minutes ahead of now or 60 behind; expiry must come at most 60
            // minutes after sent and still lie ahead. With sent 10 minutes ago, an expiry 30
            // minutes after sent passes; one 70 minutes after fails.
            if (sent > now + 5 * 60_000L || sent < now - 60 * 60_000L || expires <= sent ||
                    expires > sent + 60 * 60_000L || expires <= now) return null;
            return new Message(data, sent, expires);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public static boolean eligible(Message message, Collection<String> games, String locale,
                                   boolean appEnabled, boolean channelAllowed, boolean quiet) {
        // A null message is never eligible; locale and game must both match the current audience.
        return message != null && appEnabled && channelAllowed && !quiet && message.locale.equals(locale)
                && games.contains(message.game);
    }

    public static final class Message {
        public final String id;
        public final String game;
        public final String locale;
        public final String title;
        public final String body;
        public final String path;
        public final long sentAt;
        public final long expiresAt;

        /**
         * Package-private, so only parse builds a Message, from an already validated map.
         */
        Message(Map<String, String> data, long sentAt, long expiresAt) {
            this.id = data.get("id");
            this.game = data.get("game_id");
            this.locale = data.get("locale");
            this.title = data.get("title");
            this.body = data.get("body");
            this.path = data.get("path");
            this.sentAt = sentAt;
            this.expiresAt = expiresAt;
        }
    }
}
