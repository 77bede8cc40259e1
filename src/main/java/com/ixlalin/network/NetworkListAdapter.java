/*
 * Binds each Content row of a NetworkItem to a RecyclerView row showing a round count badge, the
 * username, an HTML-coloured status line and the mobile number. The isAdvanceNetwork flag only
 * decides whether the mobile number stays visible. The holder handles clicks: a row whose count is
 * not "0" opens AdvanceNetworkActivity with the user's name and id when a connection is available,
 * and the share area sends referral text through a chooser. sendNetworkRequest posts a user_id
 * with Volley, replaces networkList with the parsed reply and, on a "success" status, opens the
 * same activity. The shared item field is written by both binding and clicking.
 */
package com.ixlalin.network;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.google.gson.Gson;
import com.ixlalin.R;
import com.ixlalin.Utils;
import com.ixlalin.utils.TextDrawable;

import java.util.HashMap;
import java.util.Map;

class NetworkListAdapter extends RecyclerView.Adapter<NetworkListAdapter.RecyclerViewHolder>{
	private Context context;
	private NetworkItem networkList;
	/**
	 * Written by onBindViewHolder and by row clicks, so it holds whichever row was bound or
	 * clicked most recently; the share branch of onClick reads it as it stands.
	 */
	private NetworkItem.Content item;
	/**
	 * True hides txtMobile after binding; false shows it.
	 */
	private boolean isAdvanceNetwork = false;

