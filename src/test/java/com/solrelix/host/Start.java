/*
 * Drives the app from its launch intent through each activity it starts in turn, printing the
 * visible text of every screen it reaches. For each intent it builds and sets up the named
 * activity, advances the main looper so delayed starts can fire, prints the screen, then takes the
 * next started intent from the activity's shadow; the loop ends when none is left. On the screen
 * that has the tab bar it also clicks each of the three tabs and prints after each click.
 */
package com.solrelix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrelix.easypark.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host and prints the screen it reaches (not a test: the README's start).
 * Robolectric creates the application from the manifest; this launches the package's launch intent
 * and follows each screen the app starts; the server stand-in runs in-process. -Dphone=N starts as
 * a phone on which N is logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The empty default keeps an absent property from being null, so only a non-empty value
        // seeds the login, and it must be stored before the first activity is built so that screen
        // reads it.
        if (!System.getProperty("phone", "").isEmpty()) {
            HostApplication.loggedIn(System.getProperty("phone"));
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            // The component names the activity class; asSubclass turns the looked-up class into
            // one buildActivity accepts and throws ClassCastException if it is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // idleFor moves the looper's clock on by three seconds and runs the messages posted
            // within that window, such as a screen that starts the next one after a delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            print(activity);
            // Read before the tab clicks, so the loop follows what the screen started on its own
            // rather than anything a tab starts.
            intent = shadowOf(activity).getNextStartedActivity();
            // Only a screen holding tab_map gets the tab walk.
            if (activity.findViewById(R.id.tab_map) != null) {
                for (int tab : new int[] {R.id.tab_map, R.id.tab_personcenter, R.id.tab_device}) {
                    activity.findViewById(tab).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    print(activity);
                }
            }
            // An intent with no component is implicit and names no class that could be built here,
            // so only its action is printed and the next started intent is taken in its place.
            if (intent != null && intent.getComponent() == null) {
                System.out.println("-> " + intent.getAction());
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
    }

    static void print(Activity activity) {
        StringBuilder texts = new StringBuilder();
        // Texts are gathered depth first from the decor view, so they print in view-tree order,
        // e.g. "SCREEN ActivityMain: [a] [b]".
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("SCREEN " + activity.getClass().getSimpleName() + ":" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
