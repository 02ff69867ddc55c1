/*
 * Downloads, crops and caches a square thumbnail for the first entry from
 * ReminderPolicy.deadlines, and reads it back for the widget. Files are named by the SHA-256 hex
 * of the artwork JSON, so refresh and cached find the same file for the same description, and any
 * change to it produces a new file. refresh runs after each saved feed; cached only reads disk and
 * returns null on a miss or error.
 */
package app.patchwork.radar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public final class WidgetArtwork {
    /**
     * The hash covers the whole artwork object, so changes to bounds or focus also give a new
     * name. The directory is created on demand.
     */
    private static File file(Context context, JSONObject artwork) throws Exception {
        String json = artwork.toString();
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
        StringBuilder key = new StringBuilder();
        for (byte item : digest) key.append(String.format("%02x", item));
        File directory = new File(context.getCacheDir(), "widget-art"); directory.mkdirs();
        return new File(directory, key + ".png");
    }

    public static Bitmap cached(Context context, JSONObject deadline) {
        try {
            JSONObject artwork = deadline.optJSONObject("artwork"); if (artwork == null) return null;
            File cached = file(context, artwork);
            return cached.exists() ? BitmapFactory.decodeFile(cached.getAbsolutePath()) : null;
        } catch (Exception ignored) { return null; }
    }

    public static void refresh(Context context, JSONObject feed) {
        List<JSONObject> deadlines = ReminderPolicy.deadlines(feed, AppStore.prefs(context), System.currentTimeMillis());
        if (deadlines.isEmpty()) return;
        JSONObject artwork = deadlines.get(0).optJSONObject("artwork"); if (artwork == null) return;
        try {
            // An existing file means this artwork was already processed, so nothing is downloaded.
            File cached = file(context, artwork); if (cached.exists()) return;
            String path = artwork.optString("path");
            // Fetches only paths under /assets/ made of letters, digits, underscore, dot, slash
            // and hyphen, and without "..".
            if (!path.matches("/assets/[a-zA-Z0-9_./-]+") || path.contains("..")) return;
            byte[] raw = SyncManager.get(context, path, 20_000_000);
            // This first pass reads only the dimensions, so the sample size can be chosen before
            // any pixels are allocated.
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(raw, 0, raw.length, options);
            if (options.outWidth < 1 || options.outHeight < 1) return;
            options.inSampleSize = 1;
            // Doubles the sample size until the longer side is at most 1200 pixels. For example,
            // 5000 px wide goes through 1, 2 and 4 to 8, decoding at 625 px.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1200)
                options.inSampleSize *= 2;
            options.inJustDecodeBounds = false;
            Bitmap source = BitmapFactory.decodeByteArray(raw, 0, raw.length, options);
            if (source == null) return;
            JSONObject bounds = artwork.optJSONObject("bounds"), focus = artwork.optJSONObject("focus");
            double left = bounds == null ? 0 : bounds.optDouble("left", 0);
            double right = bounds == null ? 100 : bounds.optDouble("right", 100);
            double top = bounds == null ? 0 : bounds.optDouble("top", 0);
            double bottom = bounds == null ? 100 : bounds.optDouble("bottom", 100);
            // Bounds are percentages of the decoded image, clamped to 0–100, and mark the area the
            // crop must stay in.
            int x0 = (int) (source.getWidth() * Math.max(0, left) / 100);
            int x1 = (int) (source.getWidth() * Math.min(100, right) / 100);
            int y0 = (int) (source.getHeight() * Math.max(0, top) / 100);
            int y1 = (int) (source.getHeight() * Math.min(100, bottom) / 100);
            int limit = Math.min(x1 - x0, y1 - y0);
            if (limit < 1) { source.recycle(); return; }
            double zoom = focus == null ? 1.4 : Math.max(1, focus.optDouble("zoom", 1.4));
            // The square side is the smaller bounds side divided by the zoom, which is at least 1
            // and capped at 2.2. For example, a 1000 px limit with the default 1.4 gives 714.
            int crop = Math.max(1, (int) (limit / Math.min(2.2, zoom)));
            int focusX = (int) (source.getWidth() * (focus == null ? 50 : focus.optDouble("x", 50)) / 100);
            int focusY = (int) (source.getHeight() * (focus == null ? 32 : focus.optDouble("y", 32)) / 100);
            // The crop is centred across the focus point and placed with the focus 38% down from
            // its top, then clamped to stay inside the bounds. The default focus is 50% across and
            // 32% down.
            int cropX = Math.max(x0, Math.min(x1 - crop, focusX - crop / 2));
            int cropY = Math.max(y0, Math.min(y1 - crop, focusY - (int) (crop * 0.38)));
            Bitmap cropped = Bitmap.createBitmap(source, cropX, cropY, crop, crop);
            // Output is at most 256 px square; smaller crops keep their size.
            Bitmap scaled = Bitmap.createScaledBitmap(cropped, Math.min(256, crop), Math.min(256, crop), true);
            try (FileOutputStream output = new FileOutputStream(cached)) { scaled.compress(Bitmap.CompressFormat.PNG, 100, output); }
            // createBitmap and createScaledBitmap may return their input, so each intermediate is
            // recycled only when it is a separate bitmap.
            if (scaled != cropped) scaled.recycle(); if (cropped != source) cropped.recycle(); source.recycle();
            File[] old = cached.getParentFile().listFiles();
            // Once the cache holds more than 30 files, the oldest by modification time are deleted
            // until 20 remain. For example, 31 files loses its 11 oldest.
            if (old != null && old.length > 30) {
                Arrays.sort(old, Comparator.comparingLong(File::lastModified));
                for (int index = 0; index < old.length - 20; index++) old[index].delete();
            }
        } catch (Exception ignored) {}
    }
}
