/*
 * Lists the available international transfer methods with their rates and opens
 * TransferPointActivity for the one tapped. onCreate sets up the toolbar, an optional banner ad, a
 * screen on/off receiver, a home-key watcher and pull-to-refresh, then requests the list when the
 * network is available. getData POSTs user_id through Volley behind a progress dialog.
 * parseJSONResponse updates the shared balance from the reply, maps the reply to TransferPointItem
 * with Gson, and binds TransferPointAdapter only when the status is success and the list is
 * non-empty. Each row starts the transfer screen with the method's fields as extras and
 * isTransferRequest set, which that screen needs to fill its static fields.
 */
package com.ixlalin.international_transfer;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.google.gson.Gson;
import com.ixlalin.APIConstant;
import com.ixlalin.HomeWatcher;
import com.ixlalin.MainActivity;
import com.ixlalin.R;
import com.ixlalin.ScreenReceiver;
import com.ixlalin.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TransferPointDetailActivity extends AppCompatActivity {

    private TextView txtBalance;
    private TextView txtNoItemFound;
    private ListView listView;

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired,
     * because unregistering a receiver that is not registered throws.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    private HomeWatcher mHomeWatcher;

    /**
     * Starts empty and is replaced by every parse, whether or not the later checks pass.
     */
    private TransferPointItem transferPointItem = new TransferPointItem();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_point_detail);

        txtBalance = (TextView) findViewById(R.id.txtBalance);
        // Shows the cached balance at once; a server reply carrying a balance overwrites it later.
        txtBalance.setText(getString(R.string.rupee_symbol) + " " + Utils.balance);
        ((TextView) findViewById(R.id.txtName)).setText(R.string.international_transfer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        // The image is hidden when ads are clickable and shown otherwise; setting a listener makes
        // it clickable, so taps on it stop there and do nothing.
        if (Utils.isAdsClickable) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Only the first banner id is used; any exception while reading it or building the view is
        // printed and caught, and the screen is then left without an ad.
        if (Utils.bannerIds != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView adView = new AdView(this);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Utils.bannerIds.getString(0));

                if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                    adView.loadAd(adRequest);
                }

                LinearLayout ll = (LinearLayout) findViewById(R.id.adView);
                ll.addView(adView);
                // Keeps Utils.isClickedOnFullScreen true while an ad is open and false once it
                // closes.
                adView.setAdListener(new AdListener() {
                    public void onAdOpened() {
                        super.onAdOpened();
                        Utils.isClickedOnFullScreen = true;
                    }

                    public void onAdClosed() {
                        super.onAdClosed();
                        Utils.isClickedOnFullScreen = false;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // ScreenReceiver gets screen-on and screen-off broadcasts for as long as this activity is
        // alive.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, filter);

        // Starts the shared timer from the current time and marks the app clickable; a Home press
        // or long press clears Utils.isClickable again.
        Utils.setTimer(this, Calendar.getInstance().getTimeInMillis());
        Utils.isClickable = true;
        mHomeWatcher = new HomeWatcher(this);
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

        txtNoItemFound = (TextView) findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setVisibility(View.GONE);
        // The message is set now but appears only when a load fails or brings back nothing.
        txtNoItemFound.setText("Something went wrong. Cant Reached to the server\nPull down to Refresh!!!");
        listView = (ListView) findViewById(R.id.listView);

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        // The pull spinner is stopped right away, and getData's progress dialog shows the load
        // instead.
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(false);
                // Refresh and the first load use the same network check and the same error dialog.
                if (Utils.isNetworkAvailable(TransferPointDetailActivity.this)) {
                    getData(APIConstant.API_EXCHANGE);
                } else {
                    Utils.showErrorDialog(TransferPointDetailActivity.this, Utils.internetErrorTitle,
                            Utils.internetErrorMessage);
                }
            }
        });
        ///////// LOAD DATA FOR FIRST TIME FROM SERVER///////////
        if (Utils.isNetworkAvailable(TransferPointDetailActivity.this)) {
            getData(APIConstant.API_EXCHANGE);
        } else {
            Utils.showErrorDialog(TransferPointDetailActivity.this, Utils.internetErrorTitle,
                    Utils.internetErrorMessage);
        }
    }


    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }


    /**
     * The balance comes from the reply only when it has a balance key; otherwise the old value
     * stays, and both MainActivity.setActionBarBalance and this screen's view are redrawn. A reply
     * such as {"status":"success","content":[...]} with at least one entry binds the list, while a
     * null from Gson, an empty list or another status shows the error text. A null content list or
     * status, or text that is not JSON, throws into the catch, which shows the error text and a
     * dialog. A failed refresh leaves the earlier list bound under the error text.
     */
    private void parseJSONResponse(String jsonResp) {
        try {
            JSONObject responseObj = new JSONObject(jsonResp);
            Utils.balance = responseObj.has("balance") ? responseObj.getString("balance") : Utils.balance;
            MainActivity.setActionBarBalance(this);
            txtBalance.setText(getString(R.string.rupee_symbol) + " " + Utils.balance);

            Gson gson = new Gson();
            // The same text is parsed a second time, this time into TransferPointItem.
            transferPointItem = gson.fromJson(jsonResp, TransferPointItem.class);
            if (transferPointItem != null && transferPointItem.content.size() > 0
                    && transferPointItem.status.equals("success")) {

                setAdapter();
                txtNoItemFound.setVisibility(View.GONE);
            } else {
                txtNoItemFound.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            txtNoItemFound.setVisibility(View.VISIBLE);
            e.printStackTrace();
            Utils.showErrorDialog(TransferPointDetailActivity.this, Utils.exceptionErrorTitle,
                    Utils.exceptionErrorMessage);
        }
    }

    private void setAdapter() {
        // A new adapter is built on each successful parse over the freshly parsed content list.
        TransferPointAdapter transferPointAdapter = new TransferPointAdapter(transferPointItem.content);
        listView.setAdapter(transferPointAdapter);
    }

    /**
     * Runs when the transfer screen (request code 100) returns, whatever its result code, and
     * redraws from Utils.balance so any change made there meanwhile shows here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            txtBalance.setText(getString(R.string.rupee_symbol) + " " + Utils.balance);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Caches a row's views in the row's tag, so recycled rows skip findViewById.
     */
    private class ViewHolder {

        private LinearLayout linearLayout;
        private TextView txtName, txtRate;
    }

    /**
     * Shows a full-screen transparent progress dialog, then queues a POST to apiPath with user_id
     * as the only form field. Both success and error dismiss the dialog first. An error shows the
     * generic exception dialog and leaves the list and the no-item text as they were.
     */
    private void getData(String apiPath) {

        final Dialog progressDialog = new Dialog(TransferPointDetailActivity.this,
                android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        // If the user cancels the dialog, the request still runs and its reply is still parsed.
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null)
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();


        StringRequest strReq = new StringRequest(Request.Method.POST, apiPath, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                parseJSONResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Utils.showErrorDialog(TransferPointDetailActivity.this,
                        Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {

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

        // Volley's default initial timeout (2.5 s), one retry, backoff multiplier 1.0, so the
        // retry waits twice as long.
        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Each call uses the app's one request queue, shared across refreshes.
        RequestQueue queue = Utils.getRequestQueue(this);
        queue.add(strReq);
    }

    /**
     * Holds the caller's list by reference, so a row reads whatever that list holds when it is
     * drawn.
     */
    private class TransferPointAdapter extends BaseAdapter {
        private ArrayList<TransferPointItem.Content> dataArrayList;

        TransferPointAdapter(ArrayList<TransferPointItem.Content> dataArrayList) {
            this.dataArrayList = dataArrayList;
        }

        @Override
        public int getCount() {
            return dataArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Inflates only when there is no view to recycle; a recycled view brings its
            // ViewHolder in its tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_transfer_point, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout);

                viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtName);
                viewHolder.txtRate = (TextView) convertView.findViewById(R.id.txtRate);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Uses the same first-match substring branding as the title in TransferPointActivity;
            // for example "Bitcoin" gets the two-colour bitcoin markup, and an unmatched name is
            // shown as it is.
            String name = dataArrayList.get(position).name;
            if (dataArrayList.get(position).name.toLowerCase().contains("paytm")) {
                name = "<font color='#052C72'>Pay</font><font color='#01BAF2'>tm</font>";
            } else if (dataArrayList.get(position).name.toLowerCase().contains("bitcoin")) {
                name = "<font color='#F8A84E'>฿</font><font color='#374345'>bitcoin</font>";
            } else if (dataArrayList.get(position).name.toLowerCase().contains("netteller")) {
                name = "<font color='#83BA3B'>Neteller</font>";
            } else if (dataArrayList.get(position).name.toLowerCase().contains("paypal")) {
                name = "<font color='#003087'>Pay</font><font color='#32B5ED'>Pal</font>";
            } else if (dataArrayList.get(position).name.toLowerCase().contains("skrill")) {
                name = "<font color='#862165'>Skrill</font>";
            } else if (dataArrayList.get(position).name.toLowerCase().contains("perfectmoney")) {
                name = "<font color='#D13040'>Perfect </font><font color='#D13040'>Money</font>";
            }
            viewHolder.txtName.setText(Utils.fromHtml(name));

            // Reads as rate, currency, "=", point, "Coin(s)"; for example rate 1, currency USD and
            // point 70 give "1 USD = 70 Coin(s)".
            viewHolder.txtRate.setText(dataArrayList.get(position).rate + " " + dataArrayList.get(position).currency
                    + " = " + dataArrayList.get(position).point + " " + "Coin(s)");

            // The listener is set again on every bind, so a recycled row opens the item at its
            // current position.
            viewHolder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TransferPointDetailActivity.this, TransferPointActivity.class);
                    // Without this flag TransferPointActivity ignores the extras below.
                    intent.putExtra("isTransferRequest", true);
                    intent.putExtra("name", dataArrayList.get(position).name);
                    intent.putExtra("rate", dataArrayList.get(position).rate);
                    intent.putExtra("point", dataArrayList.get(position).point);
                    intent.putExtra("charge", dataArrayList.get(position).charge);
                    intent.putExtra("charge_type", dataArrayList.get(position).charge_type);
                    intent.putExtra("currency", dataArrayList.get(position).currency);
                    // TransferPointActivity reads every extra with getString and parses the point
                    // limits with Integer.parseInt, so these must arrive as String extras holding
                    // whole numbers.
                    intent.putExtra("min_point", dataArrayList.get(position).min_point);
                    intent.putExtra("max_point", dataArrayList.get(position).max_point);

                    // Whatever result comes back for request code 100, onActivityResult redraws
                    // the balance.
                    startActivityForResult(intent, 100);
                }
            });
            return convertView;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors onCreate: the receiver is unregistered once and the home watcher is stopped.
        unregisterReceiver(mReceiver);
        mHomeWatcher.stopWatch();
    }
}
