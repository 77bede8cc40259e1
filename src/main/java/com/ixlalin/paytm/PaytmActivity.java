/*
 * Shows the two-colour HTML title, the current Utils.balance, and a ViewPager of transfer and
 * history tabs linked to a TabLayout. txtBalance is static so setActionBarBalance can refresh it
 * from outside the activity, which works only after onCreate has set it. Back and the toolbar's up
 * arrow both finish the activity.
 */
package com.ixlalin.paytm;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.ixlalin.R;
import com.ixlalin.Utils;

/**
 * Hosts the Paytm transfer form and its history as two tabs.
 */
public class PaytmActivity extends AppCompatActivity {

    public static TextView txtBalance;

    public static void setActionBarBalance(Context context) {
        txtBalance.setText(context.getString(R.string.rupee_symbol) + " " + Utils.balance);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabview);

        TextView txtName = (TextView) findViewById(R.id.txtName);
        // Each half of the word gets its own colour through font tags, which Utils.fromHtml
        // renders.
        txtName.setText(Utils.fromHtml("<font color='#052C72'>Pay</font><font color='#01BAF2'>tm</font> Transfer"));
        txtBalance = (TextView) findViewById(R.id.txtBalance);
        setActionBarBalance(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // One instance of each, made once per onCreate; getItem returns these same objects, and
        // positions 0 and 1 match the titles array.
        final Fragment[] fragments = {new PaytmTransferFragment(), new PaytmHistoryFragment()};
        final String[] titles = {"Transfer Coin", "History"};
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        // Only the extra's presence counts, whatever its value; it opens History at index 1. This
        // runs before the tabs are linked, so the selected tab follows the pager.
        if (getIntent().hasExtra("isPointTransfer")) {
            viewPager.setCurrentItem(1);
        }
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
