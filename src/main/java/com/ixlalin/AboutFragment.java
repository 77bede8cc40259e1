package com.ixlalin;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ixlalin.earnmore.EarnMoreFragment;

import java.util.Calendar;

public class AboutFragment extends Fragment {
    /**
     * Created with the fragment and registered for screen on/off broadcasts in initAds. It must be
     * unregistered exactly once per registration, which onDestroyView does.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    private HomeWatcher mHomeWatcher;

    /**
     * Runs once from onCreateView, before the text fields are filled. Besides the ad, it starts
     * the click-tracking state that onDestroyView tears down.
     */
    private void initAds(View rootView)
    {
        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
        // The image is hidden when ads are clickable and shown otherwise. Its click listener and
        // the FAB's listener are empty, so neither reacts to taps.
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

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
            }
        });

        // With no banner IDs loaded, the banner is skipped entirely, but the receiver, timer and
        // home watcher below still start.
        if (Utils.bannerIds != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView adView = new AdView(getActivity());
                adView.setAdSize(AdSize.BANNER);
                // Uses the sixth entry (index 5) of Utils.bannerIds. If that entry is missing, the
                // catch below logs the error and the banner is never added.
                adView.setAdUnitId(Utils.bannerIds.getString(5));
                // The banner loads when either the size or the unit ID is set; the size is always
                // set just above, so in practice it always loads.
                if (adView.getAdSize() != null || adView.getAdUnitId() != null)
                    adView.loadAd(adRequest);

                LinearLayout adContainer = (LinearLayout) rootView.findViewById(R.id.adView);
                adContainer.addView(adView);

                // Utils.isClickedOnFullScreen stays true from the moment the ad opens until it
                // closes, so other code can tell the user left through the ad.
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
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered against the hosting activity. If onCreateView runs again without
        // onDestroyView in between, a second registration of the same receiver would be made.
        getActivity().registerReceiver(mReceiver, filter);
        Utils.setTimer(getActivity(), Calendar.getInstance().getTimeInMillis());
        Utils.isClickable = true;
        // Leaving via the home button makes the screen no longer clickable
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

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        initAds(rootView);
        TextView txtName = (TextView) rootView.findViewById(R.id.txtName);
        txtName.setText(getString(R.string.app_name));

        TextView txtWebsite = (TextView) rootView.findViewById(R.id.txtWebsite);
        txtWebsite.setVisibility(View.GONE);

        TextView txtVersion = (TextView) rootView.findViewById(R.id.txtVersion);
        try {
            PackageManager packageManager = getActivity().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
            txtVersion.setText("Version " + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // The fallback text is used only when the package manager cannot find this app's own
            // package.
            txtVersion.setText("Version 1.0.0");
        }

        TextView txtCompanyName = (TextView) rootView.findViewById(R.id.txtCompanyName);
        txtCompanyName.setText("\u00A9" + "2016-2017 " + getString(R.string.app_name));
        TextView txtRights = (TextView) rootView.findViewById(R.id.txtRights);
        txtRights.setText("All Rights Reserved.");

        ImageView imageView1 = (ImageView) rootView.findViewById(R.id.imageView1);
        // Width and height are both a quarter of the screen height, so the image is square; for
        // example, a 1920-pixel-tall screen gives 480 by 480.
        imageView1.getLayoutParams().height = Utils.screenHeight / 4;
        imageView1.getLayoutParams().width = Utils.screenHeight / 4;

        // Focus is needed or the key listener below never receives the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on key release, so one press navigates once. Returning false lets the
                // back event continue to other handlers after the fragment swap.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    onBackPressed();
                }
                return false;
            }
        });

        return rootView;
    }

    /**
     * Replaces the whole container_body content with a new EarnMoreFragment rather than popping
     * the back stack. selectedItem is set to -1 so no drawer entry stays marked.
     */
    private void onBackPressed()
    {
        Fragment fragment = new EarnMoreFragment();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container_body, fragment);
        fragmentTransaction.commit();
        MainActivity.setActionbarTitle(getString(R.string.nav_item_earn_more));
        MainActivity.selectedItem = -1;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registerReceiver call in initAds; unregistering a receiver that was never
        // registered would throw.
        getActivity().unregisterReceiver(mReceiver);
        mHomeWatcher.stopWatch();
    }
}
