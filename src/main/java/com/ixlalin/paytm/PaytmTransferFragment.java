/*
 * Drives a screen where the user converts coins into a money transfer to a mobile number. On
 * creation it binds the views, starts a banner plus screen and home-button watchers, then posts to
 * the charges endpoint; parseChargesResponse fills the rate, point, charge and limit fields that
 * calculation and the request button read afterwards. Every edit of the coin amount reruns
 * calculation, which stores finalAmount and chargeAmount for sendPaytmRequest to post. The number
 * must be verified first: verifyMobile asks for an OTP, showOtpDialog collects it, and
 * updateProfile posts it and updates mobileStatus through checkMobile. Each network call shows a
 * translucent progress dialog, posts a form body carrying the user id, and passes the response
 * text to a parser.
 */
package com.ixlalin.paytm;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.ixlalin.APIConstant;
import com.ixlalin.HomeWatcher;
import com.ixlalin.R;
import com.ixlalin.ScreenReceiver;
import com.ixlalin.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaytmTransferFragment extends Fragment {
    private EditText etPoint;
    private EditText etMobile;
    private TextView txtFinalAmount, txtFinalCharge, txtNote;
    private TextView txtChargesNote;
    private TextView txtValueNote, txtMobileMessage;
    private TextView txtNumberMessage;
    /**
     * Net amount from the last successful calculation, value minus charge; the catch branch of
     * calculation leaves it unchanged, and sendPaytmRequest posts it as the amount.
     */
    float finalAmount = 0;
    /**
     * Charge from the last successful calculation, either a percent of the value or a flat amount,
     * posted as charge_amount.
     */
    float chargeAmount = 0;

    /**
     * Self coin balance from the charges response, with commas removed; the request button
     * compares the entered amount against it when the self button is checked.
     */
    private int selfCoin = 0;
    private RadioButton rbtnSelfCoin;
    private TextView txtSelf;
    /**
     * Referral coin balance, parsed like selfCoin and checked when the referral button is checked.
     */
    private int referralCoin = 0;
    private RadioButton rbtnReferralCoin;
    private TextView txtReferral;
    private LinearLayout layoutSelfReferral;
    public EditText etOTP;

    /**
     * Registered for screen on and off in initAds and unregistered in onDestroyView, so each
     * onCreateView registration is matched by one unregister.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    private HomeWatcher mHomeWatcher;

    /**
     * Conversion settings kept as the text the server sent and parsed on each use. The empty
     * defaults make Float.parseFloat throw, so calculation takes its catch branch until
     * parseChargesResponse has run.
     */
    private String name = "rupees", rate = "", point = "", charge = "", charge_type = "", currency = "", paytmNumber;
    /**
     * Transfer limits for each coin kind, as text; they are parsed with Integer.valueOf only while
     * isSelfReferral is true.
     */
    private String minimumPointSelf = "0", maximumPointSelf = "0";
    private String minimumPointReferral = "0", maximumPointReferral = "0";
    /**
     * mobileStatus is "1" once the number is verified; mobileOTP holds the code last taken from
     * the OTP dialog for updateProfile to post.
     */
    private String mobileStatus = "0", mobileOTP = "";

    /**
     * Set only when the charges response flag is "1"; it shows the coin-kind chooser and turns on
     * the balance and limit checks before sending.
     */
    private boolean isSelfReferral = false;

    /**
     * Sets up the banner, the screen on and off receiver and the home-button watcher. It runs once
     * per onCreateView, which keeps its receiver registration paired with the unregister in
     * onDestroyView.
     */
    private void initAds(View v) {
        final ImageView imageView = v.findViewById(R.id.imageView);
        // The overlay image is hidden while Utils.isAdsClickable is set and shown otherwise.
        if (Utils.isAdsClickable) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
        // An empty listener still makes the image clickable, so while it is visible, taps on it
        // are consumed and do nothing.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // A banner is built only when ad unit ids were loaded, using the first id. Any exception
        // is printed, and the rest of the screen setup still runs.
        if (Utils.bannerIds != null) {

            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView adView = new AdView(getActivity());
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Utils.bannerIds.getString(0));
                if (adView.getAdSize() != null||adView.getAdUnitId() != null) {
                    adView.loadAd(adRequest);
                }
                LinearLayout layout = v.findViewById(R.id.adView);
                layout.addView(adView);
                // Opening and closing the banner's full-screen content set and clear the shared
                // Utils.isClickedOnFullScreen flag.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        Utils.isClickedOnFullScreen = true;
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        Utils.isClickedOnFullScreen = false;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // mReceiver hears both screen-on and screen-off broadcasts.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        getActivity().registerReceiver(mReceiver, filter);
        // Records the current time through Utils.setTimer and marks the screen clickable; either
        // home-button event below clears Utils.isClickable again.
        Utils.setTimer(getActivity(), Calendar.getInstance().getTimeInMillis());
        Utils.isClickable = true;
        mHomeWatcher = new HomeWatcher(getActivity());
        mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                Utils.isClickable = false;
            }

            @Override
            public void onHomeLongPressed() {
                Utils.isClickable = false;
            }
        });
        mHomeWatcher.startWatch();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.fragment_paytm_transfer, container, false);
        // Runs first, registering the receiver that onDestroyView later unregisters.
        initAds(v);
        layoutSelfReferral = v.findViewById(R.id.layoutSelfReferral);
        ImageView imageViewWhatsApp = v.findViewById(R.id.imageViewWhatsApp);
        // Square icon sized from the screen width: with a width of 1080 pixels, one sixth gives
        // 180 pixels per side.
        imageViewWhatsApp.getLayoutParams().width = Utils.screenWidth / 6;
        imageViewWhatsApp.getLayoutParams().height = Utils.screenWidth / 6;

        txtMobileMessage = v.findViewById(R.id.txtMobileMessage);
        // Stays hidden until the charges response sets mobileStatus, because checkMobile supplies
        // its text and color.
        txtMobileMessage.setVisibility(View.GONE);

        txtNumberMessage = v.findViewById(R.id.txtNumberMessage);
        txtNumberMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system insert-contact screen with the app name and the number taken
                // from the charges response. paytmNumber has no initial value, so it is null until
                // that response arrives.
                Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
                intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.NAME, getResources().getString(R.string.app_name));
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, paytmNumber);
                int PICK_CONTACT = 100;
                // Started through the activity, so the result with request code 100 goes to the
                // activity's onActivityResult rather than this fragment's.
                getActivity().startActivityForResult(intent, PICK_CONTACT);
            }
        });
        txtSelf = v.findViewById(R.id.txtSelf);
        txtReferral = v.findViewById(R.id.txtReferral);

        rbtnSelfCoin = v.findViewById(R.id.rbtnSelfCoin);
        rbtnReferralCoin = v.findViewById(R.id.rbtnReferralCoin);
        // Referral is the default choice, so sendPaytmRequest sends type "referral" unless the
        // self button is checked.
        rbtnReferralCoin.setChecked(true);
        txtNote = v.findViewById(R.id.txtNote);

        txtChargesNote = v.findViewById(R.id.txtChargesNote);
        txtValueNote = v.findViewById(R.id.txtValueNote);
        txtFinalAmount = v.findViewById(R.id.txtFinalAmount);
        txtFinalCharge = v.findViewById(R.id.txtFinalCharge);

        TextView txtAppName = v.findViewById(R.id.txtAppName);
        txtAppName.setSingleLine(true);
        txtAppName.setSelected(true);
        // Single line, selected state and marquee ellipsis together make a long app name scroll
        // instead of being cut off.
        txtAppName.setEllipsize(TextUtils.TruncateAt.MARQUEE);

        TextView txtInstall = v.findViewById(R.id.txtInstall);
        txtInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The catch covers a device with no app able to open the store link.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.paykwik")));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        ImageView imageViewIcon = v.findViewById(R.id.imageViewIcon);
        imageViewIcon.getLayoutParams().height = Utils.screenWidth / 4;
        imageViewIcon.getLayoutParams().width = Utils.screenWidth / 4;

        TextView chkTerms = v.findViewById(R.id.chkTerms);
        // ORs in the underline flag so the paint flags already set are kept.
        chkTerms.setPaintFlags(chkTerms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        String termsAndCondition = "the Terms and Conditions";
        chkTerms.setText(termsAndCondition);
        chkTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fetches the terms from the server and shows them as a numbered list in a dialog.
                getTermsAndCondition(APIConstant.API_PAYTM_NOTIFICATION);
            }
        });

        CheckBox chkTermsStatus = v.findViewById(R.id.chkTermsAndCondition);
        String acceptTermsAndCondition = "I Accept ";
        chkTermsStatus.setText(acceptTermsAndCondition);

        etMobile = v.findViewById(R.id.etMobile);
        etMobile.getLayoutParams().height = Utils.textBoxSize;
        etMobile.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Prefilled with the stored number; checkMobile disables editing once mobileStatus is "1".
        etMobile.setText(Utils.mobileNo);

        etPoint = v.findViewById(R.id.etPoint);
        etPoint.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputes the preview on every change, including when parsePaytmResponse clears
                // the field after a transfer.
                calculation();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etPoint.getLayoutParams().height = Utils.textBoxSize;


        TextView txtRequest = v.findViewById(R.id.txtRequest);
        txtRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order and stop at the first failure: empty number, length
                // other than 10, unverified number, empty amount, then the per-kind checks when
                // isSelfReferral is set. Only a mobileStatus of exactly "0" blocks here.
                if (etMobile.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Please Enter the Mobile Number.", Toast.LENGTH_SHORT).show();
                } else if (etMobile.getText().toString().length() != 10) {
                    Toast.makeText(getActivity(), "Please Enter the Valid Mobile Number.", Toast.LENGTH_SHORT).show();
                } else if (mobileStatus.equals("0")) {
                    Toast.makeText(getActivity(), "You need to verify your Mobile Number.", Toast.LENGTH_SHORT).show();
                } else if (etPoint.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Please Enter the Unit.", Toast.LENGTH_SHORT).show();
                } else {
                    // Without the chooser, the amount goes out with no balance or range check on
                    // this side.
                    if (isSelfReferral) {
                        try {
                            if (rbtnSelfCoin.isChecked()) {
                                // Balance is tested before range. With selfCoin 500, min 100 and
                                // max 1000, entering 600 reports insufficient coins and entering
                                // 50 reports the minimum. Non-numeric text in the amount or the
                                // limits throws into the catch below.
                                int reqPoint = Integer.valueOf(etPoint.getText().toString());
                                int min = Integer.valueOf(minimumPointSelf);
                                int max = Integer.valueOf(maximumPointSelf);
                                if (reqPoint > selfCoin) {
                                    Toast.makeText(getActivity(), "you have insufficient Self Coin", Toast.LENGTH_SHORT).show();
                                    return;
                                } else if (reqPoint < min) {
                                    Toast.makeText(getActivity(), "Minimum Transfer Coin is: " + min, Toast.LENGTH_SHORT).show();
                                    return;
                                } else if (reqPoint > max) {
                                    Toast.makeText(getActivity(), "Maximum Transfer Coin is: " + max, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            } else if (rbtnReferralCoin.isChecked()) {
                                // Same order of checks as the self branch, but against
                                // referralCoin and the referral limits.
                                int reqPoint = Integer.valueOf(etPoint.getText().toString());
                                int min = Integer.valueOf(minimumPointReferral);
                                int max = Integer.valueOf(maximumPointReferral);
                                if (reqPoint > referralCoin) {
                                    Toast.makeText(getActivity(), "you have insufficient Referral Coin", Toast.LENGTH_SHORT).show();
                                    return;
                                } else if (reqPoint < min) {
                                    Toast.makeText(getActivity(), "Minimum Transfer Coin is: " + min, Toast.LENGTH_SHORT).show();
                                    return;
                                } else if (reqPoint > max) {
                                    Toast.makeText(getActivity(), "Maximum Transfer Coin is: " + max, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                        } catch (Exception ex) {
                            // Any parse failure shows a single message and returns, so no request
                            // is sent.
                            ex.printStackTrace();
                            Toast.makeText(getActivity(), "Please Enter Valid Amount.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // Checks connectivity before posting; the request sends finalAmount and
                    // chargeAmount as the last calculation left them.
                    if (Utils.isNetworkAvailable(getActivity())) {
                        sendPaytmRequest(APIConstant.API_PAYTM_REQUEST);
                    } else {
                        Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                    }
                }
            }
        });
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Started last, after every view is bound, because parseChargesResponse writes into
        // txtNote, the radio buttons and the other views found above.
        getPaytmCharges(APIConstant.API_PAYTM_CHARGES);
        return v;
    }

    /**
     * Converts the typed coins to money at rate per point coins, subtracts the charge, stores both
     * in fields and renders them. With rate 10, point 1000 and a 2 percentage charge, 100 coins
     * give value 1.0, charge 0.02 and final 0.98. With a flat charge of 5, rate 50 and point 100,
     * 200 coins give 100 minus 5, which is 95.
     */
    private void calculation() {
        try {
            float value = Float.parseFloat(etPoint.getText().toString()) * Float.parseFloat(rate) / Float.parseFloat(point);
            float chargeAmt = Float.parseFloat(charge);
            // This local shadows the point field, so the note here shows the typed amount, while
            // the catch branch shows the configured point.
            float point = Float.parseFloat(etPoint.getText().toString());

            // Any charge_type containing "percentage" makes the charge a percent of value; any
            // other text makes it a flat amount.
            if (charge_type.contains("percentage")) {
                chargeAmount = (value * chargeAmt) / 100;
            } else {
                chargeAmount = chargeAmt;
            }
            finalAmount = value - (chargeAmount);

            txtNote.setText(point + " Coin(s) = " + value + " " + currency);
            // A local String with the same name as the field; this.finalAmount refers to the
            // float.
            String finalAmount = "<b>Final amount are</b> <font color='#0b6b2b'><b>"
                    + this.finalAmount + "</b></font> <b>" + currency + "</b>";
            txtFinalAmount.setText(Utils.fromHtml(finalAmount));

            String finalCharges = "<b>Final charges are</b> <font color='#ce090c'><b>"
                    + chargeAmount + "</b></font> <b>" + currency + "</b>";
            txtFinalCharge.setText(Utils.fromHtml(finalCharges));
            if (charge_type.contains("percentage")) {
                txtChargesNote.setText("Transaction Charges are " + charge + "%");
            } else {
                // The flat-charge note uses name as its unit here, while parseChargesResponse uses
                // currency for the same note.
                txtChargesNote.setText("Transaction Charges are " + charge + " " + name);
            }
        } catch (Exception e) {
            txtNote.setText(point + " Coin(s) = " + rate + " " + currency);
            String finalAmount = "<b>Final amount are</b> <font color='#0b6b2b'><b>0</b></font> <b>" + currency + "</b>";
            txtFinalAmount.setText(Utils.fromHtml(finalAmount));
            String finalCharges = "<b>Final charges are</b> <font color='#ce090c'><b>0</b></font> <b>" + currency + "</b>";
            txtFinalCharge.setText(Utils.fromHtml(finalCharges));
            if (charge_type.contains("percentage")) {
                txtChargesNote.setText("Transaction Charges are " + charge + "%");
            } else {
                txtChargesNote.setText("Transaction Charges are " + charge + " " + name);
            }
        }
    }

    /**
     * On a "success" status, clears both inputs, updates the shared balance if the response
     * includes one, refreshes the action bar, starts PaytmActivity with isPointTransfer set and
     * finishes the current activity. Any other status shows the server message only if there is
     * one. A missing status throws and shows the generic error dialog.
     */
    private void parsePaytmResponse(String jsonResp) {
        try {
            JSONObject paytmObject = new JSONObject(jsonResp);

            if (paytmObject.getString("status").equals("success")) {
                etMobile.setText("");
                etPoint.setText("");
                Utils.balance = paytmObject.has("balance") ? paytmObject.getString("balance") : Utils.balance;
                PaytmActivity.setActionBarBalance(getActivity());
                Intent intent = new Intent(getActivity(), PaytmActivity.class);
                intent.putExtra("isPointTransfer", true);
                startActivity(intent);
                getActivity().finish();
                if (paytmObject.has("message")) {
                    Toast.makeText(getActivity(), paytmObject.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } else {
                if (paytmObject.has("message")) {
                    Utils.showErrorDialog(getActivity(), "Alert", paytmObject.getString("message"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Parses the response twice: first as a JSONObject to update the balance, then with Gson into
     * PaytmTCItem to build the list of conditions.
     */
    private void parseTermsAndConditionResponse(String jsonResp) {
        try {

            JSONObject jsonObject = new JSONObject(jsonResp);
            if (jsonObject.has("status") && jsonObject.getString("status").equals("success")) {
                Utils.balance = jsonObject.has("balance") ? jsonObject.getString("balance") : Utils.balance;
                PaytmActivity.setActionBarBalance(getActivity());
            }

            String termsAndCondition;
            Gson gson = new Gson();

            PaytmTCItem paytmTCItem = gson.fromJson(jsonResp, PaytmTCItem.class);
            // Needs a non-null item and content list and a "success" status; an empty list still
            // opens the dialog, with no text.
            if (paytmTCItem != null && paytmTCItem.content != null && paytmTCItem.status.equals("success")) {
                termsAndCondition = "";
                for (int i = 0; i < paytmTCItem.content.size(); i++) {
                    // Each entry becomes a numbered line, such as "1." in the primary color, then
                    // the condition text and two line breaks.
                    termsAndCondition = termsAndCondition + "<font color='" + ContextCompat.getColor(getActivity(), R.color.colorPrimary) + "'><b>" + (i + 1) + ".</font></b> " + paytmTCItem.content.get(i).condition + "<br><br>";
                }

                // Left alignment is requested because the text is a multi-line list.
                showTermsAndConditionDialog("Terms And Condition", termsAndCondition, true);
            } else {
                // Covers a body that parses but lacks content or a success status.
                Utils.showErrorDialog(getActivity(), "Error in Server", "Error to get Response from Server. Please try again");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Loads the conversion settings, limits, coin balances and verification status, and resets the
     * preview to zeros. Any missing key falls back to a default: rate, point, charge and the
     * limits to "0", charge_type to "percentage", name to "rupees", currency to empty.
     */
    private void parseChargesResponse(String jsonResp) {
        try {
            JSONObject dataObject = new JSONObject(jsonResp);

            if (dataObject.getString("status").equals("success")) {
                Utils.balance = dataObject.has("balance") ? dataObject.getString("balance") : Utils.balance;
                PaytmActivity.setActionBarBalance(getActivity());
                // Only the string "1" turns the chooser on; a missing key counts as "0".
                String strSelfReferral = dataObject.has("isSelfReferral") ? dataObject.getString("isSelfReferral") : "0";
                isSelfReferral = strSelfReferral.equals("1");

                if (isSelfReferral) {
                    layoutSelfReferral.setVisibility(View.VISIBLE);
                } else {
                    layoutSelfReferral.setVisibility(View.GONE);
                }

                paytmNumber = dataObject.has("paytmNumber") ? dataObject.getString("paytmNumber") : "";

                String paytmMessage = dataObject.has("paytmMessage") ? dataObject.getString("paytmMessage") : "";
                // Adds a colored prompt under the server message, because tapping this view opens
                // the insert-contact screen.
                String str = paytmMessage + "\n\n<font color='" + ContextCompat.getColor(getActivity(), R.color.colorPrimary) + "'><br><b>Click here to save the Contact</b></font>";
                txtNumberMessage.setText(Utils.fromHtml(str));

                name = dataObject.has("name") ? dataObject.getString("name") : "rupees";
                rate = dataObject.has("rate") ? dataObject.getString("rate") : "0";
                point = dataObject.has("point") ? dataObject.getString("point") : "0";
                charge = dataObject.has("charge") ? dataObject.getString("charge") : "0";
                charge_type = dataObject.has("charge_type") ? dataObject.getString("charge_type") : "percentage";

                minimumPointSelf = dataObject.has("minimum_point_self") ? dataObject.getString("minimum_point_self") : "0";
                maximumPointSelf = dataObject.has("maximum_point_self") ? dataObject.getString("maximum_point_self") : "0";
                minimumPointReferral = dataObject.has("minimum_point_referral") ? dataObject.getString("minimum_point_referral") : "0";
                maximumPointReferral = dataObject.has("maximum_point_referral") ? dataObject.getString("maximum_point_referral") : "0";
                currency = dataObject.has("currency") ? dataObject.getString("currency") : "";

                // This first note uses name as its unit, while calculation uses currency.
                txtNote.setText(point + " Coin(s) = " + rate + " " + name);
                txtValueNote.setText(rate + " " + currency + " = " + point + " Coin(s)");

                String finalAmount = "<b>Final amount are</b> <font color='#0b6b2b'><b>0</b></font> <b>" + currency + "</b>";
                txtFinalAmount.setText(Utils.fromHtml(finalAmount));
                String finalCharges = "<b>Final charges are</b> <font color='#ce090c'><b>0</b></font> <b>" + currency + "</b>";
                txtFinalCharge.setText(Utils.fromHtml(finalCharges));

                if (charge_type.contains("percentage")) {
                    txtChargesNote.setText("Transaction Charges are " + charge + "%");
                } else {
                    txtChargesNote.setText("Transaction Charges are " + charge + " " + currency);
                }

                // Commas are removed before parsing, so "1,250" becomes 1250; any other
                // non-numeric text throws, and the whole method ends in the generic error dialog.
                selfCoin = dataObject.has("self_coin") ? Integer.valueOf(dataObject.getString("self_coin").replace(",", "")) : 0;

                rbtnSelfCoin.setText("Self Coin (" + selfCoin + ")");
                txtSelf.setText("You will get full amount of your self coin.");
                referralCoin = dataObject.has("referral_coin") ? Integer.valueOf(dataObject.getString("referral_coin").replace(",", "")) : 0;
                rbtnReferralCoin.setText("Referral Coin (" + referralCoin + ")");
                txtReferral.setText("You will get amount according to your active ratio.");

                mobileStatus = dataObject.has("mobile_status") ? dataObject.getString("mobile_status") : "0";
                // Made visible here and filled by checkMobile, which needs mobileStatus set on the
                // line above.
                txtMobileMessage.setVisibility(View.VISIBLE);
                checkMobile();
            } else {
                // A failure status with no message key throws and ends in the generic error
                // dialog.
                Toast.makeText(getActivity(), dataObject.getString("message"), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Builds a dialog that can't be cancelled, so only its Okay button closes it; the message is
     * rendered as HTML and can be left-aligned.
     */
    private void showTermsAndConditionDialog(String title, String message, boolean alignLeft) {
        final Dialog dialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_main);
        dialog.setCancelable(false);

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setText(Utils.fromHtml(message));
        if (alignLeft) {
            txtMessage.setGravity(Gravity.LEFT);
        }

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setText(title);
        TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);

        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * With mobileStatus "1", shows the verified state: green border, input locked. Otherwise it
     * shows a red border and an editable input, and a tap on the message starts OTP verification
     * after the same empty and 10-digit checks the request button uses.
     */
    private void checkMobile() {
        if (mobileStatus.equals("1")) {
            etMobile.setBackgroundResource(R.drawable.round_border_green);
            etMobile.setEnabled(false);
            txtMobileMessage.setText("*Verified");
            txtMobileMessage.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorGreen));
        } else {
            etMobile.setBackgroundResource(R.drawable.round_border_red);
            etMobile.setEnabled(true);
            txtMobileMessage.setText("*Click here to verify now");
            txtMobileMessage.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorRed));
            txtMobileMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (etMobile.getText().toString().equals("")) {
                        Toast.makeText(getActivity(), "Please enter the mobile number.", Toast.LENGTH_SHORT).show();
                    } else if (etMobile.getText().toString().length() != 10) {
                        Toast.makeText(getActivity(), "Please enter the valid mobile number.", Toast.LENGTH_SHORT).show();
                    } else if (mobileStatus.equals("1")) {
                        Toast.makeText(getActivity(), "Mobile number already verified.", Toast.LENGTH_SHORT).show();
                    } else {
                        verifyMobile(APIConstant.API_VERIFY_MOBILE);
                    }
                }
            });
        }
    }

    /**
     * Adds one contact with no account in a single batch: a raw contact, its display name, the
     * number typed in etMobile as a mobile number, and the number argument as a home number. A
     * success or error dialog follows.
     */
    public void saveNumber(String displayName, String number) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // Index of the raw-contact insert within ops, which is zero here; each later insert
        // back-references it so its row attaches to the contact created in the same batch.
        int rawContactID = ops.size();

        // Adding insert operation to operations list
        // to insert a new raw contact in the table ContactsContract.RawContacts
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());

        // Adding insert operation to operations list
        // to insert display name in the table ContactsContract.Data
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactID)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName)
                .build());

        // Adding insert operation to operations list
        // to insert Mobile Number in the table ContactsContract.Data
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactID)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, etMobile.getText().toString())
                .withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build());

        // Second phone row, of type home, holding the number passed in.
        ops.add(ContentProviderOperation.
                newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactID)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                .withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
                .build());
        try {
            // Executing all the insert operations as a single database transaction
            getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            Utils.showErrorDialog(getActivity(), "Successful", "Contact is Successfully Added as <br><br>'" + getString(R.string.app_name) + "'", true);
        } catch (RemoteException e) {
            // Both failure kinds show the same dialog, telling the user to save the contact by
            // hand.
            e.printStackTrace();
            Utils.showErrorDialog(getActivity(), "Error", "Contact can not save. You can save it manually");
        } catch (OperationApplicationException e) {
            e.printStackTrace();
            Utils.showErrorDialog(getActivity(), "Error", "Contact can not save. You can save it manually");
        }
    }

    /**
     * Posts the user id to the given charges url behind a translucent progress dialog, with the
     * default retry policy. A success goes to parseChargesResponse, and any network error shows
     * the generic error dialog.
     */
    private void getPaytmCharges(final String url) {
        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Dismissed on both the success and error paths, so the progress dialog closes
                // however the request ends.
                progressDialog.dismiss();
                parseChargesResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();

                Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("user_id", Utils.userId);


                return params;
            }

            @Override
            public String getBodyContentType() {
                // The form content type makes Volley encode getParams as the POST body.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Utils.getRequestQueue(getActivity());
        requestQueue.add(strReq);

    }

    /**
     * Same request shape as getPaytmCharges, sent to the given terms url, with the reply passed to
     * parseTermsAndConditionResponse.
     */
    private void getTermsAndCondition(final String url) {
        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                parseTermsAndConditionResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();

                Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("user_id", Utils.userId);


                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Utils.getRequestQueue(getActivity());
        requestQueue.add(strReq);

    }

    private void sendPaytmRequest(final String url) {
        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();

        // The amount text, number and coin kind are captured when the method is called, so edits
        // made while the request runs don't change what is posted.
        final String point = etPoint.getText().toString();
        final String account_id = etMobile.getText().toString();
        final String type = rbtnSelfCoin.isChecked() ? "self" : "referral";

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                parsePaytmResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();

                Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("user_id", Utils.userId);
                // Float text read from the field when the body is built, for example 0.98 from the
                // percentage example in calculation.
                params.put("amount", finalAmount + "");
                params.put("charge_amount", chargeAmount + "");
                params.put("charge", charge);
                params.put("charge_type", charge_type);
                params.put("point", point);
                params.put("name", name);
                params.put("type", type);
                params.put("account_id", account_id);
                // A fixed currency code is sent, not the currency field from the charges response.
                params.put("currency", "INR");


                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The retry policy above uses a zero initial timeout, while the charges and terms requests
        // keep Volley's default.
        RequestQueue requestQueue = Utils.getRequestQueue(getActivity());
        requestQueue.add(strReq);

    }

    /**
     * Posts the user id and the typed number to request an OTP. A "success" status opens the OTP
     * dialog and any other status shows the server message. A body that fails to parse shows the
     * internet error dialog, and a network error shows the generic one.
     */
    private void verifyMobile(final String url) {
        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("status").equals("success")) {
                        showOtpDialog();
                    } else {
                        Utils.showErrorDialog(getActivity(), "Response from server", jsonObject.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();

                Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("user_id", Utils.userId);
                params.put("mobile_no", etMobile.getText().toString());

                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Utils.getRequestQueue(getActivity());
        requestQueue.add(strReq);

    }

    /**
     * Posts the number with mobileOTP. If the response carries mobile_status, it updates
     * mobileStatus and reruns checkMobile. The OTP dialog closes only when the status is then "1";
     * otherwise any server message is toasted and the dialog stays open for another try.
     */
    private void updateProfile(final String url, final Dialog dialog) {
        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("mobile_status")) {
                        mobileStatus = jsonObject.getString("mobile_status");
                        checkMobile();
                    }
                    // Tested even when the response lacked mobile_status, in which case the
                    // earlier value decides.
                    if (mobileStatus.equals("1")) {
                        Toast.makeText(getActivity(), "OTP Verified Successful", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    } else if (jsonObject.has("message")) {
                        Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();

                Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("user_id", Utils.userId);
                params.put("mobile_no", etMobile.getText().toString());
                params.put("otp", mobileOTP);


                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Utils.getRequestQueue(getActivity());
        requestQueue.add(strReq);

    }

    /**
     * Opens an OTP entry dialog that can't be cancelled and binds it to etOTP; Cancel closes it,
     * and Submit posts any non-empty code through updateProfile, passing the dialog so a
     * successful check can dismiss it.
     */
    private void showOtpDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_otp);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCancelable(false);

        etOTP = (EditText) dialog.findViewById(R.id.etOTP);
        etOTP.getLayoutParams().height = Utils.textBoxSize;
        etOTP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing the sixth character submits automatically, and pressing Submit afterwards
                // posts the same code again.
                if (s.toString().length() == 6) {
                    mobileOTP = etOTP.getText().toString();
                    updateProfile(APIConstant.API_UPDATE_PROFILE, dialog);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        // Shows the number under verification, read from etMobile when the dialog opens.
        String message = "The verification code has been sent to your mobile number <b><u>" +
                "<font color='#2a98ff'><br>" + etMobile.getText().toString() + "</br></b></u></font> " +
                "<br><br>Please verify the OTP to update your profile.</br></br>";
        txtMessage.setText(Utils.fromHtml(message));

        TextView txtCancel = (TextView) dialog.findViewById(R.id.txtCancel);
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView txtSubmit = (TextView) dialog.findViewById(R.id.txtSubmit);
        txtSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(etOTP.getText().toString())) {
                    Toast.makeText(getActivity(), "Please Enter the OTP", Toast.LENGTH_SHORT).show();
                } else {
                    mobileOTP = etOTP.getText().toString();
                    updateProfile(APIConstant.API_UPDATE_PROFILE, dialog);
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registration initAds made in onCreateView and stops the home watcher it
        // started; without this, each new view would add another live receiver.
        getActivity().unregisterReceiver(mReceiver);
        mHomeWatcher.stopWatch();
    }
}
