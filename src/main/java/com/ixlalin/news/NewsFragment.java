/*
 * Lists news items fetched with a Volley POST to APIConstant.API_NEWS and parsed by Gson into the
 * static newsItem. Because that cache is static, a recreated fragment reuses its rows and only
 * refetches on pull-to-refresh. onCreateView also adds a banner ad, registers a screen on/off
 * receiver and starts a HomeWatcher that clears Utils.isClickable on home presses; onDestroyView
 * undoes both registrations, so the two methods must stay paired. Tapping an item stores its
 * position in NewsReadFragment.selectedItem and swaps in NewsReadFragment, and the back key swaps
 * in EarnMoreFragment.
 */
package com.ixlalin.news;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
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
import com.ixlalin.earnmore.EarnMoreFragment;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"StatementWithEmptyBody", "deprecation", "unused"})
public class NewsFragment extends Fragment{
	private ListView listView;
	private TextView txtNoItemFound;
	// Static, so parsed content outlives this fragment instance; onCreateView only requests data
	// when this holds no rows, and a failed parse can leave it null.
	public static NewsItem newsItem = new NewsItem();
	// Registered on each onCreateView and unregistered in onDestroyView; unregistering a receiver
	// that is not registered throws IllegalArgumentException.
	private BroadcastReceiver mReceiver = new ScreenReceiver();
	private HomeWatcher mHomeWatcher;

