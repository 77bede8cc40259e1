/*
 * Process-wide static fields that screens read and write directly, with no locking, plus helpers
 * for connectivity, one shared Volley queue and the app's error dialog. getUserDetail copies the
 * user id, mobile number and ad id lists from preferences into these fields for later requests to
 * send.
 */
package com.ixlalin;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * State shared by every screen, and the helpers they call. The signed-in user is read from the
 * "user_detail" preferences, where the sign-in keeps it.
 */
public class Utils {

    public static String version_code = "1";
    public static int screenWidth, screenHeight, textBoxSize;
    public static String imeiNo = "";
    public static boolean isAdsClickable = false;
    public static JSONArray bannerIds, fullScreenIds;
    public static boolean isClickedOnFullScreen = false;
    public static boolean isClickable = false;
    public static String balance = "0";
    public static String userId = "", mobileNo = "";
    public static String GCM_ID = "";
    public static boolean isDialogCancelable = false;
    public static String internetErrorTitle = "No Internet Connection";
    public static String internetErrorMessage = "Please check your internet connection and try again.";
    public static String exceptionErrorTitle = "Something went wrong";
    public static String exceptionErrorMessage = "Can not get a response from the server at the moment. Please try again.";
    private static long startTime;
    private static RequestQueue requestQueue;

    public static void getUserDetail(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("user_detail", Context.MODE_PRIVATE);
        // Missing id or number keys fall back to empty strings; missing array keys leave the
        // arrays null.
        userId = preferences.getString("user_id", "");
        mobileNo = preferences.getString("mobile_no", "");
        try {
            String banner = preferences.getString("banner_ids", null);
            // If banner_ids holds malformed JSON, the exception skips the full-screen parse too,
            // leaving fullScreenIds with its earlier value.
            bannerIds = banner == null ? null : new JSONArray(banner);
            String fullScreen = preferences.getString("full_screen_ids", null);
            fullScreenIds = fullScreen == null ? null : new JSONArray(fullScreen);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setTimer(Context context, long time) {
        startTime = time;
    }

    public static String getWiFiStatus(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns "1" only when the active network is Wi-Fi, and "0" for mobile data, any other
        // type or no active network.
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? "1" : "0";
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active, which counts as unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }

    /** The app's one request queue: each queue starts dispatcher threads that run until stopped. */
    public static RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // Built on the application context so the long-lived queue does not keep the first
            // calling activity alive.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html);
    }

    public static void showErrorDialog(Context context, String title, String message) {
        showErrorDialog(context, title, message, false);
    }

    public static void showErrorDialog(Context context, String title, String message, boolean alignLeft) {
        final Dialog dialog = new Dialog(context, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_main);
        // While isDialogCancelable is false, back and outside taps can't close it, leaving the
        // Okay text as the only way out.
        dialog.setCancelable(isDialogCancelable);

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setText(title);
        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        // The message is parsed as HTML, so tags such as <b> render and line breaks need <br>
        // rather than newline characters.
        txtMessage.setText(fromHtml(message));
        if (alignLeft) {
            // Left alignment for long or multi-line messages; without the flag the layout's
            // gravity applies.
            txtMessage.setGravity(Gravity.LEFT);
        }
        TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
