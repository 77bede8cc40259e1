/*
 * Robolectric tests of the wallet screen. Its fields and pie chart show the credits from the
 * wallet API, and a fail reply for an unknown user shows the server's message in a dialog.
 */
package com.ixlalin;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;

import com.ixlalin.wallet.PieChartView;
import com.ixlalin.wallet.WalletActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    @Test
    public void walletShowsCreditsInFieldsAndSlices() {
        MainActivity main = AppRun.start("1", "9876543210");
        long receivers = AppRun.receivers();
        AppRun.tap(main, R.id.txtWallet);
        WalletActivity wallet = AppRun.next(WalletActivity.class);
        // The credits arrive after the screen opens, so the test waits until the own-points field
        // reads 450.
        AppRun.until(() -> AppRun.text(wallet, R.id.txtYourPoints).equals("450"));
        assertEquals("100", AppRun.text(wallet, R.id.txtWelcomePoints));
        assertEquals("500", AppRun.text(wallet, R.id.txtRefPoints));
        assertEquals("150", AppRun.text(wallet, R.id.txtFriendsPoints));
        assertEquals("50", AppRun.text(wallet, R.id.txtAppPoints));
        assertEquals("0", AppRun.text(wallet, R.id.txtBankPoints));
        assertEquals("450", AppRun.text(wallet, R.id.txtMyUnit));
        // "1,250" with its comma is read as 1250.
        assertEquals("1,250", Utils.balance);

        // Drawing on a plain Canvas lets the Robolectric shadow record every arc.
        Canvas canvas = new Canvas();
        ((PieChartView) wallet.findViewById(R.id.chartView)).draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        // There are five slices, because the bank field is 0 and gets no arc.
        assertEquals(5, drawn.getArcPaintHistoryCount());
        float[] credits = {100, 450, 500, 150, 50};
        for (int i = 0; i < credits.length; i++) {
            // Each slice sweeps 360 times its share of the 1250 total. For example, 450 coins
            // gives 360 × 450 / 1250 = 129.6 degrees.
            assertEquals(360f * credits[i] / 1250, drawn.getDrawnArc(i).sweepAngle, 0.01f);
        }
        AppRun.leave(wallet);
        // Leaving the wallet must unregister every receiver it registered.
        assertEquals(receivers, AppRun.receivers());
    }

    @Test
    public void failReplyShowsItsMessage() {
        // No user has id 99, so the wallet API answers fail with "No user found with id 99", which
        // appears in a dialog titled Response From Server.
        MainActivity main = AppRun.start("99", "");
        AppRun.tap(main, R.id.txtWallet);
        AppRun.next(WalletActivity.class);
        android.view.View dialog = AppRun.dialogWith(R.id.txtOkay).getWindow().getDecorView();
        assertEquals("Response From Server", AppRun.text(dialog, R.id.txtTitle));
        assertEquals("No user found with id 99", AppRun.text(dialog, R.id.txtMessage));
    }
}
