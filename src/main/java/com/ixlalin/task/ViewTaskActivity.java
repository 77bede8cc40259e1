/*
 * Runs one server-assigned ad task on a single screen. On creation it reads an optional "type"
 * extra, fills three slots with banner ads and posts the user id and type to the task endpoint.
 * The JSON reply picks a mode. "impression" runs a countdown and returns RESULT_OK when it ends.
 * "install" waits until an ad is opened, which is recorded in isClicked. "complete" only shows the
 * server message when an image is tapped. Back presses, toolbar taps and ad-close events all go
 * through onBackPress, which returns the task name in the "task" extra.
 */
package com.ixlalin.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.google.android.gms.ads.InterstitialAd;
import com.ixlalin.APIConstant;
import com.ixlalin.R;
import com.ixlalin.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewTaskActivity extends AppCompatActivity {

    private ImageView imageView1;
    private ImageView imageView2;
    private ImageView imageView3;
    private LinearLayout layoutTimer;
    private ProgressBar progressBar;
    private TextView txtFullScreen;
    private TextView txtMessage;
    private TextView txtTimer;
    private TextView txtBalance;
    /**
     * Countdown length in milliseconds, derived from impression_time in seconds, e.g. "20" becomes
     * 20000; it stays 0 unless an impression task arrives.
     */
    private long totalTimeInMil = 0;
    /**
     * Static, so the value outlives this activity instance; the banner listeners set it on load,
     * open and leaving the app, and clear it on close or load failure.
     */
    public static boolean isClickedOnBanner = false;
    /**
     * Static flag the interstitial listener sets on open and clears on close or failed load.
     */
    public static boolean isClickedOnInterstitial = false;
    /**
     * Starts at the impression seconds and drops by one per countdown tick while it is above 1, so
     * it never goes below 1.
     */
    private int progress = 0;
    /**
     * Progress bar percentage from 0 to 100, advanced by the background thread in startTimer and
     * never reset.
     */
    private int progressStatus = 0;
    private int timemax = 0;
    /**
     * Becomes true only in the countdown's onFinish; for impression tasks it decides between
     * RESULT_OK and RESULT_CANCELED.
     */
    private boolean isCompleteTask = false;
    /**
     * Mode name from the server reply. It stays empty until a valid reply arrives, so backing out
     * early takes the non-impression branch of onBackPress.
     */
    private String task = "";
    /**
     * Set by any ad's onAdOpened; for non-impression tasks it makes onBackPress return RESULT_OK.
     */
    private boolean isClicked = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it touch
     * views on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Kept in a field so onDestroy can cancel it; null when no impression task has started.
     */
    private CountDownTimer countDownTimer;
    private String type = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_task);

        // Extras may be missing; type then stays empty and is still sent as an empty form field.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("type")) {
                type = bundle.getString("type");
            }
        }

        imageView1 = (ImageView) findViewById(R.id.imageView1);
        LinearLayout adView1 = (LinearLayout) findViewById(R.id.adView1);
        // Banners are requested before the task call, so ads load whatever mode the server later
        // picks.
        showBanner1(adView1);

        imageView2 = (ImageView) findViewById(R.id.imageView2);
        LinearLayout adView2 = (LinearLayout) findViewById(R.id.adView2);
        showBanner2(adView2);

        imageView3 = (ImageView) findViewById(R.id.imageView3);
        LinearLayout adView3 = (LinearLayout) findViewById(R.id.adView3);
        showBanner3(adView3);

        layoutTimer = (LinearLayout) findViewById(R.id.layoutTimer);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        txtFullScreen = (TextView) findViewById(R.id.txtFullScreen);
        txtMessage = (TextView) findViewById(R.id.txtMessage);
        txtTimer = (TextView) findViewById(R.id.txtTimer);
        txtTimer.setText("");

        txtBalance = (TextView) findViewById(R.id.txtBalance);
        // Shows the cached balance until the server reply can replace it.
        txtBalance.setText(Utils.balance);

        ((TextView) findViewById(R.id.txtName)).setText(R.string.task);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // Both the toolbar body and its navigation icon end in onBackPress, so a result is always
        // set before finishing.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Called last because parseTaskResponse writes to every view looked up above.
        getTask(APIConstant.API_TASK);

    }

    /**
     * Starts two independent clocks. A thread raises progressStatus by one every 300 ms, filling
     * the bar in about 30 s whatever the task length. A CountDownTimer of totalTimeInMil ticks
     * each second and ends the task.
     */
    private void startTimer() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The isFinishing check stops the loop once the activity is closing; because
                // progressStatus is never reset, a second call would not refill the bar.
                while (progressStatus < 100 && !isFinishing()) {
                    progressStatus += 1;
                    // The posted runnable reads progressStatus when it runs, not when posted, so
                    // it may show a slightly later value.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            progressBar.setProgress(progressStatus);
                        }
                    });
                    try {
                        // 100 steps of 300 ms gives roughly 30 seconds to reach 100 percent.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

        countDownTimer = new CountDownTimer(totalTimeInMil, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Only the seconds part is shown: with 75000 ms left this gives 75 % 60 = 15,
                // displayed as "15".
                int sec = (int) (millisUntilFinished / 1000) % 60;
                if (progress > 1) {
                    progress--;
                }
                txtTimer.setText(String.format("%02d", sec));
                isCompleteTask = false;
            }

            @Override
            public void onFinish() {
                // The finished countdown sets RESULT_OK and finishes directly, without going
                // through onBackPress.
                isCompleteTask = true;
                Intent i = new Intent();
                i.putExtra("task", task);
                setResult(Activity.RESULT_OK, i);
                finish();
            }
        }.start();

    }

    /**
     * Updates the balance and message, then configures views for the reply's task mode. Any
     * failure (malformed JSON, missing field, non-numeric time) falls into the catch and shows the
     * connection error dialog.
     */
    private void parseTaskResponse(String jsonResp) {
        try {
            final JSONObject jsonObject = new JSONObject(jsonResp);

            // "balance" is optional; without it the previous cached value is kept and shown again.
            Utils.balance = jsonObject.has("balance") ? jsonObject.getString("balance") : Utils.balance;
            txtBalance.setText(Utils.balance);
            // "message" is required; if it is missing, the exception skips the whole mode setup.
            txtMessage.setText(jsonObject.getString("message"));

            // With no "task", or a value other than the three handled, the views keep their layout
            // defaults and task stays empty.
            if (jsonObject.has("task")) {

                if (jsonObject.getString("task").equals("impression")) {
                    imageView1.setVisibility(View.VISIBLE);
                    imageView1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                    imageView2.setVisibility(View.VISIBLE);
                    imageView2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                    imageView3.setVisibility(View.VISIBLE);
                    imageView3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                    task = "impression";
                    txtFullScreen.setVisibility(View.GONE);
                    layoutTimer.setVisibility(View.VISIBLE);
                    // impression_time arrives as a string of seconds; the same value is parsed
                    // three times for milliseconds, tick counter and maximum.
                    totalTimeInMil = Long.parseLong(jsonObject.getString("impression_time")) * 1000;
                    progress = Integer.parseInt(jsonObject.getString("impression_time"));
                    timemax = Integer.parseInt(jsonObject.getString("impression_time"));
                    // Must follow the assignment to totalTimeInMil, because the CountDownTimer
                    // takes its length when it is built.
                    startTimer();
                } else if (jsonObject.getString("task").equals("install")) {
                    task = "install";
                    layoutTimer.setVisibility(View.GONE);
                    // "clickOn" is required here. "full" exposes txtFullScreen, which opens an
                    // interstitial; "banner" hides it, leaving only the banners to set isClicked.
                    // Other values leave its visibility unchanged.
                    if (jsonObject.getString("clickOn").equals("full")) {
                        txtFullScreen.setVisibility(View.VISIBLE);
                        imageView1.setVisibility(View.VISIBLE);
                        imageView1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                        imageView2.setVisibility(View.VISIBLE);
                        imageView2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                        imageView3.setVisibility(View.VISIBLE);
                        imageView3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                        txtFullScreen.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showInterstitial();
                            }
                        });
                    } else if (jsonObject.getString("clickOn").equals("banner")) {
                        txtFullScreen.setVisibility(View.GONE);
                    }

                } else if (jsonObject.getString("task").equals("complete")) {
                    // The final jsonObject is captured by the listeners, so each tap re-reads the
                    // same "message" shown above.
                    imageView1.setVisibility(View.VISIBLE);
                    imageView1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Utils.showErrorDialog(ViewTaskActivity.this, "Complete", jsonObject.getString("message"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    imageView2.setVisibility(View.VISIBLE);
                    imageView2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Utils.showErrorDialog(ViewTaskActivity.this, "Complete", jsonObject.getString("message"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    imageView3.setVisibility(View.VISIBLE);
                    imageView3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Utils.showErrorDialog(ViewTaskActivity.this, "Complete", jsonObject.getString("message"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    txtFullScreen.setVisibility(View.GONE);
                    // The complete mode has no timer and no full-screen button, so only the image
                    // taps respond.
                    layoutTimer.setVisibility(View.GONE);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Utils.showErrorDialog(this, Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }

    /**
     * Shows a blocking translucent progress dialog, then queues a form POST. Both the success and
     * error callbacks dismiss the dialog before doing anything else.
     */
    private void getTask(String taskURL) {
        final Dialog progressDialog = new Dialog(this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        // Whether the user can dismiss the dialog early depends on a shared Utils setting.
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null)
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();

        // Request a string response from the provided URL.
        StringRequest strReq = new StringRequest(Request.Method.POST, taskURL,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        // Runs after the dialog is dismissed, so a parse error dialog is not
                        // hidden behind it.
                        parseTaskResponse(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Network failures use the exception title and message; parse failures use the
                // internet title and message instead.
                Utils.showErrorDialog(ViewTaskActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {

            /**
             * Form parameters sent with the request
             */
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes this map as the POST body, matching the content type below.
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Utils.userId);
                params.put("type", type);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // Uses Volley's default timeout, retry count and backoff multiplier.
        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Requests go through the queue that Utils shares for this context.
        RequestQueue queue = Utils.getRequestQueue(this);
        queue.add(strReq);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onFinish from setting a result and calling finish after the activity is
        // gone; the null check covers tasks that never started a timer.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        // The hardware back button follows the same result logic as the toolbar.
        onBackPress();
    }

    /**
     * Impression tasks return RESULT_OK only after the countdown completes; other tasks, including
     * an empty one, return it only after an ad was opened. Every branch attaches the task name and
     * finishes.
     */
    private void onBackPress() {
        if (task.equals("impression")) {
            if (isCompleteTask) {
                Intent i = new Intent();
                i.putExtra("task", task);
                setResult(Activity.RESULT_OK, i);
                finish();
            } else {
                Intent i = new Intent();
                i.putExtra("task", task);
                setResult(Activity.RESULT_CANCELED, i);
                finish();
            }
        } else {
            if (isClicked) {
                Intent i = new Intent();
                i.putExtra("task", task);
                setResult(Activity.RESULT_OK, i);
                finish();
            } else {
                Intent i = new Intent();
                i.putExtra("task", task);
                setResult(Activity.RESULT_CANCELED, i);
                finish();
            }
        }
    }

    /**
     * Builds a new interstitial on every tap and shows it as soon as it loads, so repeated taps
     * can queue several loads.
     */
    private void showInterstitial() {

        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            final InterstitialAd interstitial = new InterstitialAd(ViewTaskActivity.this);
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (interstitial.isLoaded()) {
                        interstitial.show();
                    }
                }

                @Override
                public void onAdOpened() {
                    // Opening the interstitial counts as the click that completes an install task.
                    isClickedOnInterstitial = true;
                    isClicked = true;
                    super.onAdOpened();
                }

                @Override
                public void onAdClosed() {
                    // Closing the ad ends the activity; because isClicked is already true, a
                    // non-impression task returns RESULT_OK.
                    onBackPressed();
                    isClickedOnInterstitial = false;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    isClickedOnInterstitial = false;
                    super.onAdFailedToLoad(errorCode);
                }
            });

            // Uses the first entry of Utils.fullScreenIds; with an empty id nothing is loaded, and
            // the tap shows nothing.
            interstitial.setAdUnitId(Utils.fullScreenIds.getString(0));
            if (!interstitial.getAdUnitId().equals("")) {
                interstitial.loadAd(adRequest);
            }

        } catch (Exception ex) {
            // Any failure, including reading the id, is only printed, so the tap has no visible
            // effect.
            ex.printStackTrace();
        }

    }

    /**
     * Fills the first slot with a standard banner using the first entry of Utils.bannerIds. Its
     * listener sets isClicked when the ad opens and closes the activity through onBackPressed when
     * the ad closes.
     */
    private void showBanner1(LinearLayout adViewLayout) {
        try {

            // Create an ad request.
            AdRequest adRequest = new AdRequest.Builder().build();
            AdListener listener = new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The flag is set on load as well as on interaction, so it shows that an ad
                    // appeared, not only that it was clicked.
                    isClickedOnBanner = true;
                }

                @Override
                public void onAdClosed() {
                    // Reached after an opened ad is dismissed; the result then depends on
                    // onBackPress's rules for the current task.
                    onBackPressed();
                    isClickedOnBanner = false;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    isClickedOnBanner = false;
                }

                @Override
                public void onAdOpened() {
                    isClickedOnBanner = true;
                    isClicked = true;
                }

                @Override
                public void onAdLeftApplication() {
                    isClickedOnBanner = true;
                }
            };

            AdView adView = new AdView(ViewTaskActivity.this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(Utils.bannerIds.getString(0));
            // The view is added to the slot even when its id is empty, leaving an unfilled banner
            // in the layout.
            adViewLayout.addView(adView);

            if (!adView.getAdUnitId().equals("")) {
                adView.loadAd(adRequest);
            }

            adView.setAdListener(listener);
        } catch (Exception ex) {
            // If the id lookup or ad setup fails, the slot stays empty and the screen keeps
            // working.
            ex.printStackTrace();
        }

    }

    /**
     * Same as showBanner1, but uses the second entry of Utils.bannerIds for the second slot.
     */
    private void showBanner2(LinearLayout adViewLayout) {
        try {

            // Create an ad request.
            AdRequest adRequest = new AdRequest.Builder().build();
            AdListener listener = new AdListener() {
                @Override
                public void onAdLoaded() {
                    isClickedOnBanner = true;
                }

                @Override
                public void onAdClosed() {
                    onBackPressed();
                    isClickedOnBanner = false;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    isClickedOnBanner = false;
                }

                @Override
                public void onAdOpened() {
                    isClickedOnBanner = true;
                    isClicked = true;
                }

                @Override
                public void onAdLeftApplication() {
                    isClickedOnBanner = true;
                }
            };

            AdView adView = new AdView(ViewTaskActivity.this);
            adView.setAdSize(AdSize.BANNER);
            // A missing second entry throws here; the catch leaves this slot empty.
            adView.setAdUnitId(Utils.bannerIds.getString(1));
            adViewLayout.addView(adView);

            if (!adView.getAdUnitId().equals("")) {
                adView.loadAd(adRequest);
            }

            adView.setAdListener(listener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Same as showBanner1, but uses the third entry of Utils.bannerIds for the third slot.
     */
    private void showBanner3(LinearLayout adViewLayout) {
        try {

            // Create an ad request.
            AdRequest adRequest = new AdRequest.Builder().build();
            AdListener listener = new AdListener() {
                @Override
                public void onAdLoaded() {
                    isClickedOnBanner = true;
                }

                @Override
                public void onAdClosed() {
                    onBackPressed();
                    isClickedOnBanner = false;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    isClickedOnBanner = false;
                }

                @Override
                public void onAdOpened() {
                    isClickedOnBanner = true;
                    isClicked = true;
                }

                @Override
                public void onAdLeftApplication() {
                    isClickedOnBanner = true;
                }
            };

            AdView adView = new AdView(ViewTaskActivity.this);
            adView.setAdSize(AdSize.BANNER);
            // A missing third entry throws here; the catch leaves this slot empty.
            adView.setAdUnitId(Utils.bannerIds.getString(2));
            adViewLayout.addView(adView);

            if (!adView.getAdUnitId().equals("")) {
                adView.loadAd(adRequest);
            }

            adView.setAdListener(listener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
