/*
 * onCreateView registers this fragment as click listener on every id in ENTRIES, and onClick maps
 * the tapped id to a destination. Five entries start activities on top of MainActivity. News and
 * about instead replace this fragment in container_body through showFragment, which also sets the
 * toolbar title and MainActivity.selectedItem.
 */
package com.ixlalin.earnmore;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlalin.AboutFragment;
import com.ixlalin.MainActivity;
import com.ixlalin.R;
import com.ixlalin.Utils;
import com.ixlalin.international_transfer.TransferPointDetailActivity;
import com.ixlalin.network.AdvanceNetworkActivity;
import com.ixlalin.news.NewsFragment;
import com.ixlalin.paytm.PaytmActivity;
import com.ixlalin.task.ViewTaskActivity;
import com.ixlalin.wallet.WalletActivity;

/**
 * The home screen: one entry for each screen of the app.
 */
public class EarnMoreFragment extends Fragment implements View.OnClickListener {
    /**
     * Each id must exist in fragment_earn_more, since findViewById would return null and
     * setOnClickListener would throw; an id missing from this list gets no listener.
     */
    private static final int[] ENTRIES = {R.id.txtTask, R.id.txtWallet, R.id.txtNews, R.id.txtInternationalTransfer,
            R.id.txtPaytm, R.id.txtNetwork, R.id.txtAbout};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_earn_more, container, false);
        for (int id : ENTRIES) {
            rootView.findViewById(id).setOnClickListener(this);
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.txtTask) {
            startActivity(new Intent(getActivity(), ViewTaskActivity.class));
        } else if (id == R.id.txtWallet) {
            startActivity(new Intent(getActivity(), WalletActivity.class));
        } else if (id == R.id.txtNews) {
            showFragment(new NewsFragment(), R.string.news, 2);
        } else if (id == R.id.txtInternationalTransfer) {
            startActivity(new Intent(getActivity(), TransferPointDetailActivity.class));
        } else if (id == R.id.txtPaytm) {
            startActivity(new Intent(getActivity(), PaytmActivity.class));
        } else if (id == R.id.txtNetwork) {
            // The network screen needs both extras: its title and the signed-in user's id, which
            // it reads from the extras in its onCreate.
            Intent intent = new Intent(getActivity(), AdvanceNetworkActivity.class);
            intent.putExtra("name", getString(R.string.my_network));
            intent.putExtra("user_id", Utils.userId);
            startActivity(intent);
        } else if (id == R.id.txtAbout) {
            showFragment(new AboutFragment(), R.string.about, 6);
        }
    }

    /**
     * Replaces without adding to the back stack, so back on the new fragment is left to that
     * fragment and MainActivity rather than to the fragment manager.
     */
    private void showFragment(Fragment fragment, int title, int item) {
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container_body, fragment).commit();
        MainActivity.setActionbarTitle(getString(title));
        MainActivity.selectedItem = item;
    }
}
