/*
 * Robolectric tests of the international transfer flow. They cover the method list, the transfer
 * screen each row opens, the amounts worked out from typed coins, the checks made before a request
 * is sent, and the history a request leads to. Helpers chain the screens from MainActivity to
 * TransferPointActivity and read the balance straight from the server's wallet answer, so each
 * test compares the screens with the server state.
 */
package com.ixlalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlalin.international_transfer.TransferPointActivity;
import com.ixlalin.international_transfer.TransferPointDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    private static ListView list(android.app.Activity activity) {
        // The lambda gives the list only once its adapter holds at least one row, and null before
        // that.
        return AppRun.until(() -> {
            ListView list = (ListView) activity.findViewById(R.id.listView);
            return list.getAdapter() != null && list.getAdapter().getCount() > 0 ? list : null;
        });
    }

    /** From the start to the transfer screen of the method in that row of the list. */
    private static TransferPointActivity openMethod(String userId, String mobileNo, int row) {
        MainActivity main = AppRun.start(userId, mobileNo);
        AppRun.tap(main, R.id.txtInternationalTransfer);
        TransferPointDetailActivity methods = AppRun.next(TransferPointDetailActivity.class);
        ListView list = list(methods);
        // getView builds a fresh row for the position, and the click goes to that row's
        // linearLayout, which opens the method's transfer screen.
        list.getAdapter().getView(row, null, list).findViewById(R.id.linearLayout).performClick();
        return AppRun.next(TransferPointActivity.class);
    }

    private static int balance(String userId) {
        // The grouping comma of total_credit is removed first, so "1,250" parses as 1250.
        return Integer.parseInt(AppRun.field(AppRun.call("wallet", "user_id", userId), "total_credit").replace(",", ""));
    }

    private static String transfer(TransferPointActivity screen, String id, String coins) {
        ((EditText) screen.findViewById(R.id.etId)).setText(id);
        ((EditText) screen.findViewById(R.id.etPoint)).setText(coins);
        // The result is the toast shown after the tap, which carries the refusal message for a
        // request stopped on the device.
        AppRun.tap(screen, R.id.btnTransfer);
        return AppRun.toast();
    }

    @Test
    public void listShowsMethodsAndOpensOne() {
        MainActivity main = AppRun.start("1", "9876543210");
        // The receiver count taken here must match the count after both screens are left.
        long receivers = AppRun.receivers();
        AppRun.tap(main, R.id.txtInternationalTransfer);
        TransferPointDetailActivity methods = AppRun.next(TransferPointDetailActivity.class);
        ListView list = list(methods);
        // There are three methods in the list. Row 0 is PayPal, row 1 is bitcoin and row 2 is
        // Skrill, as the other tests open them.
        assertEquals(3, list.getAdapter().getCount());
        View bitcoin = list.getAdapter().getView(1, null, list);
        assertEquals("\u0E3Fbitcoin", AppRun.text(bitcoin, R.id.txtName));
        assertEquals("1 mBTC = 100 Coin(s)", AppRun.text(bitcoin, R.id.txtRate));

        bitcoin.findViewById(R.id.linearLayout).performClick();
        TransferPointActivity screen = AppRun.next(TransferPointActivity.class);
        assertEquals("\u0E3Fbitcoin Transfer", AppRun.text(screen, R.id.txtName));
        // Opening bitcoin leaves its limits, 500 to 10000 coins, in the static fields of
        // TransferPointActivity.
        assertEquals(500, TransferPointActivity.min_point);
        assertEquals(10000, TransferPointActivity.max_point);
        TabLayout tabs = (TabLayout) screen.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Transfer Coin", tabs.getTabAt(0).getText().toString().trim());
        assertEquals("History", tabs.getTabAt(1).getText().toString().trim());

        // Both screens are left before the receiver count is compared.
        AppRun.leave(screen);
        AppRun.leave(methods);
        assertEquals(receivers, AppRun.receivers());
    }

    @Test
    public void typedCoinsGiveValueChargeAndFinalAmount() {
        TransferPointActivity paypal = openMethod("1", "9876543210", 0);
        ((EditText) paypal.findViewById(R.id.etPoint)).setText("700");
        // PayPal values 700 coins at 10.0 USD. Its 2% charge is 0.2 USD, leaving a final amount of
        // 9.8 USD.
        assertEquals("700.0 Coin(s) = 10.0 USD", AppRun.text(paypal, R.id.txtNote));
        assertEquals("Final charges are 0.2 USD", AppRun.text(paypal, R.id.txtFinalCharge));
        assertEquals("Final amount are 9.8 USD", AppRun.text(paypal, R.id.txtFinalAmount));
        assertEquals("Transaction Charges are 2%", AppRun.text(paypal, R.id.txtChargesNote));

        TransferPointActivity bitcoin = openMethod("1", "9876543210", 1);
        ((EditText) bitcoin.findViewById(R.id.etPoint)).setText("500");
        // Bitcoin has a flat charge of 1 mBTC. At 100 coins per mBTC, 500 coins is 5.0 mBTC, and
        // 5.0 less 1.0 leaves 4.0.
        assertEquals("Final charges are 1.0 mBTC", AppRun.text(bitcoin, R.id.txtFinalCharge));
        assertEquals("Final amount are 4.0 mBTC", AppRun.text(bitcoin, R.id.txtFinalAmount));
        assertEquals("Transaction Charges are 1 mBTC", AppRun.text(bitcoin, R.id.txtChargesNote));
    }

    @Test
    public void requestIsRefusedBeforeItIsSent() {
        TransferPointActivity paypal = openMethod("2", "9123456780", 0);
        int before = balance("2");
        // The six refusals are, in turn: an empty id, no coins, more than the wallet holds, above
        // the 2000 maximum, below the 100 minimum and a non-whole number.
        assertEquals("Please Enter the PayPal ID", transfer(paypal, "", "150"));
        assertEquals("Please Enter the Coin", transfer(paypal, "priya@example.com", ""));
        assertEquals("You Don't Have a enough credit in your wallet.", transfer(paypal, "priya@example.com", "99999"));
        assertEquals("Maximum Transfer Coin is: 2000", transfer(paypal, "priya@example.com", "2100"));
        assertEquals("Minimum Transfer Coin is: 100", transfer(paypal, "priya@example.com", "50"));
        assertEquals("Please Enter a Valid Coin", transfer(paypal, "priya@example.com", "1.5"));
        // None of the refused tries reached the server, so user 2's balance is unchanged.
        assertEquals(before, balance("2"));
    }

    @Test
    public void validRequestIsRecordedAndHistoryOpensOnIt() {
        TransferPointActivity skrill = openMethod("2", "9123456780", 2);
        int before = balance("2");
        // 160 coins to Skrill passes every check, so the request is sent and the next screen opens
        // on the history tab.
        transfer(skrill, "priya.skrill@example.com", "160");
        TransferPointActivity history = AppRun.next(TransferPointActivity.class);
        // Item 1 of the pager is the History tab.
        assertEquals(1, ((ViewPager) history.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(before - 160, balance("2"));
        // Utils.balance must hold the server's new total_credit string, comma included.
        assertEquals(AppRun.field(AppRun.call("wallet", "user_id", "2"), "total_credit"), Utils.balance);

        ListView list = list(history);
        // The history answer lists the user's requests newest first, so row 0 is the request just
        // made.
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("Your Transaction is Pending", AppRun.text(newest, R.id.txtStatus));
        // The " +" and "\\s+" in the pattern allow any run of spaces or line breaks between the
        // words of the header.
        assertTrue(AppRun.text(newest, R.id.txtHeader)
                .matches("Your Request for transfer +160 coins to\\s+Skrill with account number +priya.skrill@example.com"));
        // A pending row hides its final amount.
        assertEquals(View.GONE, newest.findViewById(R.id.txtFinalAmount).getVisibility());
    }

    @Test
    public void historyShowsStatusWordsAndFinalAmountOfApprovedOnes() {
        TransferPointActivity screen = openMethod("2", "9123456780", 0);
        ListView list = list(screen);
        // The last row is user 2's oldest request, and it must be an approved one with id TXN1000.
        View approved = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals("Your Transaction is Approved", AppRun.text(approved, R.id.txtStatus));
        Spanned status = (Spanned) ((TextView) approved.findViewById(R.id.txtStatus)).getText();
        ForegroundColorSpan[] colours = status.getSpans(0, status.length(), ForegroundColorSpan.class);
        // The status text carries a foreground span, and for an approved request its colour is
        // colorGreen.
        assertEquals(ContextCompat.getColor(screen, R.color.colorGreen), colours[0].getForegroundColor());
        assertEquals("Transaction ID TXN1000", AppRun.text(approved, R.id.txtTransactionID));
        assertEquals(View.VISIBLE, approved.findViewById(R.id.txtFinalAmount).getVisibility());
        // An approved row shows its final amount with the active member percentage in brackets.
        assertEquals("Final Amount is 7.0 (Active Member 50%)", AppRun.text(approved, R.id.txtFinalAmount));
        assertEquals("Transaction Charges are 2%", AppRun.text(approved, R.id.txtCharge));
    }
}
