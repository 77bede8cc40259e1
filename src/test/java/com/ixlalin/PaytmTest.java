/*
 * Tests the Paytm transfer screen for several users. openPaytm treats the screen as loaded once
 * the mobile-verification message is visible. request fills the form, taps Request and returns the
 * latest toast. Server state is read through AppRun.call: mobile_status, total_credit, and the
 * number of history entries counted from the raw reply. The cases cover OTP verification, refusals
 * raised before sending, the terms dialog, sharing to WhatsApp, releasing receivers on leave, and
 * saving the Paytm number as a contact.
 */
package com.ixlalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixlalin.paytm.PaytmActivity;
import com.ixlalin.paytm.PaytmTransferFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaytmTest {

    private static PaytmActivity openPaytm(String userId, String mobileNo) {
        MainActivity main = AppRun.start(userId, mobileNo);
        AppRun.tap(main, R.id.txtPaytm);
        PaytmActivity paytm = AppRun.next(PaytmActivity.class);
        AppRun.until(() -> paytm.findViewById(R.id.txtMobileMessage).getVisibility() == View.VISIBLE);
        return paytm;
    }

    /**
     * Finds the transfer form by type among the activity's fragments; the test fails outright if
     * none is attached.
     */
    private static PaytmTransferFragment form(PaytmActivity paytm) {
        for (Fragment fragment : paytm.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PaytmTransferFragment) {
                return (PaytmTransferFragment) fragment;
            }
        }
        throw new AssertionError("no transfer form");
    }

    /**
     * coin is the id of the radio button for the coin kind, and units is raw text, so entries such
     * as "" or "1.5" can reach the form's checks.
     */
    private static String request(PaytmActivity paytm, String mobile, int coin, String units) {
        ((EditText) paytm.findViewById(R.id.etMobile)).setText(mobile);
        ((RadioButton) paytm.findViewById(coin)).setChecked(true);
        ((EditText) paytm.findViewById(R.id.etPoint)).setText(units);
        AppRun.tap(paytm, R.id.txtRequest);
        return AppRun.toast();
    }

    private static String mobileStatus(String userId) {
        // "0" means unverified and "1" verified, as the assertions below show.
        return AppRun.field(AppRun.call("getPaytmCharges", "user_id", userId), "mobile_status");
    }

    private static ListView history(PaytmActivity paytm) {
        return AppRun.until(() -> {
            ListView l = (ListView) paytm.findViewById(R.id.listView);
            return l.getAdapter() != null ? l : null;
        });
    }

    private static int historySize(String userId) {
        // Splitting on "transaction_id" gives one more piece than there are occurrences, so
        // subtracting 1 counts entries: two entries give three pieces, hence 2.
        return AppRun.call("paytm_history", "user_id", userId).split("transaction_id").length - 1;
    }

    @Test
    public void unverifiedUserVerifiesMobileThenRequestIsRecorded() {
        PaytmActivity paytm = openPaytm("5", "9000012345");
        // User 5 sees 10 coins per rupee and a self-coin balance of 100.
        assertEquals("1 INR = 10 Coin(s)", AppRun.text(paytm, R.id.txtValueNote));
        assertEquals("Self Coin (100)", AppRun.text(paytm, R.id.rbtnSelfCoin));
        assertEquals(View.VISIBLE, paytm.findViewById(R.id.layoutSelfReferral).getVisibility());
        // An unverified number is refused by the app before any transfer is recorded.
        assertEquals("You need to verify your Mobile Number.", request(paytm, "9000012345", R.id.rbtnSelfCoin, "100"));

        TextView mobileMessage = (TextView) paytm.findViewById(R.id.txtMobileMessage);
        assertEquals("*Click here to verify now", mobileMessage.getText().toString());
        mobileMessage.performClick();
        Dialog otpDialog = AppRun.dialogWith(R.id.etOTP);
        // The code reaches the user by SMS, not in the reply: the server checks what is typed.
        String otp = AppRun.SERVER.sentOtp("5");
        assertTrue(otp.matches("\\d{6}"));
        EditText etOTP = (EditText) otpDialog.findViewById(R.id.etOTP);
        // Types a code that must differ from the real one, using "111111" only when the real code
        // is "000000".
        etOTP.setText(otp.equals("000000") ? "111111" : "000000");
        AppRun.until(() -> "OTP Do Not Match".equals(AppRun.toast()));
        // A wrong code keeps the dialog open and leaves the server status unverified.
        assertTrue(otpDialog.isShowing());
        assertEquals("0", mobileStatus("5"));

        // No submit tap follows; typing the code alone leads to verification, as the wrong code
        // alone led to the mismatch toast.
        etOTP.setText(otp);
        AppRun.until(() -> mobileMessage.getText().toString().equals("*Verified"));
        assertFalse(otpDialog.isShowing());
        assertEquals("1", mobileStatus("5"));

        int before = historySize("5");
        request(paytm, "9000012345", R.id.rbtnSelfCoin, "100");
        // A successful request opens a new PaytmActivity on pager page 1 rather than on the form.
        PaytmActivity history = AppRun.next(PaytmActivity.class);
        assertEquals(1, ((ViewPager) history.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(before + 1, historySize("5"));
        assertEquals("0", AppRun.field(AppRun.call("wallet", "user_id", "5"), "total_credit"));
    }

    @Test
    public void requestIsRefusedBeforeItIsSent() {
        // User 2 is already verified, so each refusal below comes from the form's own checks.
        PaytmActivity paytm = openPaytm("2", "9123456780");
        assertEquals("*Verified", AppRun.text(paytm, R.id.txtMobileMessage));
        int before = historySize("2");
        // Each call breaks one rule; the unchanged history count at the end shows that none
        // reached the server.
        assertEquals("Please Enter the Mobile Number.", request(paytm, "", R.id.rbtnSelfCoin, "150"));
        assertEquals("Please Enter the Valid Mobile Number.", request(paytm, "12345", R.id.rbtnSelfCoin, "150"));
        assertEquals("Please Enter the Unit.", request(paytm, "9123456780", R.id.rbtnSelfCoin, ""));
        // Self coin: 99999 is over the balance and 50 is under the 100 minimum. Referral coin: 900
        // is over that balance and 150 is under its 200 minimum.
        assertEquals("you have insufficient Self Coin", request(paytm, "9123456780", R.id.rbtnSelfCoin, "99999"));
        assertEquals("Minimum Transfer Coin is: 100", request(paytm, "9123456780", R.id.rbtnSelfCoin, "50"));
        assertEquals("you have insufficient Referral Coin", request(paytm, "9123456780", R.id.rbtnReferralCoin, "900"));
        assertEquals("Minimum Transfer Coin is: 200", request(paytm, "9123456780", R.id.rbtnReferralCoin, "150"));
        // 1.5 is also below the 200 minimum, yet the valid-amount message appears, so a non-whole
        // amount is caught before the minimum check.
        assertEquals("Please Enter Valid Amount.", request(paytm, "9123456780", R.id.rbtnReferralCoin, "1.5"));
        assertEquals(before, historySize("2"));
    }

    @Test
    public void termsLinkShowsTheNumberedConditions() {
        PaytmActivity paytm = openPaytm("2", "9123456780");
        AppRun.tap(paytm, R.id.chkTerms);
        // The terms appear in the app's generic dialog, which is found by its Okay button.
        View dialog = AppRun.dialogWith(R.id.txtOkay).getWindow().getDecorView();
        assertEquals("Terms And Condition", AppRun.text(dialog, R.id.txtTitle));
        String terms = AppRun.text(dialog, R.id.txtMessage);
        assertTrue(terms.startsWith("1. Your mobile number must be verified before a transfer."));
        assertTrue(terms.contains("4. A transfer sent to a wrong Paytm number cannot be reversed."));
    }

    @Test
    public void historyEntryIsSharedToWhatsAppWhereInstalled() {
        PaytmActivity paytm = openPaytm("2", "9123456780");
        // Entry 0 is user 2's successful self-coin transfer of 200 units, TXN1001.
        ListView list = history(paytm);
        View entry = list.getAdapter().getView(0, null, list);
        assertEquals("Mobile No. 9123456780  Unit. 200", AppRun.text(entry, R.id.txtHeader));
        assertEquals("Successful", AppRun.text(entry, R.id.txtStatus));
        assertEquals("Type: self coin", AppRun.text(entry, R.id.txtType));
        assertEquals(View.VISIBLE, entry.findViewById(R.id.txtFinalAmount).getVisibility());

        // Without WhatsApp installed, the tap shows a not-found dialog and starts nothing.
        entry.findViewById(R.id.imageViewWhatsApp).performClick();
        View dialog = AppRun.dialogWith(R.id.txtOkay).getWindow().getDecorView();
        assertEquals("WhatsApp Not Found In your Phone", AppRun.text(dialog, R.id.txtMessage));

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Registering a package named com.whatsapp with the shadow package manager makes WhatsApp
        // count as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsApp);
        entry.findViewById(R.id.imageViewWhatsApp).performClick();
        // The started intent carries the share intent in EXTRA_INTENT, as a chooser does; the
        // inner intent is aimed at the WhatsApp package.
        Intent share = ((Intent) AppRun.started().getParcelableExtra(Intent.EXTRA_INTENT));
        assertEquals("com.whatsapp", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("TransactionId: TXN1001"));
    }

    @Test
    public void leavingReleasesTheReceiversAndReopeningStartsNoThreads() {
        MainActivity main = AppRun.start("2", "9123456780");
        // Baseline taken on the home screen, before the Paytm screen registers its receivers.
        long receivers = AppRun.receivers();
        AppRun.tap(main, R.id.txtPaytm);
        PaytmActivity paytm = AppRun.next(PaytmActivity.class);
        // Waits for the history list so the first load's requests have run before threads are
        // counted.
        history(paytm);
        long threads = AppRun.requestThreads();
        AppRun.leave(paytm);
        assertEquals(receivers, AppRun.receivers());

        AppRun.tap(main, R.id.txtPaytm);
        history(AppRun.next(PaytmActivity.class));
        // A second visit that loads its history must not leave more request threads than the first
        // visit did.
        assertEquals(threads, AppRun.requestThreads());
    }

    @Test
    public void paytmNumberIsOfferedAndSavedAsAContact() {
        PaytmActivity paytm = openPaytm("2", "9123456780");
        AppRun.tap(paytm, R.id.txtNumberMessage);
        Intent insert = AppRun.started();
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        assertEquals("Coin Wallet", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("9812345678", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // saveNumber is called directly; it writes a batch of four content-provider operations and
        // then shows a success dialog.
        form(paytm).saveNumber("Coin Wallet", "9812345678");
        assertEquals(4, shadowOf(paytm.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).size());
        assertEquals("Successful", AppRun.text(AppRun.dialogWith(R.id.txtOkay).getWindow().getDecorView(), R.id.txtTitle));
    }
}
