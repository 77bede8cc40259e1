/*
 * Shows a two-tab screen for transferring coins through one payout method, with a transfer page
 * and a history page. Static fields hold the chosen method's name, rate, charge, currency and
 * point limits from the launching intent, so other classes can read them without a reference to
 * this activity. txtBalance is also static, so setActionBarBalance can redraw the balance from
 * anywhere. onCreate copies the extras only when isTransferRequest is present, then builds the
 * branded title, the toolbar and the pager, and opens the second tab when isPointTransfer is
 * present. Back, a toolbar tap and the up arrow all just finish the screen.
 */
package com.ixlalin.international_transfer;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlalin.R;
import com.ixlalin.Utils;

import java.util.ArrayList;
import java.util.List;

public class TransferPointActivity extends AppCompatActivity {

    /**
     * Points to the balance view of the most recently created instance and is null until onCreate
     * has run.
     */
    public static TextView txtBalance;
    public static String name, rate, charge, charge_type, currency, point;
    /**
     * Both start at zero and change only when a launch carries isTransferRequest.
     */
    public static int min_point = 0, max_point = 0;
    private TabLayout tabLayout;

    /**
     * Needs onCreate to have run at least once; otherwise txtBalance is null and the call throws.
     */
    public static void setActionBarBalance(Context context) {

        txtBalance.setText(context.getString(R.string.rupee_symbol) + " " + Utils.balance);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabview);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Without this flag the static fields keep the values an earlier launch stored, so a
            // first launch must carry it for name to be non-null below.
            if (bundle.containsKey("isTransferRequest")) {
                name = bundle.getString("name");
                rate = bundle.getString("rate");
                point = bundle.getString("point");
                charge = bundle.getString("charge");
                charge_type = bundle.getString("charge_type");
                currency = bundle.getString("currency");
                // The limits arrive as strings; a missing or non-numeric value makes
                // Integer.parseInt throw NumberFormatException here.
                min_point = Integer.parseInt(bundle.getString("min_point"));
                max_point = Integer.parseInt(bundle.getString("max_point"));
            }
        }
        // Matching is by case-insensitive substring and the first match wins; for example "PayPal
        // Wallet" lowercases to "paypal wallet", misses "paytm" and gets the two-colour PayPal
        // markup, while an unmatched name stays as it is.
        String title = name;
        if (name.toLowerCase().contains("paytm")) {
            title = "<font color='#052C72'>Pay</font><font color='#01BAF2'>tm</font>";
        } else if (name.toLowerCase().contains("bitcoin")) {
            title = "<font color='#F8A84E'>฿</font><font color='#374345'>bitcoin</font>";
        } else if (name.toLowerCase().contains("netteller")) {
            title = "<font color='#83BA3B'>Neteller</font>";
        } else if (name.toLowerCase().contains("paypal")) {
            title = "<font color='#003087'>Pay</font><font color='#32B5ED'>Pal</font>";
        } else if (name.toLowerCase().contains("skrill")) {
            title = "<font color='#862165'>Skrill</font>";
        } else if (name.toLowerCase().contains("perfectmoney")) {
            title = "<font color='#D13040'>Perfect </font><font color='#D13040'>Money</font>";
        }
        // The suffix is added to the markup and to a plain name alike, so "Skrill" becomes the
        // Skrill markup followed by " Transfer".
        title += " Transfer";

        TextView txtName = (TextView) findViewById(R.id.txtName);
        txtName.setText(Utils.fromHtml(title));

        txtBalance = (TextView) findViewById(R.id.txtBalance);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // A tap anywhere on the toolbar and a tap on the up arrow both close the screen.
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

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        // Index 1 is the history page, because setupViewPager adds it second.
        if (bundle != null) {
            if (bundle.containsKey("isPointTransfer")) {
                viewPager.setCurrentItem(1);
            }
        }

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Tabs are built from the adapter set above, and each label comes from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        // Must run after setupWithViewPager, because it walks the tab views that the call creates.
        changeTabsFont();
    }

    private void changeTabsFont() {

        // Expects the TabLayout's first child to be the strip holding one ViewGroup per tab; with
        // any other layout the casts fail.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
            }
        }
    }

    /**
     * Fragments are added in tab order, so position 0 is the transfer form and position 1 the
     * history, and the spaces inside the titles are shown as part of the labels.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        adapter.addFragment(new TransferPointFragment(), "     Transfer Coin       ");
        adapter.addFragment(new TransferPointHistoryFragment(), "History           ");
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Keeps fragments and titles in two parallel lists that only addFragment fills, so one index
     * gives a page and its title; FragmentPagerAdapter keeps the created pages in memory.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
