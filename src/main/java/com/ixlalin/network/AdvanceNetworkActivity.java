/*
 * onCreate reads the extras and sets up the toolbar and list, then either posts the user id to the
 * network API or, when offline, shows only the internet error dialog. getNetwork shows a modal
 * progress dialog, which each callback dismisses first. On success the body goes to
 * parseNetworkResponse, which builds the adapter from a Gson-parsed NetworkItem or shows the
 * no-item text.
 */
package com.ixlalin.network;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.ixlalin.APIConstant;
import com.ixlalin.R;
import com.ixlalin.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists the members a user referred; extras "name" (the title) and "user_id" (whose network).
 */
public class AdvanceNetworkActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private TextView txtNoItemFound;
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advance_network);

        Bundle bundle = getIntent().getExtras();
        // getExtras is null when the activity is started without extras, so callers must pass
        // them, as EarnMoreFragment does.
        userId = bundle.getString("user_id");
        ((TextView) findViewById(R.id.txtName)).setText(bundle.getString("name"));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's up arrow closes the screen rather than navigating to a parent
                // activity.
                finish();
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        txtNoItemFound = (TextView) findViewById(R.id.txtNoItemFound);
        // Hidden until a parsed answer says there is nothing to list.
        txtNoItemFound.setVisibility(View.GONE);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // A RecyclerView lays out no items without a layout manager, so this must be set before
        // the adapter arrives.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        if (Utils.isNetworkAvailable(this)) {
            getNetwork(APIConstant.API_NETWORK);
        } else {
            Utils.showErrorDialog(this, Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }

    private void parseNetworkResponse(String response) {
        try {
            NetworkItem networkItem = new Gson().fromJson(response, NetworkItem.class);
            // An empty body makes Gson return null; a null content or a status other than
            // "success" also shows the no-item text. A null status throws here and lands in the
            // catch below.
            if (networkItem != null && networkItem.content != null && networkItem.status.equals("success")) {
                recyclerView.setAdapter(new NetworkListAdapter(this, networkItem, true, this));
                txtNoItemFound.setVisibility(View.GONE);
            } else {
                txtNoItemFound.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            // Malformed JSON or a failure while building the adapter shows both the no-item text
            // and the error dialog.
            txtNoItemFound.setVisibility(View.VISIBLE);
            ex.printStackTrace();
            Utils.showErrorDialog(this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    private void getNetwork(String networkURL) {
        // A full-screen translucent dialog with a transparent window, so only the custom progress
        // layout shows, over a screen it keeps from being tapped.
        final Dialog progressDialog = new Dialog(this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        // Not cancelable while isDialogCancelable is false, so it stays until a callback dismisses
        // it.
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();
        StringRequest strReq = new StringRequest(Request.Method.POST, networkURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                parseNetworkResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Utils.showErrorDialog(AdvanceNetworkActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Sends the id from the extras, not Utils.userId.
                params.put("user_id", userId);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Utils.getRequestQueue(this);
        requestQueue.add(strReq);
    }
}
