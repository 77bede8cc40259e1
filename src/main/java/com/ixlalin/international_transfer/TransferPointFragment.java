/*
 * Lets the user convert wallet coins into a payout in another currency and submit the transfer to
 * a server. The rate, point, currency, charge, charge_type, limits and name all come from static
 * fields of TransferPointActivity. Every edit of the coin field runs calculation, which stores the
 * payout and charge in the fields finalAmount and chargeAmount; sendData later posts those values.
 * The transfer button checks the input against Utils.balance and the min/max limits before calling
 * sendData, and parseJSONResponse then updates the balance and either restarts
 * TransferPointActivity or shows an error dialog. initAds, called from onCreateView, registers a
 * screen receiver and starts a home watcher, and onDestroyView undoes both.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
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
import com.ixlalin.MainActivity;
import com.ixlalin.R;
import com.ixlalin.ScreenReceiver;
import com.ixlalin.Utils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferPointFragment extends Fragment {
    private EditText etId,etPoint;
    /**
     * Payout after charges and the charge itself, written only by the try branch of calculation
     * and read by getParams when the request body is built. The catch branch of calculation leaves
     * both fields unchanged.
     */
    float finalAmount=0;
    float chargeAmount = 0;
    private TextView txtNote,txtChargesNote,txtFinalAmount,txtFinalCharge;
    /**
     * Registered in initAds and unregistered in onDestroyView, so each view creation must be
     * matched by a view destruction.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    private HomeWatcher mHomeWatcher;

    private void initAds(View view){
        //----------------Custom Banner Section-------------

        final ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        // When Utils.isAdsClickable is true the custom banner image is hidden with INVISIBLE, so
        // it still keeps its space in the layout.
        if(Utils.isAdsClickable){
            imageView.setVisibility(View.INVISIBLE);
        }
        else{
            imageView.setVisibility(View.VISIBLE);
        }
        imageView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }
        );

        //----------------Google Banner Section-------------

        if(Utils.bannerIds!=null){
            // The first entry of Utils.bannerIds is used as the ad unit id. Any exception here,
            // for example from an empty list or a missing layout, skips the Google banner and is
            // only printed.
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                final AdView adView = new AdView(getActivity());
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Utils.bannerIds.getString(0));

                if(adView.getAdSize()!=null || adView.getAdUnitId()!=null){
                    adView.loadAd(adRequest);
                }
                LinearLayout layout = (LinearLayout)view.findViewById(R.id.adView);
                layout.addView(adView);

                // Utils.isClickedOnFullScreen is true only between this banner's open and close
                // callbacks.
                adView.setAdListener(new AdListener(){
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
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        //------------------Custom Full Screen Ads Section----------------

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Listens for screen on and off broadcasts for as long as this view exists; onDestroyView
        // unregisters it.
        getActivity().registerReceiver(mReceiver, filter);

        // Passes the current time in milliseconds to Utils.setTimer, then sets Utils.isClickable
        // to true; the home listener below sets it back to false on a short or long home press.
        Utils.setTimer(getActivity(), Calendar.getInstance().getTimeInMillis());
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
        // Watching runs until onDestroyView calls stopWatch.
        mHomeWatcher.startWatch();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_transfer_point, container, false);
        initAds(rootView);

        TextView txtValueNote = (TextView) rootView.findViewById(R.id.txtValueNote);
        // The static rate, currency and point values are joined as text, e.g. rate "1", currency
        // "USD", point "100" gives "1 USD = 100 Coin(s)".
        txtValueNote.setText(TransferPointActivity.rate + " " + TransferPointActivity.currency + " = " +
                TransferPointActivity.point + " Coin(s)");

        txtNote = (TextView) rootView.findViewById(R.id.txtNote);
        txtNote.setText(TransferPointActivity.point + " Coin(s) = " + TransferPointActivity.rate + " " +
                TransferPointActivity.currency);

        txtChargesNote = (TextView) rootView.findViewById(R.id.txtChargesNote);
        // Any charge_type that contains "percentage" is shown as a percent; every other value is
        // shown as a flat amount in the currency.
        if(TransferPointActivity.charge_type.contains("percentage")){
            txtChargesNote.setText("Transaction Charges are " + TransferPointActivity.charge + "%");
        }
        else{
            txtChargesNote.setText("Transaction Charges are " + TransferPointActivity.charge + " " +
                    TransferPointActivity.currency);
        }

        txtFinalAmount = (TextView)rootView.findViewById(R.id.txtFinalAmount);
        // This local string shadows the float field of the same name and only sets the zero
        // placeholder shown before any input.
        String finalAmount = "Final amount are <font color='#0b6b2b'>0 " + TransferPointActivity.currency + "</font>";
        txtFinalAmount.setText(Utils.fromHtml(finalAmount));

        txtFinalCharge = (TextView)rootView.findViewById(R.id.txtFinalCharge);
        String finalCharges = "Final charges are <font color='#ce090c'>0 " + TransferPointActivity.currency + "</font>";
        txtFinalCharge.setText(Utils.fromHtml(finalCharges));

        etId =(EditText)rootView.findViewById(R.id.etId);
        // Both input heights are overridden with Utils.textBoxSize, which is given in pixels.
        etId.getLayoutParams().height = Utils.textBoxSize;
        etId.setHint("Enter the " + TransferPointActivity.name + " ID");

        etPoint =(EditText)rootView.findViewById(R.id.etPoint);
        etPoint.getLayoutParams().height = Utils.textBoxSize;
        // calculation runs on every text change, so while the text parses as a number, finalAmount
        // and chargeAmount always match the current coin value.
        etPoint.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                calculation();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        Button btnTransfer =(Button)rootView.findViewById(R.id.btnTransfer);
        btnTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: empty ID, then empty coin field, then the numeric checks.
                // Each failure shows one toast and returns without sending.
                if(etId.getText().toString().equals("")){
                    Toast.makeText(getActivity(), "Please Enter the " + TransferPointActivity.name +" ID",Toast.LENGTH_SHORT).show();
                }
                else if(etPoint.getText().toString().equals("")){
                    Toast.makeText(getActivity(), "Please Enter the Coin",Toast.LENGTH_SHORT).show();
                }
                else{
                    try{
                        // Commas are stripped from the balance before parsing, e.g. "1,250"
                        // becomes 1250. A non-integer coin entry such as "1.5", or a number
                        // outside int range, throws and ends in the "valid coin" toast.
                        int point = Integer.parseInt(Utils.balance.replace(",",""));
                        int reqPoint = Integer.parseInt(etPoint.getText().toString());
                        // The balance is checked first, then the maximum, then the minimum. Values
                        // exactly equal to max_point or min_point are accepted.
                        if(reqPoint>point){
                            Toast.makeText(getActivity(), "You Don't Have a enough credit in your wallet.",Toast.LENGTH_SHORT).show();
                        }
                        else if(reqPoint>TransferPointActivity.max_point){
                            Toast.makeText(getActivity(), "Maximum Transfer Coin is: " + TransferPointActivity.max_point,Toast.LENGTH_SHORT).show();
                        }
                        else if(reqPoint<TransferPointActivity.min_point){
                            Toast.makeText(getActivity(), "Minimum Transfer Coin is: " + TransferPointActivity.min_point,Toast.LENGTH_SHORT).show();
                        }
                        else{
                            // The amount sent is the one calculation last stored, not reqPoint;
                            // the raw coin text is sent separately as "point".
                            sendData(APIConstant.API_TRANSFER_REQUEST);
                        }
                    }
                    catch (Exception e){
                        Toast.makeText(getActivity(), "Please Enter a Valid Coin",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        return rootView;
    }

    private void calculation(){
        try{
            // Payout equals coins times rate divided by point. For example, 500 coins with rate
            // "1" and point "100" gives 5.0. An empty or non-numeric field, rate or point throws
            // and goes to the catch branch.
            float value = (Float.parseFloat(etPoint.getText().toString()) * Float.parseFloat(TransferPointActivity.rate)) /Float.parseFloat(TransferPointActivity.point);
            float chargeAmt = Float.parseFloat(TransferPointActivity.charge);
            float point = Float.parseFloat(etPoint.getText().toString());

            // With charge "2" and a percentage type, 5.0 gives a charge of 0.1 and a final amount
            // of 4.9. With a flat type, the charge is 2 and the final amount is 3.0.
            if(TransferPointActivity.charge_type.contains("percentage")){
                chargeAmount = (value * chargeAmt) / 100;
            }
            else{
                chargeAmount = chargeAmt;
            }
            finalAmount = value - chargeAmount;

            // The coin count is printed as a float, so 500 shows as "500.0 Coin(s)".
            txtNote.setText(point + " Coin(s) = " + value + " " + TransferPointActivity.currency);
            String strFinalAmount = "Final amount are <font color='#0b6b2b'>" + finalAmount + " " + TransferPointActivity.currency + "</font>";
            txtFinalAmount.setText(Utils.fromHtml(strFinalAmount));
            String strFinalCharges = "Final charges are <font color='#ce090c'>" + chargeAmount + " " + TransferPointActivity.currency + "</font>";
            txtFinalCharge.setText(Utils.fromHtml(strFinalCharges));

            if(TransferPointActivity.charge_type.contains("percentage")){
                txtChargesNote.setText("Transaction Charges are " + TransferPointActivity.charge + "%");
            }
            else{
                txtChargesNote.setText("Transaction Charges are " + TransferPointActivity.charge + " " +
                        TransferPointActivity.currency);
            }
        }
        catch (Exception e){
            // Reached when the field is empty or unparsable. It restores the static rate note and
            // zero displays, but the stored finalAmount and chargeAmount fields are not reset.
            txtNote.setText(TransferPointActivity.point + " Coin(s) = " + TransferPointActivity.rate + " " + TransferPointActivity.currency);
            String finalAmount = "Final amount are <font color='#0b6b2b'>0 " + TransferPointActivity.currency + "</font>";
            txtFinalAmount.setText(Utils.fromHtml(finalAmount));
            String finalCharges = "Final charges are <font color='#ce090c'>0 " + TransferPointActivity.currency + "</font>";
            txtFinalCharge.setText(Utils.fromHtml(finalCharges));

            if(TransferPointActivity.charge_type.contains("percentage")){
                txtChargesNote.setText("Transaction Charges are " + TransferPointActivity.charge + "%");
            }
            else{
                txtChargesNote.setText("Transaction Charges are " + TransferPointActivity.charge + " " +
                        TransferPointActivity.currency);
            }
        }
    }

    private void parseJSONResponse(String response){
        try {
            JSONObject jObj = new JSONObject(response);

            // The balance is replaced only when the response includes one. Both action bars are
            // refreshed whatever the status is.
            Utils.balance = jObj.has("balance")?jObj.getString("balance"):Utils.balance;
            MainActivity.setActionBarBalance(getActivity());
            TransferPointActivity.setActionBarBalance(getActivity());

            // A missing "status" key throws JSONException and shows the generic error dialog. On
            // success the activity is relaunched with isPointTransfer set to true and the current
            // one is finished.
            if(jObj.getString("status").equals("success")){
                Intent intent = new Intent(getActivity(),TransferPointActivity.class);
                intent.putExtra("isPointTransfer",true);
                startActivity(intent);
                getActivity().finish();

                // The success toast is created after finish() and still uses getActivity() as its
                // context.
                if(jObj.has("message")){
                    Toast.makeText(getActivity(),jObj.getString("message"),Toast.LENGTH_SHORT).show();
                }
            }
            else if(jObj.getString("status").equals("fail") ){
                // For "fail" and for any other status, a dialog appears only when a message is
                // present; without one, nothing is shown to the user.
                if(jObj.has("message")) {
                    Utils.showErrorDialog(getActivity(), "Response From Server", jObj.getString("message"));
                }
            }
            else{
                if(jObj.has("message")){
                    Utils.showErrorDialog(getActivity(), "Response From Server", jObj.getString("message"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showErrorDialog(getActivity(),Utils.exceptionErrorTitle,Utils.exceptionErrorMessage);
        }
    }

    private void sendData(final String url) {
        // A translucent, untitled progress dialog stays on screen until one of the two listeners
        // dismisses it. Whether the user can cancel it depends on Utils.isDialogCancelable.
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_dialog);
        dialog.setCancelable(Utils.isDialogCancelable);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        dialog.show();
        //-------------------------------------------------------------------------------------------

        StringRequest strReq = new StringRequest(Request.Method.POST,url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // The dialog is dismissed before the response is parsed, so a parse error dialog
                // never appears on top of the progress dialog.
                dialog.dismiss();
                parseJSONResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                // Any network or server error shows the same generic dialog; the error details are
                // not used.
                Utils.showErrorDialog(getActivity(),Utils.exceptionErrorTitle,Utils.exceptionErrorMessage);

            }
        }) {

            @Override
            public String getBodyContentType() {
                // Declares a form-encoded body so that the map returned by getParams is sent as
                // URL-encoded fields.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the request body, so the ID and coin text are
                // read at that point. The float fields turn into strings such as "4.9".
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", Utils.userId);
                params.put("amount", ""+finalAmount);
                params.put("charge_amount", ""+chargeAmount);
                params.put("charge", TransferPointActivity.charge);
                params.put("charge_type", TransferPointActivity.charge_type);
                params.put("point", etPoint.getText().toString());
                params.put("name", TransferPointActivity.name);
                params.put("account_id",etId.getText().toString());
                params.put("currency",TransferPointActivity.currency);

                return params;
            }
        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request goes into the shared queue that Utils provides, so it is not tied to this
        // fragment's lifecycle.
        RequestQueue queue = Utils.getRequestQueue(getActivity());
        queue.add(strReq);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Reverses the registrations made in initAds; each onCreateView registers again, so
        // skipping this would leave the receiver and the watcher active.
        getActivity().unregisterReceiver(mReceiver);
        mHomeWatcher.stopWatch();
    }
}
