/*
 * Shows the site in a WebView and gives the page a JavaScript bridge to read and save settings,
 * arm a test notification, set the push audience and read status. onCreate builds the WebView,
 * starts syncing, asks for notification permission where it is missing, then open() turns the
 * current intent into a page path. onNewIntent replaces the stored intent and calls open again, so
 * a deep link also works while the activity is running. When a main-frame load fails, offline()
 * swaps in a retry screen, and its button calls open() to put the same WebView back. Bridge calls
 * that take JSON report through answer().
 */
package app.patchwork.radar;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The product's website in a WebView. The page reads and saves the app's settings through the
 * "PatchworkApp" JavaScript interface.
 */
public class MainActivity extends Activity {
    /** Status values the app records for the page. */
    private static final String[] STATUS = {"lastSyncAt", "syncError", "lastScheduledAt", "scheduledCount",
            "scheduleError", "lastTestScheduledAt", "lastTestDeliveredAt", "lastNotificationAt", "ownerPushError",
            "ownerPushSyncAt", "ownerPushLastPostedAt"};
    /**
     * Created once in onCreate and shared by open() and the retry button; open() re-attaches it
     * with setContentView after offline() has replaced it.
     */
    private WebView web;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // The page reaches the Bridge methods as the global "PatchworkApp"; MainActivityTest looks
        // the object up under the same name.
        web.addJavascriptInterface(new Bridge(), "PatchworkApp");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failed main-frame load shows the offline screen; a failed image or script
                // inside a page that did load leaves the page up.
                if (request.isForMainFrame()) offline();
            }
        });
        // In MainActivityTest the launch leaves a pending job with id SyncManager.JOB, and once
        // the queued work settles, syncError is "offline".
        SyncManager.schedule(this);
        SyncManager.once(this);
        // permissionGranted is always true below API 33, where the permission is not asked for.
        if (!ReminderScheduler.permissionGranted(this)) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        open(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent matters because the retry button reads getIntent(), so a retry
        // reopens the latest deep link, not the launch intent.
        setIntent(intent);
        open(intent);
    }

    /** patchwork://open picks the page with ?tab=settings, ?entry=ID or ?game=ID; else the main page. */
    private void open(Intent intent) {
        // Intents without data, such as a launcher intent, skip the link check and get the locale
        // root, for example "/en".
        Uri link = intent.getData();
        String page = "/" + AppStore.locale(this);
        if (link != null && "patchwork".equals(link.getScheme()) && "open".equals(link.getHost())) {
            String entry = link.getQueryParameter("entry"), game = link.getQueryParameter("game");
            // tab=settings takes precedence over entry, and entry over game. Uri.encode escapes
            // characters such as "/" and spaces, so an id stays inside one path segment; for
            // example, entry=e-1 gives "/en/entries/e-1".
            if ("settings".equals(link.getQueryParameter("tab"))) page += "/settings";
            else if (entry != null) page += "/entries/" + Uri.encode(entry);
            else if (game != null) page += "/games/" + Uri.encode(game);
        }
        // The WebView is set as content before loading, which puts it back in place when called
        // from the offline screen.
        setContentView(web);
        web.loadUrl(BuildConfig.SITE_ORIGIN + page);
    }

    private void offline() {
        TextView text = new TextView(this);
        text.setText(Words.offline(this));
        Button retry = new Button(this);
        retry.setText(Words.retry(this));
        // Retrying rebuilds the page from the intent, so a page the user reached inside the
        // WebView is not restored; the locale root or the deep-link page loads instead.
        retry.setOnClickListener(view -> open(getIntent()));
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.addView(text);
        box.addView(retry);
        setContentView(box);
    }

    /** A refused call answers {"error": reason}; a done one answers {}. */
    private static String answer(JSONException error) {
        // JSONObject.quote escapes the message into a JSON string; for example, a refusal with
        // message "Invalid preference" answers {"error":"Invalid preference"}.
        return error == null ? "{}" : "{\"error\":" + JSONObject.quote(error.getMessage()) + "}";
    }

    /** The page's calls. */
    final class Bridge {
        @JavascriptInterface
        public String prefs() {
            return AppStore.prefs(MainActivity.this).toString();
        }

        /** Refused input stores nothing; a save re-plans reminders, redraws widgets and reconciles push. */
        @JavascriptInterface
        public String savePrefs(String json) {
            try {
                // A parse failure and a refusal from setPrefs both arrive as JSONException, and
                // the method returns before the follow-up steps, so a refused save re-plans
                // nothing.
                AppStore.setPrefs(MainActivity.this, new JSONObject(json));
            } catch (JSONException error) {
                return answer(error);
            }
            // These three run only after the store succeeds and take only the context, so each
            // works from the preferences just saved.
            ReminderScheduler.schedule(MainActivity.this);
            DeadlineWidget.updateAll(MainActivity.this);
            PushManager.reconcile(MainActivity.this);
            return answer(null);
        }

        /** True when the test alarm was armed. */
        @JavascriptInterface
        public boolean testNotification() {
            return ReminderScheduler.test(MainActivity.this);
        }

        @JavascriptInterface
        public String pushAudience(String json) {
            try {
                // Both unparsable JSON and a JSONException thrown by PushManager.audience become
                // an error answer.
                PushManager.audience(MainActivity.this, new JSONObject(json));
                return answer(null);
            } catch (JSONException error) {
                return answer(error);
            }
        }

        @JavascriptInterface
        public String status() {
            JSONObject status = new JSONObject();
            Map<String, ?> stored = AppStore.store(MainActivity.this).getAll();
            try {
                // Only STATUS keys that are actually stored are copied, so an unset value is left
                // out of the answer rather than sent as null.
                for (String key : STATUS) if (stored.containsKey(key)) status.put(key, stored.get(key));
                // These three are computed at call time, not read from the store.
                status.put("allowed", ReminderScheduler.allowed(MainActivity.this))
                        .put("exactAllowed", ReminderScheduler.exactAllowed(MainActivity.this))
                        .put("configured", PushManager.configured(MainActivity.this));
            } catch (JSONException ignored) {}
            // If a put throws, the keys added before it are still returned.
            return status.toString();
        }
    }
}
