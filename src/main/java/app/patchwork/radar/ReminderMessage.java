/*
 * Turns a feed entry and the user's prefs into one notification's title and body in Korean,
 * Japanese, Chinese or English. create takes one of three paths. Broadcasts get an
 * official-broadcast title and a program or scheduled time. Other entries list the deduplicated
 * titles of the entries that ReminderPolicy.groupEntries groups with them. With characterTone on,
 * a GameVoice line about the roster's character names is placed above that body.
 */
package app.patchwork.radar;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class ReminderMessage {
    public final String title;
    public final String body;
    public final String entryId;
    /**
     * True only on the characterTone path, where the body opens with a GameVoice line.
     */
    public final boolean creative;

    ReminderMessage(String title, String body, String entryId, boolean creative) {
        this.title = title;
        this.body = body;
        this.entryId = entryId;
        this.creative = creative;
    }

    /**
     * Picks one of four ready-made strings by locale code; any code other than ko, ja or zh,
     * including a full tag such as en-US, falls to English.
     */
    private static String pick(String locale, String ko, String en, String ja, String zh) {
        return switch (locale) {
            case "ko" -> ko;
            case "ja" -> ja;
            case "zh" -> zh;
            default -> en;
        };
    }

    public static String timing(String locale, String event, long target, long now) {
        boolean start = event.equals("start");
        // Rounds the time left up to whole minutes and clamps past targets to zero: 90,500 ms left
        // gives ceil(1.51) = 2, so English reads Starts in 2m, while a passed target gives Started
        // or Ended.
        long minutes = Math.max(0, (long) Math.ceil((target - now) / 60_000.0));
        if (minutes == 0) return pick(locale, start ? "시작됨" : "종료됨", start ? "Started" : "Ended", start ? "開始しました" : "終了しました", start ? "已开始" : "已结束");
        String value;
        // Past a day only days and hours show: 1,500 minutes is 1 day plus 60 minutes, so 1d 1h,
        // and spare minutes are dropped; below a day 125 minutes reads 2h 5m, and a zero remainder
        // is left out.
        if (minutes >= 1440) {
            long days = minutes / 1440, hours = minutes % 1440 / 60;
            value = pick(locale, days + "일" + (hours > 0 ? " " + hours + "시간" : ""), days + "d" + (hours > 0 ? " " + hours + "h" : ""), days + "日" + (hours > 0 ? " " + hours + "時間" : ""), days + "天" + (hours > 0 ? " " + hours + "小时" : ""));
        } else if (minutes >= 60) {
            long hours = minutes / 60, rem = minutes % 60;
            value = pick(locale, hours + "시간" + (rem > 0 ? " " + rem + "분" : ""), hours + "h" + (rem > 0 ? " " + rem + "m" : ""), hours + "時間" + (rem > 0 ? " " + rem + "分" : ""), hours + "小时" + (rem > 0 ? " " + rem + "分钟" : ""));
        } else {
            value = pick(locale, minutes + "분", minutes + "m", minutes + "分", minutes + "分钟");
        }
        return start ? pick(locale, "시작까지 " + value, "Starts in " + value, "開始まで " + value, "距开始 " + value) : pick(locale, "종료까지 " + value, "Ends in " + value, "終了まで " + value, "距结束 " + value);
    }

    /**
     * Gathers the notificationCharacters objects of every entry in the same notification group,
     * keeps the first object seen for each id and sorts by id; objects lacking an id all map to
     * the same default id, so only the first of them survives.
     */
    public static List<JSONObject> roster(JSONObject feed, JSONObject prefs, JSONObject entry, String event, long target) {
        var matched = ReminderPolicy.groupEntries(feed, prefs, entry, event, target);
        var result = new ArrayList<JSONObject>();
        var seen = new HashSet<String>();
        for (var item : matched) {
            var characters = item.optJSONArray("notificationCharacters");
            if (characters == null) continue;
            for (int index = 0; index < characters.length(); index++) {
                var character = characters.optJSONObject(index);
                if (character != null && seen.add(character.optString("id"))) result.add(character);
            }
        }
        result.sort(Comparator.comparing(item -> item.optString("id")));
        return result;
    }

    public static ReminderMessage create(JSONObject feed, JSONObject prefs, JSONObject entry, String event, long target, int offset, long now, ZoneId zone) {
        var locale = prefs.optString("locale", "en");
        var game = ReminderPolicy.gameName(feed, entry.optString("gameId"), locale);
        var timing = timing(locale, event, target, now);
        var entryId = entry.optString("id");
        if (ReminderPolicy.isBroadcast(entry)) {
            var broadcast = entry.optJSONObject("broadcast");
            // A broadcast entry without its broadcast object yields just the game name and an
            // empty body.
            if (broadcast == null) return new ReminderMessage(game, "", entryId, false);
            // A parseable programStartAt marks the time as the real program start; otherwise the
            // label calls it a scheduled transmission.
            boolean actualStart = ReminderPolicy.epoch(broadcast.optString("programStartAt")) > 0;
            var clock = Instant.ofEpochMilli(target).atZone(zone).format(DateTimeFormatter.ofPattern("MM-dd HH:mm z", Locale.forLanguageTag(locale)));
            var label = pick(locale,
                    actualStart ? "본방 시작 " : "예약 송출 ",
                    actualStart ? "Program starts " : "Scheduled transmission ",
                    actualStart ? "本編開始 " : "予約配信 ",
                    actualStart ? "正片开始 " : "预约开播 ");
            // Until the target passes, the title counts down with timing; from then on it names
            // the scheduled broadcast time instead of showing Started.
            var phase = pick(locale,
                    "공식 방송",
                    "Official broadcast",
                    "公式配信",
                    "官方直播")
                    + " · "
                    + (now >= target
                    ? pick(locale, "방송 예약 시각", "Scheduled broadcast time", "配信予約時刻", "预约开播时间")
                    : timing(locale, "start", target, now));
            return new ReminderMessage(
                    game + " · " + phase,
                    ReminderPolicy.text(entry.optJSONObject("title"), locale) + "\n" + label + clock,
                    entryId,
                    false
            );
        }
        // Entries sharing this one's group key and event time contribute their titles, skipping
        // blanks and duplicates, so a grouped pickup yields one line such as A · B.
        var group = ReminderPolicy.groupEntries(feed, prefs, entry, event, target);
        var titles = new ArrayList<String>();
        for (var item : group) {
            var title = ReminderPolicy.text(item.optJSONObject("title"), locale);
            if (!title.isEmpty() && !titles.contains(title)) titles.add(title);
        }
        var titleLine = String.join(" · ", titles);
        var clock = Instant.ofEpochMilli(target).atZone(zone).format(DateTimeFormatter.ofPattern("MM-dd HH:mm z", Locale.forLanguageTag(locale)));
        var normalBody = titleLine + "\n" + pick(locale, event.equals("start") ? "시작 " : "종료 ", event.equals("start") ? "Starts " : "Ends ", event.equals("start") ? "開始 " : "終了 ", event.equals("start") ? "开始 " : "结束 ") + clock;
        // With characterTone off or absent, the plain title and body are used and creative stays
        // false.
        if (!prefs.optBoolean("characterTone", false)) return new ReminderMessage(game + " · " + timing, normalBody, entryId, false);
        var names = new ArrayList<String>();
        for (var character : roster(feed, prefs, entry, event, target)) {
            var name = ReminderPolicy.text(character.optJSONObject("name"), locale);
            if (!name.isEmpty()) names.add(name);
        }
        // Character names, joined by slashes and followed by the locale's banner word, become the
        // subject passed to GameVoice; with no named characters the entry titles are used.
        var subject = names.isEmpty() ? String.join(" · ", titles)
                : String.join(" / ", names) + pick(locale, " 픽업", " banner", "ピックアップ", "招募");
        var body = GameVoice.line(entry.optString("gameId"), locale, subject, event, target, now) + "\n" + normalBody;
        return new ReminderMessage(game + " · " + timing, body, entryId, true);
    }
}
