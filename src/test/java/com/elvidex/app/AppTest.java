package com.elvidex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start, info, the push token, settings and push notifications. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    static WebView web(MainActivity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static AppBridge bridge(MainActivity a) {
        return (AppBridge) shadowOf(web(a)).getJavascriptInterface("ElvidexNative");
    }

    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test public void launcherOpensWebAppWithBridge() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
        MainActivity a = start(launcher);
        assertEquals("https://elvidex.example/", shadowOf(web(a)).getLastLoadedUrl());
        assertTrue(web(a).getSettings().getJavaScriptEnabled());
        assertEquals("ElviDexApp/1.0.261111 (26111110)", bridge(a).info());
    }

    @Test public void pushTokenIsTheOnePushServiceStored() {
        AppBridge bridge = bridge(start(null));
        assertEquals("", bridge.pushToken());
        Robolectric.setupService(PushService.class).onNewToken("token-1");
        assertEquals("token-1", bridge.pushToken());
    }

    private static Intent openSettings(MainActivity a, String path) {
        bridge(a).openSettings(path);
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(a).getNextStartedActivity();
        assertNotEquals(0, page.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        return page;
    }

    @Test public void openSettingsOpensLocationElseAppDetailsInNewTask() {
        MainActivity a = start(null);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, openSettings(a, "location").getAction());
        Intent details = openSettings(a, "wifi");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.elvidex.app", details.getDataString());
    }

    @Test public void missingSettingsPagesFallBackToGeneralSettings() {
        MainActivity a = start(null);
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter filter = new IntentFilter(Settings.ACTION_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, filter);
        shadowOf(app).checkActivities(true);
        assertEquals(Settings.ACTION_SETTINGS, openSettings(a, "location").getAction());
    }

    @Test public void settingsLinkOpensThePageAndFinishes() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("elvidex-settings://location"));
        assertEquals(SettingsActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, link).create().get();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(s).getNextStartedActivity().getAction());
        assertTrue(s.isFinishing());
    }

    private static RemoteMessage push(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        return new RemoteMessage.Builder("elvidex@fcm").setData(data).build();
    }

    private String tapAndLoad(Notification n) {
        return shadowOf(web(start(shadowOf(n.contentIntent).getSavedIntent()))).getLastLoadedUrl();
    }

    @Test public void pushShowsNotificationWhoseTapOpensItsRoute() {
        Robolectric.setupService(PushService.class)
                .onMessageReceived(push("title", "Order", "body", "Ready", "route", "orders/7", "id", "1234567"));
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(34567);
        assertEquals("Order", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ready", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("https://elvidex.example/orders/7", tapAndLoad(n));
    }

    @Test public void pushWithoutTitleOrWithAnOldIdShowsNothing() {
        PushService service = Robolectric.setupService(PushService.class);
        service.onMessageReceived(push("body", "no title", "id", "3"));
        service.onMessageReceived(push("title", "first", "id", "5"));
        service.onMessageReceived(push("title", "again", "id", "5"));
        service.onMessageReceived(push("title", "older", "id", "4"));
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("first", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void pushWithoutIdOrRouteOpensNotifs() {
        Robolectric.setupService(PushService.class).onMessageReceived(push("title", "News"));
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("https://elvidex.example/notifs", tapAndLoad(n));
    }
}
