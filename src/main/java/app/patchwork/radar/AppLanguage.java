/*
 * Picks the app language from an ordered list of locale tags: the first one whose language is ko,
 * en, ja or zh wins, otherwise en.
 */
package app.patchwork.radar;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class AppLanguage {
    private AppLanguage() {}

    public static String resolve(List<String> tags) {
        for (String tag : tags) {
            String language = Locale.forLanguageTag(tag.replace('_', '-')).getLanguage();
            if (Arrays.asList("ko", "en", "ja", "zh").contains(language)) return language;
        }
        return "en";
    }
}
