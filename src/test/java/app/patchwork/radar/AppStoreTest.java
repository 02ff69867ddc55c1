/*
 * Robolectric tests for AppStore preferences. The first test saves one part of the preferences and
 * then another, and checks that earlier values survive, ranges are clamped, and unknown or
 * repeated values are dropped. It also checks that each refused input throws and leaves the stored
 * "preferences" string byte for byte the same. The second test checks how the locale follows
 * device qualifiers unless the mode is manual, and that a broken stored string falls back to
 * defaults.
 */
package app.patchwork.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Copies the requested keys in argument order; the expected strings below depend on the JSON
     * keeping that insertion order.
     */
    private String prefs(String... keys) throws JSONException {
        JSONObject prefs = AppStore.prefs(app), picked = new JSONObject();
        for (String key : keys) picked.put(key, prefs.get(key));
        return picked.toString();
    }

    @Test
    public void setPrefsKeepsClampsAndDropsAndRefusedInputStoresNothing() throws Exception {
        AppStore.setPrefs(app, new JSONObject("{region:'jp',ownerPushEnabled:true,localeMode:'manual',locale:'ja',enabled:true}"));
        // Worked values: quietStart 30 becomes 23 and quietEnd -2 becomes 0. Offsets
        // [1440,60,60,5] become [60,1440]: the duplicate 60 and the 5 are gone and the rest are
        // sorted. broadcastOffsets [0,15,15] become [15,0]. The kind "x" and the genshin:'cn'
        // region are dropped.
        AppStore.setPrefs(app, new JSONObject("{quietStart:30,quietEnd:-2,games:['nikke','x','nikke','genshin'],kinds:['weapon','x'],"
                + "offsets:[1440,60,60,5],gameRegions:{arknights:'cn',genshin:'cn'},broadcastOffsets:[0,15,15]}"));
        assertEquals("{\"region\":\"jp\",\"ownerPushEnabled\":true,\"localeMode\":\"manual\",\"locale\":\"en\",\"enabled\":false,"
                + "\"quietStart\":23,\"quietEnd\":0,\"kinds\":[\"weapon\"],\"offsets\":[60,1440],"
                + "\"gameRegions\":{\"arknights\":\"cn\"},\"broadcastOffsets\":[15,0]}",
                prefs("region", "ownerPushEnabled", "localeMode", "locale", "enabled", "quietStart", "quietEnd", "kinds",
                        "offsets", "gameRegions", "broadcastOffsets"));
        // From 'nikke','x','nikke','genshin' only two games remain, after the repeat and the
        // unknown id are removed.
        assertEquals(2, AppStore.prefs(app).getJSONArray("games").length());
        String saved = AppStore.store(app).getString("preferences", "");
        // Each of these must throw; fail() reports the input that was let through.
        for (String refused : new String[]{"{localeMode:'auto'}", "{localeMode:'manual',locale:'fr'}", "{region:'mars'}",
                "{ownerPushEnabled:'true'}"}) {
            try {
                AppStore.setPrefs(app, new JSONObject(refused));
                fail(refused);
            } catch (JSONException expected) {
            }
        }
        assertEquals(saved, AppStore.store(app).getString("preferences", ""));
    }

    @Test
    public void languageFollowsTheDeviceOutsideManualModeAndBrokenPrefsFallBackToDefaults() throws Exception {
        // With nothing stored, a "ja" device gives locale ja and region jp.
        RuntimeEnvironment.setQualifiers("ja");
        assertEquals("{\"locale\":\"ja\",\"region\":\"jp\",\"enabled\":false}", prefs("locale", "region", "enabled"));
        AppStore.setPrefs(app, new JSONObject("{localeMode:'system',locale:'ko',enabled:true}"));
        RuntimeEnvironment.setQualifiers("ko");
        assertEquals("{\"locale\":\"ko\",\"enabled\":true}", prefs("locale", "enabled"));
        // In manual mode the chosen locale wins over the device, which is switched to "en" next.
        AppStore.setPrefs(app, new JSONObject("{localeMode:'manual',locale:'zh'}"));
        RuntimeEnvironment.setQualifiers("en");
        assertEquals("zh", AppStore.locale(app));
        // An unparsable stored string must not break reads; the defaults en, global and disabled
        // are returned instead.
        AppStore.store(app).edit().putString("preferences", "{broken").commit();
        assertEquals("{\"locale\":\"en\",\"region\":\"global\",\"enabled\":false}", prefs("locale", "region", "enabled"));
    }
}
