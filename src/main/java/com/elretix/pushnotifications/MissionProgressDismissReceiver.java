/*
 * Cancels the unique WorkManager job named by the broadcast's work_name extra, which stops the
 * repeating progress updates for a dismissed notification; a missing extra does nothing.
 */
package com.elretix.pushnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkManager;

public class MissionProgressDismissReceiver extends BroadcastReceiver {

    public static final String EXTRA_WORK_NAME = "work_name";

    @Override
    public void onReceive(Context context, Intent intent) {
        String workName = intent.getStringExtra(EXTRA_WORK_NAME);
        if (workName != null) {
            WorkManager.getInstance(context).cancelUniqueWork(workName);
        }
    }
}
