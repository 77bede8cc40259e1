/*
 * Shows the user's wallet: a pie chart of credit sources and text fields for credits and
 * withdrawals. onCreate calls initAds first, which wires pull-to-refresh, a banner ad, a screen
 * on/off receiver and a home-button watcher, then starts the first getWallet call. getWallet posts
 * the stored user id and passes the reply text to parseJSONResponse, which fills the chart and
 * text views. The views that parser writes are bound after initAds returns, which is safe because
 * Volley delivers replies on the main thread only after onCreate has finished. State is shared
 * through static flags on Utils, and onDestroy undoes the receiver and watcher that initAds set
 * up.
 */
package com.ixlalin.wallet;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.ixlalin.APIConstant;
import com.ixlalin.HomeWatcher;
import com.ixlalin.R;
import com.ixlalin.ScreenReceiver;
import com.ixlalin.Utils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletActivity extends Activity {


    /**
     * Registered in initAds and unregistered in onDestroy; both calls must stay paired, or
     * unregistering would throw or the receiver would leak.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    private HomeWatcher mHomeWatcher;
    private ImageView imageViewReferralUnit, imageViewMyUnit, imageViewPendingUnit, imageViewTotalWithdraw;
    private PieChartView chartView;
    private TextView txtRefPoints, txtPendingPoints, txtBankPoints, txtAppPoints, txtWelcomePoints, txtYourPoints, txtFriendsPoints;
    private TextView txtmyCredit, txtmyReferalcredit, txtpenddingcredit, txttotalwithdraw;


    /**
     * Despite its name, sets up every non-layout part of the screen and ends by requesting the
     * wallet, or showing the offline dialog when there is no network.
     */
    private void initAds() {


        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        // The overlay image is hidden while ads are clickable and shown otherwise.
        if (Utils.isAdsClickable) {
            imageView.setVisibility(View.INVISIBLE);
        } else {

            imageView.setVisibility(View.VISIBLE);
        }
        // Attaching any listener, even an empty one, makes the view clickable, so taps on the
        // overlay are consumed rather than reaching views beneath it.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is cleared at once because getWallet shows its own progress
                // dialog while the request runs.
                swipeRefreshLayout.setRefreshing(false);
                if (Utils.isNetworkAvailable(WalletActivity.this)) {
                    getWallet(APIConstant.API_WALLET);
                } else {
                    Utils.showErrorDialog(WalletActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
                }
            }
        });
        // The banner is built only when ids exist, from the first id. Any exception here is
        // printed and the screen carries on with no banner.
        if (Utils.bannerIds != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView adView = new AdView(this);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Utils.bannerIds.getString(0));

                if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                    adView.loadAd(adRequest);
                }

                LinearLayout linearLayout= (LinearLayout) findViewById(R.id.adView);
                linearLayout.addView(adView);

                // Keeps Utils.isClickedOnFullScreen true only while the banner's ad is open.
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
        // Listens for both screen on and screen off; the receiver is removed again in onDestroy.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, filter);
        // Passes the current time in milliseconds to the shared timer.
        Utils.setTimer(WalletActivity.this, Calendar.getInstance().getTimeInMillis());
        // Marked true on entry; either home-button press below sets it back to false.
        Utils.isClickable = true;
        mHomeWatcher = new HomeWatcher(WalletActivity.this);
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
        // Watching continues until onDestroy calls stopWatch.
        mHomeWatcher.startWatch();
        if (Utils.isNetworkAvailable(WalletActivity.this)) {
            getWallet(APIConstant.API_WALLET);
        } else {
            Utils.showErrorDialog(WalletActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
        }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_wallet);

        // Runs before the text views are bound; the wallet reply cannot be delivered until this
        // method returns, so those fields are set by then.
        initAds();

        imageViewMyUnit = (ImageView) findViewById(R.id.imageViewMyUnit);
        // Each unit icon is square at a quarter of the screen width, for example 1080 / 4 = 270
        // pixels; integer division drops any remainder.
        imageViewMyUnit.getLayoutParams().width = Utils.screenWidth / 4;
        imageViewMyUnit.getLayoutParams().height = Utils.screenWidth / 4;
        imageViewReferralUnit = (ImageView) findViewById(R.id.imageViewReferralUnit);
        imageViewReferralUnit.getLayoutParams().width = Utils.screenWidth / 4;
        imageViewReferralUnit.getLayoutParams().height = Utils.screenWidth / 4;
        imageViewPendingUnit = (ImageView) findViewById(R.id.imageViewPendingUnit);
        imageViewPendingUnit.getLayoutParams().width = Utils.screenWidth / 4;
        imageViewPendingUnit.getLayoutParams().height = Utils.screenWidth / 4;
        imageViewTotalWithdraw = (ImageView) findViewById(R.id.imageViewTotalWithdraw);
        imageViewTotalWithdraw.getLayoutParams().width = Utils.screenWidth / 4;
        imageViewTotalWithdraw.getLayoutParams().height = Utils.screenWidth / 4;

        chartView = (PieChartView) findViewById(R.id.chartView);
        // The chart is a third of the width, 360 pixels on a 1080-pixel-wide screen.
        chartView.getLayoutParams().width=Utils.screenWidth/3;
        chartView.getLayoutParams().height=Utils.screenWidth/3;

        txtmyCredit = (TextView) findViewById(R.id.txtMyUnit);
        txtmyReferalcredit = (TextView) findViewById(R.id.txtmyreferalunit);
        txtpenddingcredit = (TextView) findViewById(R.id.txtmypendingunit);
        txttotalwithdraw = (TextView) findViewById(R.id.txttotalwithdraw);
        txtRefPoints = (TextView) findViewById(R.id.txtRefPoints);
        txtPendingPoints = (TextView) findViewById(R.id.txtPendingPoints);
        txtBankPoints = (TextView) findViewById(R.id.txtBankPoints);
        txtAppPoints = (TextView) findViewById(R.id.txtAppPoints);
        txtWelcomePoints = (TextView) findViewById(R.id.txtWelcomePoints);
        txtYourPoints = (TextView) findViewById(R.id.txtYourPoints);
        txtFriendsPoints = (TextView) findViewById(R.id.txtFriendsPoints);
    }


    /**
     * Applies a wallet reply to the views. A missing or non-JSON status ends in the exception
     * dialog.
     */
    private void parseJSONResponse(String response) {
        try {
            JSONObject mainObject = new JSONObject(response);
            if (mainObject.getString("status").equals("success")) {
                if (mainObject.has("total_credit")) {
                    // Stored globally before any number is parsed, so the balance is kept even if
                    // a later field is missing.
                    Utils.balance = mainObject.getString("total_credit");
                    // Thousands separators are removed before parsing, so "1,250" becomes 1250.
                    // When total_credit is present, every field read below must also be present,
                    // or getString throws and the exception dialog is shown.
                    int total_credit = Integer.parseInt(Utils.balance.replace(",", ""));
                    int welcome_coin = Integer.parseInt(mainObject.getString("welcome_coin").replace(",", ""));
                    int my_credit = Integer.parseInt(mainObject.getString("my_credit").replace(",", ""));
                    int referral_credit = Integer.parseInt(mainObject.getString("referral_credit").replace(",", ""));
                    int friend_credit = Integer.parseInt(mainObject.getString("friend_credit").replace(",", ""));
                    int install_credit = Integer.parseInt(mainObject.getString("install_credit").replace(",", ""));
                    int total_withdrawal = Integer.parseInt(mainObject.getString("total_withdrawal").replace(",", ""));
                    int pending_withdrawal = Integer.parseInt(mainObject.getString("pending_withdrawal").replace(",", ""));
                    // Five slices in a fixed order: welcome, own, referral, friend and install
                    // credit. Withdrawals are not charted.
                    float[] dataPoints = new float[]{welcome_coin, my_credit, referral_credit, friend_credit, install_credit};
                    chartView.setDataPoints(dataPoints);
                    // These fields show the comma-free integers, while the fields set further down
                    // show the server's raw strings, so "1,250" appears as 1250 here and as
                    // "1,250" there.
                    txtmyCredit.setText("" + my_credit);
                    txtmyReferalcredit.setText("" + referral_credit);
                    txtpenddingcredit.setText("" + pending_withdrawal);
                    txttotalwithdraw.setText("" + total_withdrawal);
                }


                // Each raw field is written only if present, independent of total_credit.
                if (mainObject.has("welcome_coin")) {
                    txtWelcomePoints.setText(mainObject.getString("welcome_coin"));
                }

                if (mainObject.has("my_credit")) {
                    txtYourPoints.setText(mainObject.getString("my_credit"));
                }

                if (mainObject.has("referral_credit")) {
                    txtRefPoints.setText(mainObject.getString("referral_credit"));
                }
                if (mainObject.has("friend_credit")) {
                    txtFriendsPoints.setText(mainObject.getString("friend_credit"));
                }
                if (mainObject.has("install_credit")) {
                    txtAppPoints.setText(mainObject.getString("install_credit"));
                }
                if (mainObject.has("total_withdrawal")) {
                    txtBankPoints.setText(mainObject.getString("total_withdrawal"));
                }
                if (mainObject.has("pending_withdrawal")) {
                    txtPendingPoints.setText(mainObject.getString("pending_withdrawal"));
                }

                // A success reply may still carry a message, which is shown briefly as a toast.
                if (mainObject.has("message")) {
                    Toast.makeText(WalletActivity.this, mainObject.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } else if (mainObject.getString("status").equals("fail")) {
                if (mainObject.has("message")) {
                    Utils.showErrorDialog(WalletActivity.this, "Response From Server", mainObject.getString("message"));
                }
            } else {
                if (mainObject.has("message")) {
                    Utils.showErrorDialog(WalletActivity.this, "Response From Server", mainObject.getString("message"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showErrorDialog(WalletActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Posts one request per call with a blocking, transparent progress dialog; both outcomes
     * dismiss the dialog before doing anything else.
     */
    private void getWallet(String URL) {
        final Dialog progressDialog = new Dialog(WalletActivity.this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        // Whether the user can dismiss the dialog early comes from a shared setting; dismissing it
        // does not cancel the request.
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();
        StringRequest strReq = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The dialog is dismissed before parsing so any error dialog from the
                        // parser is not covered by it.
                        progressDialog.dismiss();
                        parseJSONResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Utils.showErrorDialog(WalletActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {

            // The body is form-encoded, so the parameters below are sent as user_id=... in the
            // POST body.
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", Utils.userId);
                return params;
            }
        };
        // Volley's default timeout, retry count and backoff multiplier, given explicitly.
        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Utils.getRequestQueue(WalletActivity.this);
        requestQueue.add(strReq);
    }

    /**
     * Undoes what initAds registered: the screen receiver and the home watcher.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        mHomeWatcher.stopWatch();
    }
}
