package com.elvidex.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Opens a system settings page chosen by the host of the intent's data URI: "location" opens the
 * location settings, anything else opens this app's details page. The settings page is started in a
 * new task (NEW_TASK).
 */
public class SettingsActivity extends Activity {

    /** Open this app's details page in settings; falls back to the general settings page. */
    static void open(Context c) {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + c.getPackageName()));
        // The caller may not be an activity, so the page must start in a new task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            c.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Intent fallback = new Intent(Settings.ACTION_SETTINGS);
            fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(fallback);
        }
    }

    static void openFor(Context c, String host) {
        if ("location".equals(host)) {
            Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Return only after the location page has started. If that page is missing, the app
            // details page opens instead.
            try { c.startActivity(i); return; } catch (ActivityNotFoundException ignored) { }
        }
        open(c); // app settings for any other host, or when location settings are missing
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Uri d = getIntent().getData();
        // A data URI with no host becomes the text "null", so it opens the app details page.
        openFor(this, d == null ? "" : String.valueOf(d.getHost()));
        finish(); // hand off to the system settings app; don't linger in our task
    }
}
