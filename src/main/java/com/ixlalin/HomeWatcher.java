/*
 * Turns the system's close-system-dialogs broadcast into listener calls between startWatch and
 * stopWatch, reading its "reason" extra. Any other reason, a missing reason or no listener set
 * means the broadcast is ignored. The listener is read on each broadcast, so it may be set or
 * replaced at any time. stopWatch must follow startWatch on the same context, because
 * unregistering a receiver that isn't registered throws IllegalArgumentException.
 */
package com.ixlalin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when the user leaves through the home key ("homekey") or opens the recent
 * apps ("recentapps"), which the system announces by closing its dialogs.
 */
public class HomeWatcher {
    private Context mContext;
    private OnHomePressedListener mListener;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra("reason");
            if (mListener == null || reason == null) {
                return;
            }
            if (reason.equals("homekey")) {
                mListener.onHomePressed();
            } else if (reason.equals("recentapps")) {
                mListener.onHomeLongPressed();
            }
        }
    };

    public HomeWatcher(Context context) {
        mContext = context;
    }

    public void setOnHomePressedListener(OnHomePressedListener listener) {
        mListener = listener;
    }

    public void startWatch() {
        mContext.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    public void stopWatch() {
        mContext.unregisterReceiver(mReceiver);
    }

    public interface OnHomePressedListener {
        void onHomePressed();

        void onHomeLongPressed();
    }
}
