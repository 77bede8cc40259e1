/*
 * selectedItem must be a valid index into NewsFragment.newsItem.content before this fragment is
 * created, since get throws otherwise. The root view takes focus so its key listener sees the back
 * key. Releasing back swaps in a new NewsFragment with the News title, because MainActivity
 * ignores back while this fragment is shown.
 */
package com.ixlalin.news;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlalin.MainActivity;
import com.ixlalin.R;
import com.squareup.picasso.Picasso;

/**
 * Shows the news item at selectedItem of the list NewsFragment loaded.
 */
public class NewsReadFragment extends Fragment {
    public static int selectedItem = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_news_read, container, false);
        NewsItem.Content content = NewsFragment.newsItem.content.get(selectedItem);
        ((TextView) rootView.findViewById(R.id.txtName)).setText(content.title);
        ((TextView) rootView.findViewById(R.id.txtDescription)).setText(content.description);
        // Only spaces are escaped, e.g. "a b.jpg" becomes "a%20b.jpg"; the placeholder shows while
        // loading and ic_no_found on failure.
        Picasso.with(getActivity())
                .load(content.photo.replace(" ", "%20"))
                .error(R.drawable.ic_no_found)
                .placeholder(R.drawable.ic_loading)
                .into((ImageView) rootView.findViewById(R.id.imageView));

        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Both the down and up events reach the listener, so acting on the up alone keeps
                // one press from acting twice.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    onBackPressed();
                }
                // The event is not consumed, so the activity still receives it as well.
                return false;
            }
        });
        return rootView;
    }

    private void onBackPressed() {
        Fragment fragment = new NewsFragment();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container_body, fragment);
        fragmentTransaction.commit();
        MainActivity.setActionbarTitle(getString(R.string.news));
    }
}
