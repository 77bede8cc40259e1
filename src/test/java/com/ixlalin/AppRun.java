package com.ixlalin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixlalin.news.NewsFragment;
import com.ixlalin.news.NewsItem;
import com.ixlalin.stub.ApiServer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app as Android would for the tests and the start example: one stub server for the
 * whole run, a signed-in user kept where the sign-in keeps it, and Init launched with its
 * permissions granted.
 */
public final class AppRun {
    public static final ApiServer SERVER = ApiServer.shared();
    private static final Map<Activity, ActivityController<?>> SHOWN = new HashMap<>();

    static {
        System.setProperty("com.ixlalin.init_api", SERVER.initUrl());
    }

    private AppRun() {
    }

    /** Signs the user in, launches Init and follows the app to MainActivity. */
    public static MainActivity start(String userId, String mobileNo) {
        signIn(userId, mobileNo);
        SHOWN.clear();
        // A new process starts with no news kept from an earlier run.
        NewsFragment.newsItem = new NewsItem();
        Robolectric.buildActivity(Init.class).setup();
        next(SplashScreen.class);
        MainActivity main = next(MainActivity.class);
        String total = field(call("wallet", "user_id", userId), "total_credit");
        if (total != null) {
            until(() -> text(main, R.id.txtBalance).equals("\u20B9 " + total));
        }
        return main;
    }

    /** Keeps the user where the sign-in keeps it, and grants what Init asks for. */
    public static void signIn(String userId, String mobileNo) {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("user_detail", Context.MODE_PRIVATE).edit()
                .putString("user_id", userId)
                .putString("mobile_no", mobileNo)
                .putString("banner_ids", "[\"banner-0\",\"banner-1\",\"banner-2\",\"banner-3\",\"banner-4\",\"banner-5\"]")
                .putString("full_screen_ids", "[\"full-screen-0\"]")
                .commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_SMS);
    }

    /** Taps a view and runs what it started. */
    public static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The next activity the app asked to start, or null. */
    public static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A field of a JSON answer, or null. */
    public static String field(String json, String name) {
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        return object.has(name) ? object.get(name).getAsString() : null;
    }

    /** Waits for the next activity the app starts, and starts it as Android would. */
    public static <T extends Activity> T next(Class<T> type) {
        Intent intent = until(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName() + ", not " + type.getName());
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        SHOWN.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** Leaves a screen that next() started: Android pauses, stops and destroys it. */
    public static void leave(Activity activity) {
        SHOWN.remove(activity).pause().stop().destroy();
        idle();
    }

    /** How many receivers of the app's own code are registered now (Picasso keeps one too). */
    public static long receivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver.getClass().getName().startsWith("com.ixlalin.")).count();
    }

    /** How many request dispatcher threads are running now. */
    public static long requestThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && (t instanceof NetworkDispatcher || t instanceof CacheDispatcher)).count();
    }

    /** Runs the main looper until the check gives a value other than null or false. */
    public static <T> T until(Supplier<T> check) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = check.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until the requests under way have been answered. */
    public static void idle() {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Waits for a dialog showing the given layout id and returns it. */
    public static Dialog dialogWith(int id) {
        return until(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null ? dialog : null;
        });
    }

    public static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Posts a form to the stub server as the app would, to read what it recorded. */
    public static String call(String name, String... keysAndValues) {
        Map<String, String> form = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return SERVER.call(name, form);
    }
}
