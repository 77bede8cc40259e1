/*
 * Checks that Utils.isClickable, which is true while About is showing, turns false when the user
 * leaves by the home key, by recent apps or by switching the screen off. reopenAbout sets it back
 * before each case.
 */
package com.ixlalin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LeavingTest {

    /**
     * Idles after sending so the receivers have run before the assertion.
     */
    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        AppRun.idle();
    }

    private static void reopenAbout(MainActivity main) {
        AppRun.pressBack(main);
        AppRun.tap(main, R.id.txtAbout);
        assertTrue(Utils.isClickable);
    }

    @Test
    public void homeKeyRecentAppsAndScreenOffEndClicking() {
        MainActivity main = AppRun.start("1", "9876543210");
        AppRun.tap(main, R.id.txtAbout);
        assertTrue(Utils.isClickable);
        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertFalse(Utils.isClickable);

        reopenAbout(main);
        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        assertFalse(Utils.isClickable);

        reopenAbout(main);
        // Screen-on must leave clicking enabled; only screen-off ends it.
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(Utils.isClickable);
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertFalse(Utils.isClickable);
    }
}
