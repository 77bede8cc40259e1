/*
 * Tests the News fragment. The list loads three items, and each row shows a title, a description
 * and an image that Picasso loads, with a placeholder on failure. Tapping a row opens
 * NewsReadFragment, and Back returns to the list. The swipe-refresh listener is invoked directly,
 * and the test checks that the adapter is replaced and that the request-thread count ends where it
 * began. Other tests cover a refused reply, which shows the empty state, and a missing connection,
 * which shows the internet error dialog.
 */
package com.ixlalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixlalin.news.NewsFragment;
import com.ixlalin.news.NewsReadFragment;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    /**
     * Reads the resource id the drawable was created from through Robolectric's shadow, or 0 when
     * no drawable is set.
     */
    private static int resId(ImageView imageView) {
        return imageView.getDrawable() == null ? 0 : shadowOf(imageView.getDrawable()).getCreatedFromResId();
    }

    private static ListView newsList(MainActivity main) {
        // The fragment fills the list after the reply arrives, so null stands for not ready until
        // the view exists and has an adapter.
        return AppRun.until(() -> {
            ListView list = (ListView) main.findViewById(R.id.listView);
            return list != null && list.getAdapter() != null ? list : null;
        });
    }

    @Test
    public void newsListsItemsOpensOneAndReturns() throws Exception {
        MainActivity main = AppRun.start("1", "9876543210");
        AppRun.tap(main, R.id.txtNews);
        ListView list = newsList(main);
        assertEquals(3, list.getAdapter().getCount());
        // Builds the row straight from the adapter, so no layout pass of the list is needed.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Paytm transfers are open", AppRun.text(row, R.id.txtName));
        assertTrue(AppRun.text(row, R.id.txtDescription).startsWith("Verify your mobile number once"));
        ImageView missing = (ImageView) row.findViewById(R.id.imageView);
        ImageView photo = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.imageView);
        // The first item's photo comes from the server; the second's is missing there, so after
        // Picasso's retries (half a second apart) its error placeholder shows.
        AppRun.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return resId(missing) == R.drawable.ic_no_found;
        });
        // A downloaded photo ends up as a bitmap drawable rather than either placeholder resource.
        assertTrue(photo.getDrawable() instanceof BitmapDrawable);
        assertNotEquals(R.drawable.ic_loading, resId(photo));
        assertNotEquals(R.drawable.ic_no_found, resId(photo));

        // The row's inner layout carries the click handler that opens the reading fragment.
        row.findViewById(R.id.linearLayout).performClick();
        AppRun.idle();
        assertTrue(shown(main) instanceof NewsReadFragment);
        View read = shown(main).getView();
        assertEquals("Paytm transfers are open", AppRun.text(read, R.id.txtName));
        assertTrue(AppRun.text(read, R.id.txtDescription).startsWith("Verify your mobile number once"));

        AppRun.pressBack(main);
        assertTrue(shown(main) instanceof NewsFragment);
        // Kept so the test can tell whether the refresh replaced the adapter.
        ListAdapter before = newsList(main).getAdapter();
        assertEquals(3, before.getCount());

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout);
        // SwipeRefreshLayout keeps its listener in a private field and no pull gesture is
        // simulated, so the listener is fetched by reflection and called as a pull would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Thread count before the refresh; an equal count afterwards means the refresh's request
        // thread has ended.
        long threads = AppRun.requestThreads();
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        AppRun.until(() -> newsList(main).getAdapter() != before);
        assertNotSame(before, newsList(main).getAdapter());
        assertEquals(3, newsList(main).getAdapter().getCount());
        assertEquals(threads, AppRun.requestThreads());
    }

    @Test
    public void refusedReplyShowsNoItemFound() {
        // User "99" with an empty mobile number gets a refused reply from the server.
        MainActivity main = AppRun.start("99", "");
        AppRun.tap(main, R.id.txtNews);
        AppRun.until(() -> main.findViewById(R.id.txtNoItemFound).getVisibility() == View.VISIBLE);

        // An empty reply parses to no news at all; the screen opens again and asks anew.
        NewsFragment.newsItem = null;
        AppRun.pressBack(main);
        AppRun.tap(main, R.id.txtNews);
        AppRun.until(() -> main.findViewById(R.id.txtNoItemFound).getVisibility() == View.VISIBLE);
    }

    @Test
    public void noNetworkShowsTheInternetError() {
        MainActivity main = AppRun.start("1", "9876543210");
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the fragment shows the internet error dialog instead of loading.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AppRun.tap(main, R.id.txtNews);
        assertEquals(Utils.internetErrorTitle, AppRun.text(AppRun.dialogWith(R.id.txtOkay).getWindow().getDecorView(), R.id.txtTitle));
    }
}
