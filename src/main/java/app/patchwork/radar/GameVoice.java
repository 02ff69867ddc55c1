/*
 * Builds localized reminder sentences that address the player by a per-game title. line joins the
 * title, the game name, and either a past-tense ending or remaining-time text from
 * ReminderMessage.timing.
 */
package app.patchwork.radar;

public final class GameVoice {
    /**
     * Any language other than ko, ja or zh falls back to English. A null language throws, as a
     * string switch does on null.
     */
    private static String pick(String language, String ko, String en, String ja, String zh) {
        return switch (language) {
            case "ko" -> ko;
            case "ja" -> ja;
            case "zh" -> zh;
            default -> en;
        };
    }

    public static String address(String gameId, String language) {
        return switch (gameId) {
            case "bluearchive" -> pick(language, "선생님", "Sensei", "先生", "老师");
            case "endfield", "limbus" -> pick(language, "관리자", "Manager", "管理人", "管理者");
            case "gfl2", "nikke" -> pick(language, "지휘관", "Commander", "指揮官", "指挥官");
            case "hsr" -> pick(language, "개척자", "Trailblazer", "開拓者", "开拓者");
            case "zzz" -> pick(language, "로프꾼", "Proxy", "プロキシ", "绳匠");
            case "wuwa" -> pick(language, "방랑자", "Rover", "漂泊者", "漂泊者");
            case "hi3" -> pick(language, "함장", "Captain", "艦長", "舰长");
            case "genshin" -> pick(language, "여행자", "Traveler", "旅人", "旅行者");
            case "trickcal" -> pick(language, "교주", "Leader", "教主", "教主");
            case "umamusume" -> pick(language, "트레이너", "Trainer", "トレーナー", "训练员");
            case "reverse1999" -> pick(language, "타임키퍼", "Timekeeper", "タイムキーパー", "司辰");
            case "arknights" -> pick(language, "박사", "Doctor", "ドクター", "博士");
            // Unknown game ids get an empty title, which line uses to drop the separator entirely.
            default -> "";
        };
    }

    public static String line(String gameId, String language, String game, String phase,
                       long at, long now) {
        String address = address(gameId, language);
        // The separator punctuation is localized, for example "Sensei, " in English or "先生、" in
        // Japanese.
        String separator = address.isEmpty() ? "" : address
                + pick(language, ", ", ", ", "、", "，");
        // timing is computed even when the past branch below discards it.
        String timing = ReminderMessage.timing(language, phase, at, now);
        // The phase moment has already been reached
        if (now >= at) {
            // Any phase other than "start" is worded as an ending.
            String tail = pick(language, phase.equals("start") ? " 시작!" : " 종료!",
                    phase.equals("start") ? " has started!" : " has ended!",
                    phase.equals("start") ? "が始まったよ！" : "が終了したよ！",
                    phase.equals("start") ? "开始了！" : "已结束！");
            return separator + game + tail;
        }
        if (language.equals("ko")) {
            // In Korean, wuwa uses a casual tone, nikke and gfl2 a formal one, and every other
            // game a polite default.
            boolean formal = gameId.equals("nikke") || gameId.equals("gfl2");
            boolean casual = gameId.equals("wuwa");
            String ending = casual ? " 남았어! 잊지 말라구!" : formal ? " 남았습니다." : " 남았어요!";
            return separator + game + " · " + timing + ending;
        }
        // For English this yields, for example, "Sensei, " + game + " · " + timing + "!".
        return separator + game + " · " + timing + pick(language, "", "!", "だよ！", "！");
    }
}
