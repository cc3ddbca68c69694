/*
 * Robolectric run that starts the app as its launcher icon would and prints the home screen's
 * values. It stores the API_URL environment variable as the api_url preference, builds the
 * package's launch activity, and follows the next activity that one started. It then waits for the
 * online count and the news title before printing.
 */
package com.norvatia.game;

import static com.norvatia.game.TestSupport.text;
import static com.norvatia.game.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start (build/start.sh): launches the manifest's LAUNCHER activity with the launcher's
 * web API setting pointed at API_URL, follows it to the home screen and prints what that shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The setting is written before any activity is built, so the launcher reads this address.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_url", System.getenv("API_URL")).commit();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class names come from the intents, so the run follows whatever the manifest and the
        // splash choose rather than naming the activities itself.
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity home = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();

        // Both fields fill only after the web replies arrive on the main looper. waitFor fails
        // after ten seconds.
        waitFor("the home screen's data", () -> !text(home, R.id.online_count).isEmpty() && !text(home, R.id.news_card_text).isEmpty());
        System.out.println("Home screen (" + home.getClass().getSimpleName() + ")");
        System.out.println("  user id:      " + text(home, R.id.home_user_id));
        System.out.println("  server name:  " + text(home, R.id.server_name));
        System.out.println("  online count: " + text(home, R.id.online_count));
        System.out.println("  ping:         " + text(home, R.id.ping_text));
        System.out.println("  news title:   " + text(home, R.id.news_card_text));
        home.finish();
    }
}
