package com.elvidex.app;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric hosts the app, MainActivity goes through its lifecycle as the launcher
 * starts it, and the page's URL and the bridge's info() are printed. Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("loaded: " + shadowOf(AppTest.web(activity)).getLastLoadedUrl());
        System.out.println("info(): " + AppTest.bridge(activity).info());
    }
}
