/*
 * Robolectric tests of the task screen opened from MainActivity. An impression task counts down
 * and finishes with RESULT_OK, and pressing back before the end cancels it. An install task's
 * full-screen ad also finishes with RESULT_OK, and a task already done shows a Complete dialog.
 * Every finished screen names its task in the result intent's "task" extra.
 */
package com.ixlalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.ixlalin.task.ViewTaskActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {

    /**
     * Starts the app as the given user and taps the task entry. It then waits until txtMessage is
     * filled, so callers get a screen whose task has loaded.
     */
    private static ViewTaskActivity openTask(String userId, String mobileNo) {
        MainActivity main = AppRun.start(userId, mobileNo);
        AppRun.tap(main, R.id.txtTask);
        ViewTaskActivity task = AppRun.next(ViewTaskActivity.class);
        AppRun.until(() -> !AppRun.text(task, R.id.txtMessage).isEmpty());
        return task;
    }

    /**
     * A finished task screen must be finishing, carry the given result code and name the task in
     * the result intent.
     */
    private static void assertResult(ViewTaskActivity task, int resultCode, String taskName) {
        assertTrue(task.isFinishing());
        assertEquals(resultCode, shadowOf(task).getResultCode());
        assertEquals(taskName, shadowOf(task).getResultIntent().getStringExtra("task"));
    }

    @Test
    public void impressionCountsDownThenEndsWithResultOk() {
        MainActivity main = AppRun.start("1", "9876543210");
        // Wall-clock time is read before the tap, so the check below measures the real time until
        // the first tick is shown.
        long opened = System.currentTimeMillis();
        AppRun.tap(main, R.id.txtTask);
        ViewTaskActivity task = AppRun.next(ViewTaskActivity.class);
        AppRun.until(() -> !AppRun.text(task, R.id.txtTimer).isEmpty());
        // The first tick of a 30 second countdown keeps the screen answering.
        assertTrue(System.currentTimeMillis() - opened < 4000);
        assertEquals(View.VISIBLE, task.findViewById(R.id.layoutTimer).getVisibility());
        // After 28 simulated seconds of the 30 second countdown the timer reads "01", and 3 more
        // seconds pass its end and finish the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(28));
        assertEquals("01", AppRun.text(task, R.id.txtTimer));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertResult(task, Activity.RESULT_OK, "impression");
    }

    @Test
    public void backBeforeTheEndCancelsTheImpression() {
        ViewTaskActivity task = openTask("1", "9876543210");
        task.onBackPressed();
        assertResult(task, Activity.RESULT_CANCELED, "impression");
    }

    @Test
    public void installOpensTheFullScreenAdWhichMarksTheTaskClicked() {
        // User 4 gets an install task, so the full-screen button is shown. Tapping it finishes the
        // screen with RESULT_OK and task "install".
        ViewTaskActivity task = openTask("4", "9090909090");
        assertEquals(View.VISIBLE, task.findViewById(R.id.txtFullScreen).getVisibility());
        AppRun.tap(task, R.id.txtFullScreen);
        assertResult(task, Activity.RESULT_OK, "install");
    }

    @Test
    public void completedTaskShowsTheCompleteDialog() {
        // Posting a click records the package among user 2's installed packages, so an install
        // task reads as complete. If the package was already credited, the click fails but the
        // package is still listed, so the outcome does not depend on test order.
        AppRun.call("click", "user_id", "2", "click_status", "1", "package_name", "com.example.chess", "wifi_status", "0");
        ViewTaskActivity task = openTask("2", "9123456780");
        // On a completed task, tapping imageView1 opens a dialog titled Complete that repeats the
        // message shown on the screen.
        AppRun.tap(task, R.id.imageView1);
        View dialog = AppRun.dialogWith(R.id.txtOkay).getWindow().getDecorView();
        assertEquals("Complete", AppRun.text(dialog, R.id.txtTitle));
        assertEquals(AppRun.text(task, R.id.txtMessage), AppRun.text(dialog, R.id.txtMessage));
    }
}
