package com.lanrenex.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcast extends BroadcastReceiver {
    public static final int TUNER_NOTIFICATION_REQUEST = 1;
    /**
     * Same value as the literal request code BootReceiver passes when it schedules this receiver.
     */
    public static final int mRequestCode = 500;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
