/*
 * Shows the signed-in user's transfer history as a pull-to-refresh list. onCreateView sets up a
 * banner ad, a screen on/off receiver and a home-button watcher, then calls getData when the
 * network is up. getData POSTs the user id and passes the response body to parseDataResponse. That
 * method updates the shared balance and both action bars, parses the body with Gson and binds a
 * HistoryAdapter, which builds each row from HTML strings. The receiver and watcher started in
 * onCreateView are released in onDestroyView, so those two methods must stay paired.
 */
package com.ixlalin.international_transfer;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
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

public class TransferPointHistoryFragment extends Fragment {
    private ListView listView;
    private TextView txtNoItemFound;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_transfer_point_history, container, false);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
        // When Utils.isAdsClickable is set, the overlay image is hidden so the banner beneath it
        // can be tapped; otherwise it stays visible and absorbs taps through the empty listener
        // below.
        if (Utils.isAdsClickable) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
        // Swallows taps on the overlay image
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // The whole ad setup sits in a try block, so a failure such as reading the banner id at
        // index 3 only logs a stack trace, and the rest of the view setup still runs.
        try {
            if (Utils.bannerIds != null) {
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                AdView adView = new AdView(getActivity());
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Utils.bannerIds.getString(3));
                if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                    adView.loadAd(adRequest);
                }
                LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.adView);
                layout.addView(adView);
                // While the ad's full-screen content is open, the shared
                // Utils.isClickedOnFullScreen flag is true; closing the ad sets it back to false.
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
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The screen on/off receiver is registered on the hosting activity, not on the fragment,
        // so onDestroyView must unregister the same mReceiver instance on that activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        getActivity().registerReceiver(mReceiver, filter);
        // Passes the current wall-clock time in milliseconds to Utils.setTimer each time the view
        // is created.
        Utils.setTimer(getActivity(), Calendar.getInstance().getTimeInMillis());
        // isClickable is set to true on each view creation, and either home-button event clears
        // it.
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
        txtNoItemFound = (TextView) rootView.findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setVisibility(View.GONE);
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        // The swipe spinner is never kept running, because getData shows its own full-screen
        // progress dialog while the request is in flight.
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(false);
                // A refresh repeats the initial load: the same network check, the same endpoint,
                // and the same error dialog when there is no connection.
                if (Utils.isNetworkAvailable(getActivity())) {
                    getData(APIConstant.API_TRANSFER_HISTORY);
                } else {
                    Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                }
            }
        });
        // listView and txtNoItemFound are looked up before the first fetch, because
        // parseDataResponse writes to both when the response arrives.
        listView = (ListView) rootView.findViewById(R.id.listView);
        if (Utils.isNetworkAvailable(getActivity())) {
            getData(APIConstant.API_TRANSFER_HISTORY);
        } else {
            Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
        return rootView;
    }

    /**
     * A single receiver instance is kept per fragment, so the object passed to unregisterReceiver
     * is the one that was registered.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    private HomeWatcher mHomeWatcher;

    /**
     * Parses the body twice, once as a JSONObject to read the optional balance and once with Gson
     * into TransferPointHistoryItem. Rows are bound only when the body parses, content is non-null
     * and status equals "success" exactly. An empty content list binds an empty adapter and shows
     * txtNoItemFound. Any exception, including one from a missing status field, shows the no-item
     * text together with the generic error dialog.
     */
    private void parseDataResponse(String jsonResp) {
        try {
            JSONObject responseObj = new JSONObject(jsonResp);
            // With {"balance":"120"}, Utils.balance becomes "120"; if the key is absent, the
            // previous balance is kept, and both action bars are redrawn from it either way.
            Utils.balance = responseObj.has("balance") ? responseObj.getString("balance") : Utils.balance;
            MainActivity.setActionBarBalance(getActivity());
            TransferPointActivity.setActionBarBalance(getActivity());
            Gson gson = new Gson();
            TransferPointHistoryItem transferPointHistoryItem = gson.fromJson(jsonResp, TransferPointHistoryItem.class);
            if (transferPointHistoryItem != null && transferPointHistoryItem.content != null && transferPointHistoryItem.status.equals("success")) {
                // A new adapter is built on every successful response, so a refresh replaces the
                // list rather than appending to it.
                HistoryAdapter historyAdapter = new HistoryAdapter(transferPointHistoryItem.content);
                listView.setAdapter(historyAdapter);
                if (transferPointHistoryItem.content.size() > 0) {
                    txtNoItemFound.setVisibility(View.GONE);
                } else {
                    txtNoItemFound.setVisibility(View.VISIBLE);
                }
            } else {
                txtNoItemFound.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            txtNoItemFound.setVisibility(View.VISIBLE);
            e.printStackTrace();
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Adapts the list from one response to rows; it keeps the given list reference, and each row's
     * id is simply its position.
     */
    private class HistoryAdapter extends BaseAdapter {

        private ArrayList<TransferPointHistoryItem.Content> dataArrayList;

        HistoryAdapter(ArrayList<TransferPointHistoryItem.Content> dataArrayList) {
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

        /**
         * Reuses recycled row views through a ViewHolder that holds the eight TextViews, so
         * findViewById runs only when a row view is first inflated.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_transfer_point_history, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.txtHeader = (TextView) convertView.findViewById(R.id.txtHeader);
                viewHolder.txtChargeAmount = (TextView) convertView.findViewById(R.id.txtChargeAmount);
                viewHolder.txtAmount = (TextView) convertView.findViewById(R.id.txtAmount);
                viewHolder.txtStatus = (TextView) convertView.findViewById(R.id.txtStatus);
                viewHolder.txtCharge = (TextView) convertView.findViewById(R.id.txtCharge);
                viewHolder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
                viewHolder.txtFinalAmount = (TextView) convertView.findViewById(R.id.txtFinalAmount);
                viewHolder.txtTransactionID = (TextView) convertView.findViewById(R.id.txtTransactionID);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The raw name is shown unless its lowercase form contains one of six payment-name
            // substrings, in which case a colored HTML label replaces it. The checks run in order
            // and the first match wins.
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
            // The final-amount line is hidden again for every row, because recycled views keep the
            // visibility from the previous item; only the success and approved branches show it.
            viewHolder.txtFinalAmount.setVisibility(View.GONE);
            // Status matching is by substring in a fixed order: "unsuccessful" contains "success"
            // and takes the first branch, and "Rejected" lowercases to "rejected" and matches
            // "reject". A status that matches no branch leaves both texts empty.
            String status = "";
            String message = "";
            if (dataArrayList.get(position).status.toLowerCase().contains("success")) {
                // The color is inserted as the int that ContextCompat.getColor returns, written in
                // decimal inside the font tag.
                status = "Your Transaction is <font color='" + ContextCompat.getColor(getActivity(), R.color.colorGreen) + "'>Successful</font>";
                message = "Your Request for transfer " +
                        "<font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'> " + dataArrayList.get(position).point + "</font> coins to<br>" +
                        name + " with account number " + "<font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'> " + dataArrayList.get(position).account_id + "</font>";
                viewHolder.txtFinalAmount.setVisibility(View.VISIBLE);
            } else if (dataArrayList.get(position).status.toLowerCase().contains("pending")) {
                status = "Your Transaction is <font color='" + ContextCompat.getColor(getActivity(), R.color.colorYellow) + "'>Pending</font>";
                message = "Your Request for transfer " +
                        "<font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'> " + dataArrayList.get(position).point + "</font> coins to<br>" +
                        name + " with account number " + "<font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'> " + dataArrayList.get(position).account_id + "</font>";
            } else if (dataArrayList.get(position).status.toLowerCase().contains("approved")) {
                status = "Your Transaction is <font color='" + ContextCompat.getColor(getActivity(), R.color.colorGreen) + "'>Approved</font>";
                message = "Your Request for transfer " +
                        "<font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'> " + dataArrayList.get(position).point + "</font> coins to<br>" +
                        name + " with account number " + "<font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'> " + dataArrayList.get(position).account_id + "</font>";
                viewHolder.txtFinalAmount.setVisibility(View.VISIBLE);
            } else if (dataArrayList.get(position).status.toLowerCase().contains("inprogress")) {
                status = "Your Transaction is <font color='" + ContextCompat.getColor(getActivity(), R.color.colorYellow) + "'>inProgress</font>";
                message = "Your Request for transfer " +
                        "<font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'> " + dataArrayList.get(position).point + "</font> coins to<br>" +
                        name + " with account number " + "<font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'> " + dataArrayList.get(position).account_id + "</font>";
            } else if (dataArrayList.get(position).status.toLowerCase().contains("reject")) {
                status = "Your Transaction is <font color='" + ContextCompat.getColor(getActivity(), R.color.colorRed) + "'>Rejected</font>";
                message = "Your Request for transfer " +
                        "<font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'> " + dataArrayList.get(position).point + "</font> coins to<br>" +
                        name + " with account number " + "<font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'> " + dataArrayList.get(position).account_id + "</font>";
            } else if (dataArrayList.get(position).status.toLowerCase().contains("fail")) {
                status = "Your Transaction is <font color='" + ContextCompat.getColor(getActivity(), R.color.colorRed) + "'>Failed</font>";
                message = "Your Request for transfer " +
                        "<font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'> " + dataArrayList.get(position).point + "</font> coins to<br>" +
                        name + " with account number " + "<font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'> " + dataArrayList.get(position).account_id + "</font>";
            }
            viewHolder.txtStatus.setText(Utils.fromHtml(status));
            viewHolder.txtHeader.setText(Utils.fromHtml(message));
            // Only a charge_type of exactly "percentage" gets a "%" suffix; any other value is
            // shown as a fixed charge in Rupees.
            if (dataArrayList.get(position).charge_type.equals("percentage")) {
                String charges = "Transaction Charges are <font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'>" + dataArrayList.get(position).charge + "%</font>";
                viewHolder.txtCharge.setText(Utils.fromHtml(charges));
            } else {
                String charges = "Transaction Charges are <font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'>" + dataArrayList.get(position).charge + "</font> Rupees";
                viewHolder.txtCharge.setText(Utils.fromHtml(charges));
            }
            String amount = "Amount <font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'>" + dataArrayList.get(position).amount + "</font>";
            viewHolder.txtAmount.setText(Utils.fromHtml(amount));

            String chargeAmount = "Charge Amount <font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'>" + dataArrayList.get(position).charge_amount + "</font>";
            viewHolder.txtChargeAmount.setText(Utils.fromHtml(chargeAmount));
            String transactionID = "Transaction ID <font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'>" + dataArrayList.get(position).transaction_id + "</font>";
            viewHolder.txtTransactionID.setText(Utils.fromHtml(transactionID));
            String date = "Transaction Date <font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'>" + dataArrayList.get(position).request_date + "</font>";
            viewHolder.txtDate.setText(Utils.fromHtml(date));
            // The final-amount text is set for every row, even when the line is hidden, so the
            // view always holds the current item's values.
            String finalAmount = "Final Amount is <font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'>" + dataArrayList.get(position).final_amount + "</font> (Active Member <font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'>" + dataArrayList.get(position).active_percentage + "%</font>)";
            viewHolder.txtFinalAmount.setText(Utils.fromHtml(finalAmount));
            return convertView;
        }

        private class ViewHolder {
            private TextView txtAmount, txtHeader, txtTransactionID, txtFinalAmount, txtChargeAmount, txtCharge, txtDate, txtStatus;
        }
    }

    /**
     * Shows a translucent, title-less progress dialog whose cancelability comes from
     * Utils.isDialogCancelable. It then POSTs a form-encoded body containing only user_id to
     * apiPath on the shared queue. The response reaches parseDataResponse, and any Volley error
     * shows the generic error dialog.
     */
    private void getData(final String apiPath) {
        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();
        StringRequest strReq = new StringRequest(Request.Method.POST, apiPath, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Both callbacks dismiss the dialog first, so the spinner is gone before parsing
                // runs or any error dialog appears.
                progressDialog.dismiss();
                parseDataResponse(response);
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
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Utils.userId);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // Volley's default initial timeout (2.5 s), one retry, backoff multiplier 1.
        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The queue comes from Utils, so this request shares one queue with the rest of the app
        // rather than creating its own.
        RequestQueue queue = Utils.getRequestQueue(getActivity());
        queue.add(strReq);
    }

    /**
     * Undoes the registration and watch started in onCreateView. Android throws
     * IllegalArgumentException when unregistering a receiver that is not registered, so these
     * calls rely on onCreateView having run first.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(mReceiver);
        mHomeWatcher.stopWatch();
    }
}
