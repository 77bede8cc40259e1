/*
 * Tests the My Network screen. It opens the screen from MainActivity for a given user and waits
 * for the member list's adapter. The rows are laid out at a fixed size, then names, status texts
 * and each row's count badge are checked, the badge by drawing it into a bitmap. Native graphics
 * mode is what lets drawing produce real pixels. An active member's row opens that member's own
 * network, a blocked member's row starts nothing, and a user with no members sees the empty-state
 * text.
 */
package com.ixlalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixlalin.network.AdvanceNetworkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkTest {

    private static AdvanceNetworkActivity openMyNetwork(String userId, String mobileNo) {
        MainActivity main = AppRun.start(userId, mobileNo);
        AppRun.tap(main, R.id.txtNetwork);
        return AppRun.next(AdvanceNetworkActivity.class);
    }

    /** The members' rows, laid out as on a screen. */
    private static RecyclerView members(AdvanceNetworkActivity network, int count) {
        // The list is filled asynchronously, so a RecyclerView without an adapter counts as not
        // ready and yields null.
        RecyclerView list = AppRun.until(() -> {
            RecyclerView l = (RecyclerView) network.findViewById(R.id.recyclerView);
            return l.getAdapter() != null ? l : null;
        });
        assertEquals(count, list.getAdapter().getItemCount());
        // RecyclerView creates its child views only during layout; a 480 by 800 pass is what makes
        // getChildAt return the first rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Draws a row's count badge as the screen shows it: a round of the colour with the count in white. */
    private static void assertBadge(View row, int colorId) {
        View badge = row.findViewById(R.id.imgTotal);
        // The badge side is a sixth of Utils.screenWidth, for example 80 px for a width of 480;
        // the width check fails unless the row sized the badge from the same value.
        int size = Utils.screenWidth / 6;
        assertEquals(size, badge.getWidth());
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        badge.draw(new Canvas(bitmap));
        int color = ContextCompat.getColor(row.getContext(), colorId);
        // Samples the top centre at y = size/8 (10 px for an 80 px badge). That point is inside
        // the round but above the digits, so it reads the fill and not the white text.
        int fill = bitmap.getPixel(size / 2, size / 8);
        // Compares only alpha and blue, each within 2 levels, which allows for antialiasing.
        assertTrue(Math.abs(Color.alpha(fill) - Color.alpha(color)) < 3 && Math.abs(Color.blue(fill) - Color.blue(color)) < 3);
        // The corner lies outside a circle, so it staying transparent shows the badge is round
        // rather than a filled square.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(0, 0));
        int white = 0;
        // Counts pure white pixels in the middle half of the badge; any at all shows the count was
        // drawn.
        for (int x = size / 4; x < size * 3 / 4; x++) {
            for (int y = size / 4; y < size * 3 / 4; y++) {
                white += bitmap.getPixel(x, y) == Color.WHITE ? 1 : 0;
            }
        }
        assertTrue(white > 0);
    }

    @Test
    public void myNetworkListsMembersAndOpensTheirNetworks() {
        AdvanceNetworkActivity network = openMyNetwork("1", "9876543210");
        assertEquals("My Network", AppRun.text(network, R.id.txtName));
        RecyclerView list = members(network, 2);
        View priya = list.getChildAt(0);
        View sunita = list.getChildAt(1);
        assertEquals("Priya Sharma", AppRun.text(priya, R.id.txtName));
        // " +" accepts one or more spaces between the words, since the row may pad the status.
        assertTrue(AppRun.text(priya, R.id.txtStatus).matches("This User is +Active"));
        assertBadge(priya, R.color.colorPrimary);
        assertEquals("Sunita Devi", AppRun.text(sunita, R.id.txtName));
        assertTrue(AppRun.text(sunita, R.id.txtStatus).matches("This User is +Block"));
        assertBadge(sunita, R.color.colorPrimary55);

        sunita.findViewById(R.id.rowNetworkList).performClick();
        AppRun.idle();
        // A blocked member's row starts no activity.
        assertNull(AppRun.started());

        priya.findViewById(R.id.rowNetworkList).performClick();
        AdvanceNetworkActivity priyas = AppRun.next(AdvanceNetworkActivity.class);
        assertEquals("Priya Sharma", AppRun.text(priyas, R.id.txtName));
        // The member's screen shows a different pair of members, so the click passed on which
        // member to show.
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
