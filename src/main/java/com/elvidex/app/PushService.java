package com.elvidex.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Background push. Keeps the FCM token stored and shows a notification for any push whose data
 * payload carries a title (title/body/route/id).
 *
 * The last displayed push id is persisted so the same notification is not rendered twice.
 */
public class PushService extends FirebaseMessagingService {

    private static final String PREFS = "elvidex-notify";

    /** True when a FirebaseApp has been initialized. */
    static boolean available(Context c) {
        // Firebase is treated as unavailable both when no FirebaseApp exists and when the lookup
        // throws.
        try { return !FirebaseApp.getApps(c).isEmpty(); }
        catch (RuntimeException e) { return false; }
    }

    /** Fetch the current token now and store it; a no-op when Firebase isn't available. */
    static void refresh(Context c) {
        if (!available(c)) return;
        try {
            // The token arrives later in a listener, so only the application context is kept, not
            // the caller's context.
            final Context app = c.getApplicationContext();
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(t -> save(app, t));
        } catch (RuntimeException ignored) { }
    }

    /** The stored FCM token, or "" when none has been saved. */
    static String token(Context c) {
        return c.getSharedPreferences(PREFS, MODE_PRIVATE).getString("fcm_token", "");
    }

    private static void save(Context c, String t) {
        // A null or empty token never overwrites one already stored.
        if (t == null || t.isEmpty()) return;
        c.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("fcm_token", t).apply();
    }

    @Override public void onNewToken(String token) { save(getApplicationContext(), token); }

    @Override public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> d = msg.getData();
        String title = d.get("title");
        if (title == null || title.isEmpty()) return;  // nothing renderable

        long id = 0;
        // A missing id becomes the text "null" and fails to parse, so id stays 0, the same as a
        // non-numeric id.
        try { id = Long.parseLong(String.valueOf(d.get("id"))); } catch (NumberFormatException ignored) { }

        Context c = getApplicationContext();
        SharedPreferences p = c.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (id > 0) {
            // Ids must increase. Any id at or below the last one shown is dropped, even if it was
            // never shown before.
            if (id <= p.getLong("last_id", 0)) return;     // already shown
            p.edit().putLong("last_id", id).apply();
        }

        String route = d.get("route");
        // For example, id 1234567 gives notification id 34567. Without an id, the current time
        // gives a value from 0 to 99999.
        int notificationId = id > 0 ? (int) (id % 100000) : (int) (System.currentTimeMillis() % 100000);
        NotifyWorker.show(c, notificationId, title, d.get("body") == null ? "" : d.get("body"),
                route == null || route.isEmpty() ? "notifs" : route);
    }
}
