/*
 * Shows the user's payment-request history from the server in a pull-to-refresh list, and lets
 * each row share its transaction details through WhatsApp. onCreateView sets up an optional banner
 * ad, registers a screen on/off receiver and a home-key watcher that onDestroyView later releases,
 * then loads data if the device is online. getPaytmHistory posts the user id, parseJSONResponse
 * turns the reply into paytmItem and updates the shared balance, and setAdapter hands
 * paytmItem.content to PaytmAdapter, which binds rows through cached ViewHolders. State that
 * outlives this screen, such as the click flags, balance and user id, lives in static Utils
 * fields.
 */
package com.ixlalin.paytm;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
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
import com.ixlalin.R;
import com.ixlalin.ScreenReceiver;
import com.ixlalin.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PaytmHistoryFragment extends Fragment {
    private ListView listView;
    private TextView txtNoItemFound;
    /**
     * Starts as an empty item and is replaced by every parsed reply; setAdapter reads its content
     * list, so this field must be assigned before that call.
     */
    private PaytmItem paytmItem = new PaytmItem();
    /**
     * Registered for screen on and off broadcasts in onCreateView and unregistered in
     * onDestroyView; the two calls must stay paired, because unregistering a receiver that is not
     * registered throws.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    /**
     * Created and started in onCreateView, stopped in onDestroyView.
     */
    private HomeWatcher mHomeWatcher;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_paytm_history, container, false);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
        // INVISIBLE, unlike GONE, keeps the image's layout space, so the layout does not shift
        // when the flag changes.
        if (Utils.isAdsClickable)
            imageView.setVisibility(View.INVISIBLE);
        else
            imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // The banner is built only when the shared banner id list exists, and its unit id is taken
        // from the second entry (index 1). Any failure reading that id or adding the view is
        // printed, and the screen carries on without an ad.
        if (Utils.bannerIds != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView adView = new AdView(getActivity());
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Utils.bannerIds.getString(1));
                if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                    adView.loadAd(adRequest);
                }
                LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.adView);
                linearLayout.addView(adView);
                // While the ad's overlay is open Utils.isClickedOnFullScreen is true, so other
                // code can tell that the user left through the ad; closing the overlay clears the
                // flag.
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
        // Screen on and screen off both go to mReceiver. onDestroyView undoes this registration,
        // so each created view registers once and each destroyed view unregisters once.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        getActivity().registerReceiver(mReceiver, filter);
        // Passes the current time in milliseconds to Utils.setTimer as its starting point.
        Utils.setTimer(getActivity(), Calendar.getInstance().getTimeInMillis());
        // Marks the screen as usable; a short or long home-key press clears the flag again through
        // the watcher below.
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
        // Stays hidden until a reply turns out empty or fails to parse.
        txtNoItemFound.setVisibility(View.GONE);
        listView = (ListView) rootView.findViewById(R.id.listView);
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        // The swipe spinner is stopped at once on each refresh, and the progress dialog in
        // getPaytmHistory shows the load instead, so the spinner and the dialog never appear
        // together.
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(false);
                // Uses the same online check as the first load: with no network only the internet
                // error dialog appears, and the list keeps its current rows.
                if (Utils.isNetworkAvailable(getActivity())) {
                    getPaytmHistory(APIConstant.API_PAYTM_HISTORY);
                } else {
                    Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                }
            }
        });
        // The first load runs as soon as the view is built, before any swipe.
        if (Utils.isNetworkAvailable(getActivity())) {
            getPaytmHistory(APIConstant.API_PAYTM_HISTORY);
        } else {
            Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
        return rootView;
    }

    /**
     * Builds a fresh adapter over the current paytmItem.content on each call; the adapter keeps
     * that list reference rather than a copy of it.
     */
    private void setAdapter() {
        PaytmAdapter paytmAdapter = new PaytmAdapter(paytmItem.content);
        listView.setAdapter(paytmAdapter);
    }

    /**
     * Reads the reply twice: org.json picks out the balance, then Gson maps the whole text onto
     * PaytmItem for the list. The balance changes only when status is "success", and a missing
     * "balance" key keeps the old value. Example:
     * {"status":"success","balance":"120","content":[]} sets the balance to "120" and refreshes
     * the action bar, yet shows the no-item text because content is empty.
     */
    private void parseJSONResponse(String jsonResp) {
        try {
            JSONObject responseObj = new JSONObject(jsonResp);
            if (responseObj.has("status") && responseObj.getString("status").equals("success")) {
                Utils.balance = responseObj.has("balance") ? responseObj.getString("balance") : Utils.balance;
                PaytmActivity.setActionBarBalance(getActivity());
            }
            Gson gson = new Gson();
            paytmItem = gson.fromJson(jsonResp, PaytmItem.class);
            // The list is shown only if parsing produced an item, its content has at least one
            // entry and status is exactly "success"; in every other case the no-item text appears
            // instead.
            if (paytmItem != null
                    && paytmItem.content.size() > 0
                    && paytmItem.status.equals("success")) {
                setAdapter();
                txtNoItemFound.setVisibility(View.GONE);
            } else
                txtNoItemFound.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // Any exception while parsing, such as a malformed JSON string, shows the no-item text
            // together with the general error dialog.
            txtNoItemFound.setVisibility(View.VISIBLE);
            e.printStackTrace();
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Asks the package manager for the package's info; a NameNotFoundException means the package
     * is not installed, so the result is false.
     */
    private boolean whatsAppInstalledOrNot(String packageName) {
        PackageManager packageManager = getActivity().getPackageManager();
        boolean app_installed = false;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Shares one transaction as plain text, with the app name, transaction id, amount and account
     * id each on its own line.
     */
    private void openWhatsApp(PaytmItem.Content content) {
        boolean isWhatsappInstalled = whatsAppInstalledOrNot("com.whatsapp");
        if (isWhatsappInstalled) {

            try {

                Intent waIntent = new Intent(Intent.ACTION_SEND);
                waIntent.setType("text/plain");
                String strMessage =
                        "Application: " + getString(R.string.app_name) +
                                "\nTransactionId: " + content.transaction_id +
                                "\nAmount: " + content.amount +
                                "\nMobileNo: " + content.account_id;
                // setPackage limits the share to WhatsApp, and createChooser still wraps it in a
                // "Share with" picker; any failure to start it is caught and shown as an error
                // dialog.
                waIntent.setPackage("com.whatsapp");
                waIntent.putExtra(Intent.EXTRA_TEXT, strMessage);
                startActivity(Intent.createChooser(waIntent, "Share with"));

            } catch (Exception ex) {

                ex.printStackTrace();
                Utils.showErrorDialog(getActivity(), "Error", "You might not save the number. Please save the PayTm number");

            }

        } else {
            // When the package check fails nothing is sent; only this dialog explains why.
            Utils.showErrorDialog(getActivity(), "Not Found", "WhatsApp Not Found In your Phone");
        }
    }

    /**
     * Sends a form-encoded POST to apiPath carrying the user id, and shows a full-screen
     * translucent progress dialog until Volley answers. Both callbacks dismiss the dialog first.
     * On success the raw text goes to parseJSONResponse; on error the general error dialog
     * appears.
     */
    private void getPaytmHistory(String apiPath) {
        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        // Utils.isDialogCancelable decides whether back can close the dialog while the request is
        // in flight.
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null)
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                apiPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                parseJSONResponse(response);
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

        // Volley's default initial timeout (2.5 s), 1 retry, backoff multiplier 1. The timeout
        // grows by timeout × multiplier per retry, so the retry waits 2.5 + 2.5 × 1 = 5 s.
        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request goes onto the queue shared through Utils, not onto a queue owned by this
        // fragment.
        RequestQueue queue = Utils.getRequestQueue(getActivity());
        queue.add(strReq);
    }

    /**
     * Lists the given transactions. getItemId returns the position, so ids are not stable when the
     * list is replaced.
     */
    private class PaytmAdapter extends BaseAdapter {
        private ArrayList<PaytmItem.Content> dataArrayList;

        PaytmAdapter(ArrayList<PaytmItem.Content> dataArrayList) {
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_paytm_history, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.txtHeader = (TextView) convertView.findViewById(R.id.txtHeader);
                viewHolder.txtChargeAmount = (TextView) convertView.findViewById(R.id.txtChargeAmount);
                viewHolder.txtAmount = (TextView) convertView.findViewById(R.id.txtAmount);
                viewHolder.txtStatus = (TextView) convertView.findViewById(R.id.txtStatus);
                viewHolder.txtCharge = (TextView) convertView.findViewById(R.id.txtCharge);
                viewHolder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
                viewHolder.txtTransactionID = (TextView) convertView.findViewById(R.id.txtTransactionID);
                viewHolder.txtFinalAmount = (TextView) convertView.findViewById(R.id.txtFinalAmount);
                viewHolder.txtNumberMessage = (TextView) convertView.findViewById(R.id.txtNumberMessage);
                viewHolder.imageViewWhatsApp = (ImageView) convertView.findViewById(R.id.imageViewWhatsApp);
                // Makes the icon square, with width and height one eighth of Utils.screenWidth by
                // integer division; a width of 1080 gives 135, and 1000 gives 125.
                viewHolder.imageViewWhatsApp.getLayoutParams().width = (Utils.screenWidth / 8);
                viewHolder.imageViewWhatsApp.getLayoutParams().height = (Utils.screenWidth / 8);
                viewHolder.txtType = (TextView) convertView.findViewById(R.id.txtType);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Hidden first, so a row recycled from a successful or approved item does not keep
            // showing its final amount; only those two statuses turn it back on below.
            viewHolder.txtFinalAmount.setVisibility(View.GONE);
            String status = "";
            // The status is matched case-insensitively by substring, tested in this order, and the
            // first match wins: "REJECTED" lower-cases to a string containing "reject", which
            // gives a red "Rejected". Successful and approved are green, pending and inprogress
            // yellow, reject and fail red. A status matching none leaves the status text empty.
            if (dataArrayList.get(position).status.toLowerCase().contains("successful")) {
                status = "<font color='" + ContextCompat.getColor(getActivity(), R.color.colorGreen) + "'>"
                        + "Successful"
                        + "</font>";
                viewHolder.txtFinalAmount.setVisibility(View.VISIBLE);
            } else if (dataArrayList.get(position).status.toLowerCase().contains("pending")) {
                status = "<font color='" + ContextCompat.getColor(getActivity(), R.color.colorYellow) + "'>"
                        + "Pending"
                        + "</font>";
            } else if (dataArrayList.get(position).status.toLowerCase().contains("approved")) {
                status = "<font color='" + ContextCompat.getColor(getActivity(), R.color.colorGreen) + "'>"
                        + "Approved"
                        + "</font>";
                viewHolder.txtFinalAmount.setVisibility(View.VISIBLE);
            } else if (dataArrayList.get(position).status.toLowerCase().contains("inprogress")) {
                status = "<font color='" + ContextCompat.getColor(getActivity(), R.color.colorYellow) + "'>"
                        + "inProgress"
                        + "</font>";
            } else if (dataArrayList.get(position).status.toLowerCase().contains("reject")) {
                status = "<font color='" + ContextCompat.getColor(getActivity(), R.color.colorRed) + "'>"
                        + "Rejected"
                        + "</font>";
            } else if (dataArrayList.get(position).status.toLowerCase().contains("fail")) {
                status = "<font color='" + ContextCompat.getColor(getActivity(), R.color.colorRed) + "'>"
                        + "Failed"
                        + "</font>";
            }
            viewHolder.txtStatus.setText(Utils.fromHtml(status));
            viewHolder.txtHeader.setText("Mobile No. " + dataArrayList.get(position).account_id + "  Unit. " + dataArrayList.get(position).point);
            // A "percentage" charge_type puts "%" after the figure, and any other type is shown in
            // rupees: a charge of "2" reads "2%" in the first case and "2 Rupees" otherwise.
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
            // Joins the final amount and the active-member percentage on one line, which is
            // visible only for successful or approved rows.
            String finalAmount = "Final Amount is <font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'>" + dataArrayList.get(position).final_amount + "</font>"
                    + " (Active Member <font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'>" + dataArrayList.get(position).active_percentage + "%</font>)";
            viewHolder.txtFinalAmount.setText(Utils.fromHtml(finalAmount));
            viewHolder.txtType.setText("Type: " + dataArrayList.get(position).type + " coin");
            viewHolder.txtNumberMessage.setText("Send Message to WhatsApp-->>");
            // Each bind sets a new listener that captures this position, so a recycled row opens
            // WhatsApp with its current item, not the one it showed before.
            viewHolder.imageViewWhatsApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWhatsApp(dataArrayList.get(position));
                }
            });
            return convertView;
        }
    }

    /**
     * Holds one row's view lookups and is stored as the row's tag, so findViewById runs only when
     * a row is first inflated.
     */
    private class ViewHolder {
        private TextView txtHeader,
                txtFinalAmount,
                txtChargeAmount,
                txtAmount,
                txtCharge,
                txtStatus,
                txtDate,
                txtNumberMessage,
                txtTransactionID,
                txtType;
        private ImageView imageViewWhatsApp;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(mReceiver);
        mHomeWatcher.stopWatch();
    }
}