	NetworkListAdapter(Context context, NetworkItem networkList, boolean isAdvanceNetwork){
		this.context = context;
		this.networkList = networkList;
		this.isAdvanceNetwork = isAdvanceNetwork;
	}
	/**
	 * Sets the same three fields as the constructor above.
	 */
	NetworkListAdapter(Context context, NetworkItem networkList, boolean isAdvanceNetwork, AdvanceNetworkActivity advanceNetworkActivity){
		this.context = context;
		this.networkList = networkList;
		this.isAdvanceNetwork = isAdvanceNetwork;
	}
	@Override
	public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
		// create a new view
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_network, parent, false);
		return new RecyclerViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(RecyclerViewHolder holder, int position){
		// Caches the row in the shared item field so the share click can read it later.
		item = networkList.content.get(position);
		TextDrawable drawable;
		// Makes the badge a square one sixth of the screen width, e.g. 1080 px wide gives 180 ×
		// 180.
		holder.imgTotal.getLayoutParams().height = Utils.screenWidth / 6;
		holder.imgTotal.getLayoutParams().width = Utils.screenWidth / 6;
		if(item != null){
			try{
				// Integer.valueOf throws for empty or non-numeric text such as "" or "12a", which
				// sends control to the catch below and its colorPrimary66 badge.
				int count = Integer.valueOf(item.total_user_count);
				// A zero count gets the colorPrimary55 badge and any other number gets
				// colorPrimary; every branch, including the catch, hides shareLayout.
				if(count == 0){
					drawable = TextDrawable.builder()
							.buildRound(item.total_user_count, ContextCompat.getColor(context, R.color.colorPrimary55));
					holder.shareLayout.setVisibility(View.GONE);
				}else{
					drawable = TextDrawable.builder()
							.buildRound(item.total_user_count, ContextCompat.getColor(context, R.color.colorPrimary));
					holder.shareLayout.setVisibility(View.GONE);
				}
				holder.imgTotal.setImageDrawable(drawable);
			}catch(Exception ex){
				ex.printStackTrace();
				drawable = TextDrawable.builder()
						.buildRound(item.total_user_count, ContextCompat.getColor(context, R.color.colorPrimary66));
				holder.imgTotal.setImageDrawable(drawable);
				holder.shareLayout.setVisibility(View.GONE);
			}

			// Matching is by lower-cased substring and the first match wins, so "blocked" becomes
			// Block; a value matching none of the three is passed to fromHtml unchanged.
			String status = item.block_status;
			if(status.toLowerCase().contains("active")){
				status = "This User is <font color='" + ContextCompat.getColor(context, R.color.colorGreen) + "'> Active" + "</font>";
			}else if(status.toLowerCase().contains("block")){
				status = "This User is <font color='" + ContextCompat.getColor(context, R.color.colorRed) + "'> Block" + "</font>";
			}else if(status.toLowerCase().contains("pending")){
				status = "This User is <font color='" + ContextCompat.getColor(context, R.color.colorYellow) + "'> Pending" + "</font>";
			}

			// Both branches set the same texts and badge and differ only in txtMobile's visibility
			// afterwards.
			if(isAdvanceNetwork){
				try{
					holder.txtName.setText(item.username);
					holder.txtStatus.setText(Utils.fromHtml(status));
					holder.txtMobile.setText(item.mobile_no);
					holder.imgTotal.setImageDrawable(drawable);
				}catch(Exception ex){
					ex.printStackTrace();
					holder.txtName.setText("");
					holder.txtStatus.setText("");
					holder.txtMobile.setText("");
					holder.imgTotal.setImageDrawable(drawable);
				}
				holder.txtMobile.setVisibility(View.GONE);
			}else{
				try{
					holder.txtName.setText(item.username);
					holder.txtStatus.setText(Utils.fromHtml(status));
					holder.txtMobile.setText(item.mobile_no);
					holder.imgTotal.setImageDrawable(drawable);
				}catch(Exception ex){
					ex.printStackTrace();
					holder.txtName.setText("");
					holder.txtStatus.setText("");
					holder.txtMobile.setText("");
					holder.imgTotal.setImageDrawable(drawable);
				}
				holder.txtMobile.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public int getItemCount(){
		// Row count is the size of the current networkList.content, so networkList must be
		// non-null whenever the RecyclerView asks.
		return networkList.content.size();
	}

	class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		private LinearLayout rowNetworkList, shareLayout;
		private TextView txtStatus, txtName, txtMobile;
		private ImageView imgTotal;

		RecyclerViewHolder(View v){
			super(v);
			rowNetworkList = (LinearLayout)v.findViewById(R.id.rowNetworkList);
			shareLayout = (LinearLayout)v.findViewById(R.id.shareLayout);
			txtStatus = (TextView)v.findViewById(R.id.txtStatus);
			txtName = (TextView)v.findViewById(R.id.txtName);
			imgTotal = (ImageView)v.findViewById(R.id.imgTotal);
			txtMobile = (TextView)v.findViewById(R.id.txtMobile);
			// Both click targets route to onClick, which tells them apart by view id.
			rowNetworkList.setOnClickListener(this);
			shareLayout.setOnClickListener(this);
		}

		@Override
		public void onClick(View view){
			if(view.getId() == R.id.rowNetworkList){
				item = networkList.content.get(getLayoutPosition());
				if(item != null){
					try{
						// Only the exact string "0" blocks navigation; any other value, even one
						// that binding could not parse, proceeds.
						if(!item.total_user_count.equals("0")){
							if(Utils.isNetworkAvailable(context)){
								// Passes the tapped row's username and id under the keys "name"
								// and "user_id".
								Intent intent = new Intent(context, AdvanceNetworkActivity.class);
								intent.putExtra("name", item.username);
								intent.putExtra("user_id", item.id);
								context.startActivity(intent);
							}else{
								Utils.showErrorDialog(context, Utils.internetErrorTitle, Utils.internetErrorMessage);
							}
						}
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			}else if(view.getId() == R.id.shareLayout){
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Subject Here");
				// Uses the mobile number of whatever row the item field currently holds as the
				// referral code.
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Please Share more and more to Earn mote  with the Referral code: " + item.mobile_no);
				context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
			}
		}
	}

	/**
	 * Shows a full-screen progress dialog, posts userId as a form field, and on a reply with
	 * content and status "success" replaces networkList, opens AdvanceNetworkActivity with
	 * userName and userId and toasts the server message; other replies, parse failures and network
	 * errors end in an error dialog.
	 */
	private void sendNetworkRequest(String networkURL, final String userId, final String userName){
		// A translucent theme with a transparent window background leaves only the custom progress
		// layout visible.
		final Dialog progressDialog = new Dialog(context, android.R.style.Theme_Translucent);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setContentView(R.layout.custom_progress_dialog);
		progressDialog.setCancelable(Utils.isDialogCancelable);
		if(progressDialog.getWindow() != null){
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		}
		progressDialog.show();
		StringRequest strReq = new StringRequest(Request.Method.POST, networkURL, new Response.Listener<String>(){
			@Override
			public void onResponse(String response){
				// Dismissed first in both listeners, so the dialog closes on every outcome.
				progressDialog.dismiss();
				try{
					Gson gson = new Gson();
					networkList = gson.fromJson(response, NetworkItem.class);
					// A null status makes equals throw, and the catch below then shows the generic
					// exception dialog.
					if(networkList != null && networkList.content != null && networkList.status.equals("success")){
						final Intent intent = new Intent(context, AdvanceNetworkActivity.class);
						intent.putExtra("name", userName);
						intent.putExtra("user_id", userId);
						context.startActivity(intent);
						Toast.makeText(context, networkList.message, Toast.LENGTH_SHORT).show();
					}else{
						// If the reply parsed to null, reading networkList.message throws a
						// NullPointerException whenever assertions are disabled (the default), and
						// the catch shows the generic exception dialog.
						assert networkList != null;
						Utils.showErrorDialog(context, "Error in Request", networkList.message);
					}
				}catch(Exception ex){
					ex.printStackTrace();
					Utils.showErrorDialog(context, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
				}
			}
		},
		new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error){
				progressDialog.dismiss();
				Utils.showErrorDialog(context, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
			}
		}){
			// Volley encodes these parameters as the request body, matching the form content type
			// declared below.
			@Override
			protected Map<String, String> getParams(){
				//Posting params
				Map<String, String> params = new HashMap<>();
				params.put("user_id", userId);
				return params;
			}

			@Override
			public String getBodyContentType(){
				return "application/x-www-form-urlencoded; charset=UTF-8";
			}
		};
		strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		RequestQueue requestQueue = Utils.getRequestQueue(context);
		requestQueue.add(strReq);
	}
}
