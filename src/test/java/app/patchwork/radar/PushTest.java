package app.patchwork.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test
    public void messagePostsOneNoticeThatOpensItsGameAndANewTokenResubscribes() throws Exception {
        Application app = Fixtures.app();
        AppStore.setPrefs(app, Fixtures.user().put("ownerPushEnabled", true));
        PushManager.audience(app, new JSONObject("{\"ready\":true,\"games\":[\"genshin\"]}"));
        // Waits for the reconcile that audience() started, so the topic is subscribed before
        // messages arrive.
        Fixtures.reconciled();
        long now = System.currentTimeMillis();
        // Fresh on purpose: sent one minute ago and expiring in 30 minutes.
        Map<String, String> data = Map.of("schema", "1", "game_id", "genshin", "locale", "en",
                "id", "0f8fad5b-d9cb-469f-a165-70867728950e", "title", "Maintenance", "body", "Servers are back.",
                "path", "/en/games/genshin", "sent_at", String.valueOf(now - 60_000), "expires_at", String.valueOf(now + 1_800_000));
        GamePushService service = Robolectric.setupService(GamePushService.class);
        service.onMessageReceived(new RemoteMessage(data));
        // The second delivery has the same id and must add no second notification.
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals(1, Fixtures.notifications().size());
        Notification notice = Fixtures.notifications().get(0);
        assertEquals("Maintenance", notice.extras.getString("android.title"));
        assertEquals("patchwork://open?game=genshin", shadowOf(notice.contentIntent).getSavedIntent().getDataString());

        service.onNewToken("next");
        // Waits for the reconcile that the new token started before reading its results from the
        // store.
        Fixtures.reconciled();
        assertFalse(AppStore.store(app).getBoolean("ownerPushNeedsResubscribe", true));
        assertEquals(Set.of("gagether_game_genshin_en_v1"), AppStore.store(app).getStringSet("ownerPushTopics", Set.of()));
    }
}
