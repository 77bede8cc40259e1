/*
 * Robolectric tests of the home screen, MainActivity. Each menu entry either starts another
 * activity, which is checked through the intent AppRun reports, or swaps the fragment shown in
 * container_body. Back from a swapped-in fragment restores Earn More without finishing the
 * activity. The static selectedItem and the receiver count are compared before and after, so
 * navigation must leave neither a selection nor extra receivers behind.
 */
package com.ixlalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.ixlalin.earnmore.EarnMoreFragment;
import com.ixlalin.international_transfer.TransferPointDetailActivity;
import com.ixlalin.network.AdvanceNetworkActivity;
import com.ixlalin.news.NewsFragment;
import com.ixlalin.paytm.PaytmActivity;
import com.ixlalin.task.ViewTaskActivity;
import com.ixlalin.wallet.WalletActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Returns the fragment now in container_body, the one slot the menu entries replace;
     * findFragmentById gives null if none has been added.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    /**
     * Checks only the class name of the started intent's component, not any extras.
     */
    private static void assertOpens(MainActivity main, int entry, Class<?> screen) {
        AppRun.tap(main, entry);
        Intent intent = AppRun.started();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void eachEntryOpensItsScreenAndBackReturnsHome() {
        MainActivity main = AppRun.start("1", "9876543210");
        // Baseline taken before any navigation, so later checks show that opening and leaving
        // fragments leaves no receiver registered.
        long receivers = AppRun.receivers();
        assertOpens(main, R.id.txtTask, ViewTaskActivity.class);
        assertOpens(main, R.id.txtWallet, WalletActivity.class);
        assertOpens(main, R.id.txtInternationalTransfer, TransferPointDetailActivity.class);
        assertOpens(main, R.id.txtPaytm, PaytmActivity.class);
        // The network entry is checked by hand because its intent must also carry the screen title
        // and the user id "1" passed to AppRun.start.
        AppRun.tap(main, R.id.txtNetwork);
        Intent network = AppRun.started();
        assertEquals(AdvanceNetworkActivity.class.getName(), network.getComponent().getClassName());
        assertEquals("My Network", network.getStringExtra("name"));
        assertEquals("1", network.getStringExtra("user_id"));

        AppRun.tap(main, R.id.txtNews);
        assertTrue(shown(main) instanceof NewsFragment);
        assertEquals("News", AppRun.text(main, R.id.txtName));
        AppRun.pressBack(main);
        assertTrue(shown(main) instanceof EarnMoreFragment);
        assertEquals("Earn More", AppRun.text(main, R.id.txtName));
        // -1 means no menu item is selected once Back has returned home.
        assertEquals(-1, MainActivity.selectedItem);
        assertFalse(main.isFinishing());
        assertEquals(receivers, AppRun.receivers());

        AppRun.tap(main, R.id.txtAbout);
        assertTrue(shown(main) instanceof AboutFragment);
        AppRun.pressBack(main);
        assertTrue(shown(main) instanceof EarnMoreFragment);
        assertEquals("Earn More", AppRun.text(main, R.id.txtName));
        assertEquals(-1, MainActivity.selectedItem);
        assertFalse(main.isFinishing());
        assertEquals(receivers, AppRun.receivers());

        // With Earn More already showing, Back has nothing left to return to, so it finishes the
        // activity.
        AppRun.pressBack(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void aboutShowsNameVersionAndRights() {
        MainActivity main = AppRun.start("1", "9876543210");
        AppRun.tap(main, R.id.txtAbout);
        View about = shown(main).getView();
        assertEquals("Coin Wallet", AppRun.text(about, R.id.txtName));
        assertEquals("Version 1.0", AppRun.text(about, R.id.txtVersion));
        assertEquals("\u00A92016-2017 Coin Wallet", AppRun.text(about, R.id.txtCompanyName));
        assertEquals("All Rights Reserved.", AppRun.text(about, R.id.txtRights));
    }
}
