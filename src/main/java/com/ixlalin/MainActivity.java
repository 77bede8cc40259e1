/*
 * On creation, fills container_body with the home fragment, sets its title and posts the user id
 * to the wallet API; the answer updates Utils.balance and the toolbar. txtName and txtBalance are
 * static so fragments and response callbacks can reach the toolbar through the static setters.
 * They hold nothing until onCreate has run, so the setters must not be called before then.
 */
package com.ixlalin;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ixlalin.earnmore.EarnMoreFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: a toolbar with the title and the balance over the fragment container, which
 * starts on the home screen.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Index recorded by fragments that take over container_body (EarnMoreFragment sets 2 or 6); -1
     * while the home fragment is shown.
     */
    public static int selectedItem = -1;
    private static TextView txtName;
    public static TextView txtBalance;

    public static void setActionbarTitle(String title) {
        txtName.setText(title);
    }

    public static void setActionBarBalance(Context context) {
        // Shows the rupee_symbol string, a space and Utils.balance, so a balance of "120" reads as
        // the symbol followed by " 120".
        txtBalance.setText(context.getString(R.string.rupee_symbol) + " " + Utils.balance);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        txtName = (TextView) findViewById(R.id.txtName);
        txtBalance = (TextView) findViewById(R.id.txtBalance);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        getSupportFragmentManager().beginTransaction().replace(R.id.container_body, new EarnMoreFragment()).commit();
        setActionbarTitle(getString(R.string.nav_item_earn_more));
        // Resets any index left by an earlier instance, since the static field outlives the
        // activity.
        selectedItem = -1;
        getBalance(APIConstant.API_WALLET);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws from Utils.balance, so a balance changed while another screen was in front shows
        // on return.
        setActionBarBalance(this);
    }

    @Override
    public void onBackPressed() {
        // Elsewhere than on the home screen, the shown fragment's own back key leads home.
        if (getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof EarnMoreFragment) {
            // Only on the home fragment does back reach the default handling, which finishes the
            // activity.
            super.onBackPressed();
        }
    }

    private void getBalance(String URL) {
        StringRequest strReq = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject mainObject = new JSONObject(response);
                    // Any status other than "success" leaves the shown balance unchanged; a
                    // missing status or total_credit key throws JSONException, which is only
                    // logged.
                    if (mainObject.getString("status").equals("success")) {
                        Utils.balance = mainObject.getString("total_credit");
                        setActionBarBalance(MainActivity.this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showErrorDialog(MainActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {
            // Sends user_id as a form field, read when the queue dispatches the request, so it
            // carries the value Utils.userId has at that time.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Utils.userId);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Utils.getRequestQueue(MainActivity.this);
        requestQueue.add(strReq);
    }
}
