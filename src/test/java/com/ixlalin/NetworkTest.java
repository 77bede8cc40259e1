package com.ixlalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.ixlalin.network.AdvanceNetworkActivity;
import com.ixlalin.utils.TextDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    private static AdvanceNetworkActivity openMyNetwork(String userId, String mobileNo) {
        MainActivity main = AppRun.start(userId, mobileNo);
        AppRun.tap(main, R.id.txtNetwork);
        return AppRun.next(AdvanceNetworkActivity.class);
    }

    /** The members' rows, laid out as on a screen. */
    private static RecyclerView members(AdvanceNetworkActivity network, int count) {
        RecyclerView list = AppRun.until(() -> {
            RecyclerView l = (RecyclerView) network.findViewById(R.id.recyclerView);
            return l.getAdapter() != null ? l : null;
        });
        assertEquals(count, list.getAdapter().getItemCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void myNetworkListsMembersAndOpensTheirNetworks() {
        AdvanceNetworkActivity network = openMyNetwork("1", "9876543210");
        assertEquals("My Network", AppRun.text(network, R.id.txtName));
        RecyclerView list = members(network, 2);
        View priya = list.getChildAt(0);
        View sunita = list.getChildAt(1);
        assertEquals("Priya Sharma", AppRun.text(priya, R.id.txtName));
        assertTrue(AppRun.text(priya, R.id.txtStatus).matches("This User is +Active"));
        assertTrue(((ImageView) priya.findViewById(R.id.imgTotal)).getDrawable() instanceof TextDrawable);
        assertEquals("Sunita Devi", AppRun.text(sunita, R.id.txtName));
        assertTrue(AppRun.text(sunita, R.id.txtStatus).matches("This User is +Block"));

        sunita.findViewById(R.id.rowNetworkList).performClick();
        AppRun.idle();
        assertNull(AppRun.started());

        priya.findViewById(R.id.rowNetworkList).performClick();
        AdvanceNetworkActivity priyas = AppRun.next(AdvanceNetworkActivity.class);
        assertEquals("Priya Sharma", AppRun.text(priyas, R.id.txtName));
        RecyclerView below = members(priyas, 2);
        assertEquals("Amit Singh", AppRun.text(below.getChildAt(0), R.id.txtName));
        assertTrue(AppRun.text(below.getChildAt(0), R.id.txtStatus).matches("This User is +Pending"));
        assertEquals("Deepak Verma", AppRun.text(below.getChildAt(1), R.id.txtName));
    }

    @Test
    public void userWithoutMembersSeesNoItemFound() {
        AdvanceNetworkActivity network = openMyNetwork("4", "9090909090");
        AppRun.until(() -> network.findViewById(R.id.txtNoItemFound).getVisibility() == View.VISIBLE);
    }
}
