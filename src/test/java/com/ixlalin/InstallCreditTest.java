/*
 * Checks that installing a package earns 25 coins only after a task screen has loaded its ad, and
 * only once for each package. The balance is read from the server's wallet reply for user "2" and
 * parsed after its thousands separators are removed. It is compared with the value taken before
 * any install, and Utils.balance must match the server value after the credit.
 */
package com.ixlalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.ixlalin.task.ViewTaskActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InstallCreditTest {

    /**
     * Raw total_credit string for user 2; it may contain commas, so callers strip them before
     * parsing.
     */
    private static String balance() {
        return AppRun.field(AppRun.call("wallet", "user_id", "2"), "total_credit");
    }

    /**
     * Sends the system package-added broadcast for one fixed package, then idles so the receiver
     * has handled it before the caller asserts.
     */
    private static void installPuzzle() {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.puzzle")));
        AppRun.idle();
    }

    private static void openTaskUntilAdLoaded(MainActivity main) {
        AppRun.tap(main, R.id.txtTask);
        AppRun.next(ViewTaskActivity.class);
        // Waits on the static banner flag, which the credit depends on.
        AppRun.until(() -> ViewTaskActivity.isClickedOnBanner);
    }

    @Test
    public void installAfterATaskAdIsCreditedOnce() {
        // Static flags outlive a single test, so they are reset before the first install, which
        // must earn nothing.
        ViewTaskActivity.isClickedOnBanner = false;
        ViewTaskActivity.isClickedOnInterstitial = false;
        MainActivity main = AppRun.start("2", "9123456780");
        // Robolectric registers the manifest's receiver without the filter's data scheme; Android
        // matches "package:" data to it.
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof ApplicationInstallBroadcastReceiver) {
                wrapper.intentFilter.addDataScheme("package");
            }
        }
        int before = Integer.parseInt(balance().replace(",", ""));

        // No ad has loaded yet, so there is no toast and the balance is unchanged.
        installPuzzle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(before, Integer.parseInt(balance().replace(",", "")));

        openTaskUntilAdLoaded(main);
        installPuzzle();
        AppRun.until(() -> "25 coins credited for installing com.example.puzzle.".equals(AppRun.toast()));
        assertEquals(before + 25, Integer.parseInt(balance().replace(",", "")));
        assertEquals(balance(), Utils.balance);

        // The ad is loaded again, so the refusal that follows comes from the repeated package and
        // not from a missing ad.
        openTaskUntilAdLoaded(main);
        installPuzzle();
        AppRun.until(() -> "Coins for com.example.puzzle were already credited.".equals(AppRun.toast()));
        assertEquals(before + 25, Integer.parseInt(balance().replace(",", "")));
    }
}
