// Stand-in for the Firebase client's FirebaseApp (the real client needs Google Play services):
// only what this app calls.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public final class FirebaseApp {
    private static final FirebaseApp DEFAULT = new FirebaseApp();

    private FirebaseApp() {}

    /** One app when the project's google_app_id string is set, none when it is missing or empty. */
    public static List<FirebaseApp> getApps(Context context) {
        int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
        return id == 0 || context.getString(id).isEmpty() ? Collections.emptyList() : Collections.singletonList(DEFAULT);
    }
}
