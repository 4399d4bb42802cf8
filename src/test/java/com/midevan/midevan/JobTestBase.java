package com.midevan.midevan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Paths;

import stubs.W7Device;
import stubs.Web7Service;

/**
 * Starts the box and Web7 stand-ins, saves the Connection settings that point the app at them, and
 * drives the app's screens as a user would: start from MainActivity, click, read the views.
 * AsyncTasks run on the calling thread; their results reach the screen when the main looper idles.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    static final String USER = "admin";
    static final String PASS = "secret";
    static final String KEY = "mk-demo-12345";
    static final String W7ID = "W7A1B2C3";

    W7Device box;
    Web7Service web7;

    @Before
    public void startHosts() throws Exception {
        box = new W7Device(0, USER, PASS, "1010");
        web7 = new Web7Service(0, Paths.get("stubs/web7.csv"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(web7.port()));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        prefs().edit()
                .putString(MainActivity.PREF_W7IPDOMAIN, "127.0.0.1")
                .putString(MainActivity.PREF_W7TCPPORT, String.valueOf(box.port()))
                .putString(MainActivity.PREF_W7USER, USER)
                .putString(MainActivity.PREF_W7PASS, PASS)
                .putString(MainActivity.PREF_Web7UserMobileKey, KEY)
                .putString(MainActivity.PREF_W7ID, W7ID)
                .commit();
    }

    @After
    public void stopHosts() {
        box.stop();
        web7.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_W701, Context.MODE_PRIVATE);
    }

    static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts the screen that `from` asked for, checking that it is `cls`. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts MainActivity and opens the screen behind its button or menu item `id`. */
    static <T extends Activity> T open(int id, Class<T> cls) {
        MainActivity main = startMain();
        View button = main.findViewById(id);
        if (button != null) {
            button.performClick();
        } else {
            shadowOf(main).clickMenuItem(id);
        }
        return next(main, cls);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, String name) {
        return text(activity, activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    /** The first view under `root` whose text is `text`, or null. */
    static TextView find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }
}
