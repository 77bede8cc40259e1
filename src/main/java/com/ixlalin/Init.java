/*
 * Startup activity that asks for storage, phone, contact and SMS permissions, then loads device
 * and version data into Utils. It then posts the version code to a bootstrap URL on a background
 * AsyncTask. A reply with status "success" supplies API_PATH and API_OTP_VERIFIED, after which the
 * activity opens SplashScreen and finishes. Any network failure, parse failure or other status
 * leaves the user on an error dialog. Because APIConstant builds its URLs from API_PATH, this
 * activity has to complete before APIConstant is first used.
 */
package com.ixlalin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixlalin.https.DataLoader;
import com.ixlalin.permissionhelper.ActivityManagePermission;
import com.ixlalin.permissionhelper.PermissionResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Init extends ActivityManagePermission {

    /**
     * Stays null until parseJSONResponse sees a success reply.
     */
    public static String API_PATH ;

    public static String API_OTP_VERIFIED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Only a full grant runs init(). A plain denial does nothing, leaving the splash screen
        // up, and a permanent denial opens the app's settings screen.
        askCompactPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_SMS}, new PermissionResult() {
            @Override
            public void permissionGranted() {
                //permission granted
                //go to next screen
                init();
            }

            @Override
            public void permissionDenied() {
            }

            @Override
            public void permissionForeverDenied() {
                openSettingsApp(Init.this);
            }
        });

    }

    /**
     * finish() removes this activity, so pressing back from SplashScreen does not return here.
     */
    private void close() {
        Intent intent = new Intent(Init.this, SplashScreen.class);
        startActivity(intent);
        finish();

    }

    /**
     * Runs after permissions are granted. It fills Utils with the version code, screen size and
     * device ID, then starts the bootstrap request that everything else waits on.
     */
    private void init() {
        Utils.getUserDetail(Init.this);
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            Utils.version_code = pInfo.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            // "1" is used as the version code sent to the server when the package lookup fails.
            Utils.version_code = "1";
            e.printStackTrace();
        }
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        Utils.screenWidth = metrics.widthPixels;
        Utils.screenHeight = metrics.heightPixels;
        // The text box size is the height divided by 14, so a 1920-pixel-tall screen gives 137
        // after integer division.
        Utils.textBoxSize = metrics.heightPixels / 14;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // No permission check is made here; any exception, such as a SecurityException, is
            // caught and leaves imeiNo unchanged.
            Utils.imeiNo = telephonyManager.getDeviceId();
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        TextView txtPleaseWait = (TextView) findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setText("Validating...");

        // The bootstrap URL can be overridden with the com.ixlalin.init_api system property;
        // otherwise the built-in default is used.
        new initData().execute(System.getProperty("com.ixlalin.init_api", "https://api-host.example/apps/1440/api/apiBtcMine"));
    }

    private void parseJSONResponse(String responseString) {
        JSONObject responseObj = null;
        try {
            responseObj = new JSONObject(responseString);

            // A reply without "status", "main_api" or "otp_api" throws JSONException, which leads
            // to the same error dialog as a non-success status.
            if(responseObj.getString("status").equals("success")) {
                API_PATH = responseObj.getString("main_api");
                API_OTP_VERIFIED = responseObj.getString("otp_api");
                close();
            }
            else
            {
                Utils.showErrorDialog(Init.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        } catch (JSONException e) {
            Utils.showErrorDialog(Init.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * The result says only whether a response body was read; whether the content is valid is
     * judged later in parseJSONResponse on the main thread.
     */
    private class initData extends AsyncTask<String, Void, Boolean> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask orders these two calls,
         * so no extra locking is used.
         */
        private String responseString;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result = false;
            try {
                List<NameValuePair> nameValuePair = new ArrayList<>();
                nameValuePair.add(new BasicNameValuePair("version_code", Utils.version_code));
                DataLoader dataLoader = new DataLoader();
                HttpResponse response = dataLoader.secureLoadData(params[0], nameValuePair);
                HttpEntity entity = response.getEntity();
                // A response with no entity leaves the result false, which shows the internet
                // error dialog even though the server replied.
                if (entity != null) {
                    responseString = EntityUtils.toString(response.getEntity());
                    result = true;
                }
            } catch (Exception ex) {
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean) {
                parseJSONResponse(responseString);
            } else {
                Utils.showErrorDialog(Init.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }
}
