/*
 * Reacts to a package broadcast whose data URI names an installed app. If that install followed a
 * click on a task banner or interstitial ad, it credits the user on the server. Before crediting,
 * it reloads the stored user details, screen metrics and, when permitted, the device ID into
 * Utils, because the receiver can run without any activity having done so. The credit request is
 * sent with Volley. The server reply may update Utils.balance, shows a toast and sets
 * isSuccessfulInstall. The two click flags in ViewTaskActivity are cleared before the request, so
 * each ad click can credit at most one install.
 */
package com.ixlalin;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ixlalin.task.ViewTaskActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationInstallBroadcastReceiver extends BroadcastReceiver {
    private String packageName;
    /**
     * Static and set only in parseCreditResponse, never reset here, so once true it stays true
     * until other code clears it.
     */
    public static boolean isSuccessfulInstall = false;
    private Context mContext;
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            mContext = context;
            // For a URI such as "package:com.example.app" the replace below leaves
            // "com.example.app". A null URI throws and is swallowed by the outer catch, so nothing
            // is credited.
            Uri uri = intent.getData();
            String uriString = uri.toString();
             packageName = uriString.replace("package:", "");
            init(context);
            // The body of this check is empty, so it has no effect.
            if(Utils.isClickedOnFullScreen)
            {
            }
            // Credit the install only when it followed a click on a task ad
            if(ViewTaskActivity.isClickedOnBanner || ViewTaskActivity.isClickedOnInterstitial) {
                ViewTaskActivity.isClickedOnBanner = false;
                ViewTaskActivity.isClickedOnInterstitial = false;
                sendCreditInfo(APIConstant.API_ADs_APP);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Refreshes the shared Utils state from the given context. textBoxSize is the height divided
     * by 12, so a 1920-pixel-tall screen gives 160.
     */
    private void init(Context context)
    {
        Utils.getUserDetail(context);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        Utils.screenWidth = metrics.widthPixels;
        Utils.screenHeight = metrics.heightPixels;
        Utils.textBoxSize = metrics.heightPixels / 12;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The device ID is read only when READ_PHONE_STATE is granted; otherwise Utils.imeiNo
            // keeps whatever value it already had.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                Utils.imeiNo = telephonyManager.getDeviceId();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called on the main thread from the Volley success listener. A reply without "balance" keeps
     * the current balance. isSuccessfulInstall is set for any reply that parses as JSON, whatever
     * it contains.
     */
    private void parseCreditResponse(String responseString)
    {
        JSONObject responseObj;
        try {
            responseObj = new JSONObject(responseString);
            Utils.balance = responseObj.has("balance") ? responseObj.getString("balance") : Utils.balance;
            if(responseObj.has("message"))
            {
                Toast.makeText(mContext, responseObj.getString("message"), Toast.LENGTH_SHORT).show();
            }
            isSuccessfulInstall = true;
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Something went wrong can not credit coin in your account at the moment.", Toast.LENGTH_SHORT).show();
        }
    }

    private void sendCreditInfo(String apiPath) {
        StringRequest strReq = new StringRequest(Request.Method.POST,
                apiPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseCreditResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, "Something went wrong can not credit coin in your account at the moment.", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Utils.userId);
                params.put("click_status", "1");
                params.put("package_name", packageName);
                params.put("wifi_status", Utils.getWiFiStatus(mContext));
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // Only the initial timeout is overridden. The retry count and backoff multiplier keep
        // Volley's defaults.
        int MY_SOCKET_TIMEOUT_MS = 0;
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Utils.getRequestQueue(mContext);
        requestQueue.add(strReq);
    }
}
