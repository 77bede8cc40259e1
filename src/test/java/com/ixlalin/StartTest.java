/*
 * Robolectric tests of start-up. A good init reply leads to MainActivity with the earn-more
 * fragment and the wallet balance in its header. A failed init reply leaves the app on Init with
 * an error dialog. Refused permissions send the user to the app's system settings page.
 */
package com.ixlalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;

import com.ixlalin.earnmore.EarnMoreFragment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void initReachesMainActivityWithTitleAndBalance() {
        MainActivity main = AppRun.start("1", "9876543210");
        // Only the prefix is checked, because the loopback server's port is not part of the
        // expected address.
        assertTrue(Init.API_PATH.startsWith("http://127.0.0.1:"));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof EarnMoreFragment);
        assertEquals("Earn More", AppRun.text(main, R.id.txtName));
        // The header is the rupee sign, a space and total_credit as the wallet API formats it, so
        // a grouped value keeps its comma.
        assertEquals("\u20B9 " + AppRun.field(AppRun.call("wallet", "user_id", "1"), "total_credit"),
                AppRun.text(main, R.id.txtBalance));
    }

    @Test
    public void failedInitReplyStaysOnInitWithTheError() {
        String apiPath = Init.API_PATH;
        // Clearing API_PATH makes Init post to the init address again, and the property then
        // points that post at a path the server has no context for.
        Init.API_PATH = null;
        System.setProperty("com.ixlalin.init_api", AppRun.SERVER.initUrl().replace("/init", "/missing"));
        try {
            AppRun.signIn("1", "9876543210");
            Robolectric.buildActivity(Init.class).setup();
            View dialog = AppRun.dialogWith(R.id.txtOkay).getWindow().getDecorView();
            assertEquals(Utils.exceptionErrorTitle, AppRun.text(dialog, R.id.txtTitle));
            // No activity is started and API_PATH stays null, so a failed reply neither moves on
            // nor stores an address.
            assertNull(AppRun.started());
            assertNull(Init.API_PATH);
        } finally {
            // Both values are restored even when an assertion fails, so later tests again see the
            // working init address.
            Init.API_PATH = apiPath;
            System.setProperty("com.ixlalin.init_api", AppRun.SERVER.initUrl());
        }
    }

    @Test
    public void permissionRefusedForGoodOpensAppSettings() {
        Init init = Robolectric.buildActivity(Init.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(init).getLastRequestedPermission();
        // Every permission Init asked for at setup is answered with PERMISSION_DENIED under the
        // same request code.
        int[] refused = new int[request.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        init.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);

        // The next started intent must be the app-details settings screen for the app's own
        // package.
        Intent settings = AppRun.started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.ixlalin", settings.getDataString());
    }
}