	public NewsFragment(){
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_news, container, false);
		ImageView imgMainBanner = (ImageView)rootView.findViewById(R.id.imageView);
		// INVISIBLE rather than GONE keeps the banner's space in the layout when ads are
		// clickable.
		if(Utils.isAdsClickable){
			imgMainBanner.setVisibility(View.INVISIBLE);
		}else{
			imgMainBanner.setVisibility(View.VISIBLE);
		}
		imgMainBanner.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
			}
		});
		FloatingActionButton fab = (FloatingActionButton)rootView.findViewById(R.id.fab);
		fab.setVisibility(View.GONE);
		fab.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
			}
		});
		// Any exception while reading the first banner id or building the ad is printed, and the
		// fragment carries on without an ad.
		if(Utils.bannerIds != null){
			try{
				AdRequest adRequest = new AdRequest.Builder()
						.build();
				AdView mAdView = new AdView(getActivity());
				mAdView.setAdSize(AdSize.BANNER);
				mAdView.setAdUnitId(Utils.bannerIds.getString(0));
				if(mAdView.getAdSize() != null || mAdView.getAdUnitId() != null){
					mAdView.loadAd(adRequest);
				}
				LinearLayout layAdView = (LinearLayout)rootView.findViewById(R.id.adView);
				layAdView.addView(mAdView);
				// Keeps Utils.isClickedOnFullScreen true only while the ad's overlay is open.
				mAdView.setAdListener(new AdListener(){
					@Override
					public void onAdOpened(){
						super.onAdOpened();
						Utils.isClickedOnFullScreen = true;
					}

					@Override
					public void onAdClosed(){
						super.onAdClosed();
						Utils.isClickedOnFullScreen = false;
					}
				});
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		// Screen on/off broadcasts reach only receivers registered at runtime, so this filter is
		// registered here in code.
		final IntentFilter mFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		mFilter.addAction(Intent.ACTION_SCREEN_OFF);
		getActivity().registerReceiver(mReceiver, mFilter);
		// Passes the current time in epoch milliseconds.
		Utils.setTimer(getActivity(), Calendar.getInstance().getTimeInMillis());
		// Set true on every view creation; the HomeWatcher callbacks below set it back to false.
		Utils.isClickable = true;

		mHomeWatcher = new HomeWatcher(getActivity());
		mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener(){
			@Override
			public void onHomePressed(){
				Utils.isClickable = false;
			}

			@Override
			public void onHomeLongPressed(){
				Utils.isClickable = false;
			}
		});
		// Stopped in onDestroyView, so each view creation starts exactly one watch.
		mHomeWatcher.startWatch();
		txtNoItemFound = (TextView)rootView.findViewById(R.id.txtNoItemFound);
		txtNoItemFound.setVisibility(View.GONE);
		listView = (ListView)rootView.findViewById(R.id.listView);
		final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_layout);
		swipeRefreshLayout.setRefreshing(false);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			@Override
			public void onRefresh(){
				// The swipe spinner is cleared at once because getNewsData shows its own progress
				// dialog.
				swipeRefreshLayout.setRefreshing(false);
				if(Utils.isNetworkAvailable(getActivity())){
					getNewsData(APIConstant.API_NEWS);
				}else{
					Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
				}
			}
		});

		if(Utils.isNetworkAvailable(getActivity())){
			// Refetches only when the cache is null or empty; otherwise the cached rows are shown
			// without a request.
			if(newsItem == null || newsItem.content == null || newsItem.content.size() == 0){
				getNewsData(APIConstant.API_NEWS);
			}else{
				setAdapter();
			}
		}else{
			Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
		}

		//Start Back Stack Here
		rootView.setFocusableInTouchMode(true);
		// The root view needs focus in touch mode for the key listener below to receive the back
		// key.
		rootView.requestFocus();
		rootView.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event){
				// Acting only on ACTION_UP gives one navigation per press, and returning false
				// leaves the event unconsumed for the activity.
				if(event.getAction() == KeyEvent.ACTION_UP){
					if(keyCode == KeyEvent.KEYCODE_BACK){
						onBackPressed();
					}
				}
				return false;
			}
		});
		//End Back Stack Here
		return rootView;
	}

	//On Back Stack Pressed Here
	private void onBackPressed(){
		// Replaces the content without adding to the back stack, then sets the title and resets
		// MainActivity.selectedItem to -1.
		Fragment fragment = new EarnMoreFragment();
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.container_body, fragment);
		fragmentTransaction.commit();
		MainActivity.setActionbarTitle(getString(R.string.nav_item_earn_more));
		MainActivity.selectedItem = -1;
	}

	private void setAdapter(){
		// Builds a fresh adapter over whatever newsItem.content is at call time, so each
		// successful fetch replaces the whole list.
		NewsAdapter newsAdapter = new NewsAdapter(newsItem.content);
		listView.setAdapter(newsAdapter);
	}

	private class NewsAdapter extends BaseAdapter{
		private ArrayList<NewsItem.Content> dataArrayList;

		private NewsAdapter(ArrayList<NewsItem.Content> dataArrayList){
			this.dataArrayList = dataArrayList;
		}

		@Override
		public int getCount(){
			return dataArrayList.size();
		}

		@Override
		public Object getItem(int pos){
			return dataArrayList.get(pos);
		}

		@Override
		public long getItemId(int pos){
			return pos;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent){
			ViewHolder viewHolder;
			// Inflates and caches child views only for a new row; recycled rows reuse the holder
			// stored in the tag.
			if(convertView == null){
				convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_news, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.linearLayout = (LinearLayout)convertView.findViewById(R.id.linearLayout);
				viewHolder.txtHeader = (TextView)convertView.findViewById(R.id.txtName);
				viewHolder.txtHeader.setSingleLine(true);
				viewHolder.txtHeader.setSelected(true);
				viewHolder.txtHeader.setEllipsize(TextUtils.TruncateAt.END);
				viewHolder.txtDescription = (TextView)convertView.findViewById(R.id.txtDescription);
				viewHolder.txtDescription.setMaxLines(2);
				viewHolder.imageView = (ImageView)convertView.findViewById(R.id.imageView);
				// The thumbnail is a square one fifth of the screen width, e.g. 1080 px wide gives
				// 216 × 216.
				viewHolder.imageView.getLayoutParams().width = Utils.screenWidth / 5;
				viewHolder.imageView.getLayoutParams().height = Utils.screenWidth / 5;
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			viewHolder.txtHeader.setText(dataArrayList.get(position).title);
			viewHolder.txtDescription.setText(dataArrayList.get(position).description);
			// Re-attached on every getView so a recycled row's listener captures its current
			// position instead of an old one.
			viewHolder.linearLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					// Must be set before NewsReadFragment is created and committed, since the
					// position is passed only through this static field.
					NewsReadFragment.selectedItem = position;
					Fragment fragment = new NewsReadFragment();
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.replace(R.id.container_body, fragment);
					fragmentTransaction.commit();
				}
			});
			Picasso.with(getActivity())
					.load(dataArrayList.get(position).photo.replace(" ", "%20"))
					.error(R.drawable.ic_no_found)
					.placeholder(R.drawable.ic_loading)
					.into(viewHolder.imageView);
			return convertView;
		}
	}

	private class ViewHolder{
		private LinearLayout linearLayout;
		private TextView txtHeader, txtDescription;
		private ImageView imageView;
	}

	// Overwrites the static cache before validating it, so a bad reply replaces good data; on
	// failure the list keeps its old adapter and only the empty-state text is shown.
	private void parseNewsResponse(String jsonResp){
		try{
			Gson gson = new Gson();
			newsItem = gson.fromJson(jsonResp, NewsItem.class);
			// A "success" reply with an empty content list still binds an empty adapter and hides
			// the empty-state text.
			if(newsItem == null || newsItem.content == null || !newsItem.status.equals("success")){
				txtNoItemFound.setVisibility(View.VISIBLE);
			}else{
				setAdapter();
				txtNoItemFound.setVisibility(View.GONE);
			}
		}catch(Exception ex){
			txtNoItemFound.setVisibility(View.VISIBLE);
			ex.printStackTrace();
			Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
		}
	}

	// Shows a translucent progress dialog and posts the user id; the success path hands the body
	// to parseNewsResponse, and network errors show the generic error dialog.
	private void getNewsData(String newsURL){
		final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setContentView(R.layout.custom_progress_dialog);
		progressDialog.setCancelable(Utils.isDialogCancelable);
		if(progressDialog.getWindow() != null){
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		}
		progressDialog.show();
		StringRequest strReq = new StringRequest(Request.Method.POST, newsURL, new Response.Listener<String>(){
			@Override
			public void onResponse(String response){
				// Dismissed first in both listeners, so the dialog closes however the request
				// ends.
				progressDialog.dismiss();
				parseNewsResponse(response);
			}
		},
		new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error){
				progressDialog.dismiss();
				Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
			}
		}){
			@Override
			protected Map<String, String> getParams(){
				//Posting params
				Map<String, String> params = new HashMap<>();
				// Sends the user id held in Utils.userId.
				params.put("user_id", Utils.userId);
				return params;
			}

			@Override
			public String getBodyContentType(){
				return "application/x-www-form-urlencoded; charset=UTF-8";
			}
		};
		// Timeout, retry count and backoff keep Volley's defaults.
		strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		// The app's one request queue serves every call.
		RequestQueue requestQueue = Utils.getRequestQueue(getActivity());
		requestQueue.add(strReq);
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		getActivity().unregisterReceiver(mReceiver);
		mHomeWatcher.stopWatch();
	}
}
