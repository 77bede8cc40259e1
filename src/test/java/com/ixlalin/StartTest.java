package com.ixlalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.ixlalin.earnmore.EarnMoreFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void initReachesMainActivityWithTitleAndBalance() {
        MainActivity main = AppRun.start("1", "9876543210");
        assertTrue(Init.API_PATH.startsWith("http://127.0.0.1:"));
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.container_body);
        assertTrue(home instanceof EarnMoreFragment);
        assertEquals("Earn More", AppRun.text(main, R.id.txtName));
        assertEquals("\u20B9 1,250", AppRun.text(main, R.id.txtBalance));
    }
}
