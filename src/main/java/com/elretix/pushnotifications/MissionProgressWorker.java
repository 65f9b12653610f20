/*
 * Runs as a one-time WorkManager job that keeps the mission progress notification current. doWork
 * reads the times, count, channel and icon from its input Data, then reposts the notification
 * about once a second until the finish time passes or the job is stopped. enqueue packs the same
 * keys, and because the work is unique per name with REPLACE, a newer push for that name cancels
 * the running loop and starts a fresh one. The same name goes into the notification's delete
 * intent, so dismissing it cancels this work.
 */
package com.elretix.pushnotifications;

import android.content.Context;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class MissionProgressWorker extends Worker {

    private static final String TAG = "MissionProgressWorker";

    /** Input data keys */
    public static final String KEY_START_TIME = "start_time";
    public static final String KEY_FINISH_TIME = "finish_time";
    public static final String KEY_MISSION_COUNT = "mission_count";
    public static final String KEY_CHANNEL_ID = "channel_id";
    public static final String KEY_SMALL_ICON = "small_icon";
    public static final String KEY_WORK_NAME = "work_name";

    public MissionProgressWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        Data input = getInputData();

        String startTime = input.getString(KEY_START_TIME);
        String finishTime = input.getString(KEY_FINISH_TIME);
        int missionCount = input.getInt(KEY_MISSION_COUNT, 0);
        String channelId = input.getString(KEY_CHANNEL_ID);
        String smallIcon = input.getString(KEY_SMALL_ICON);
        String workName = input.getString(KEY_WORK_NAME);

        // These are the same fields the router requires; without them no progress can be computed,
        // so the job fails before posting anything.
        if (startTime == null || finishTime == null || missionCount <= 0) {
            Log.e(TAG, "Invalid mission progress data");
            return Result.failure();
        }

        // Defaults for missing optional fields
        if (channelId == null) channelId = "DefaultChannel";
        if (smallIcon == null) smallIcon = "icon_0";

        // isStopped turns true when WorkManager cancels the work, for example through REPLACE or
        // the dismiss receiver, which ends the loop.
        while (!isStopped()) {
            MissionProgressNotificationHelper.showOrUpdateProgressNotification(
                    getApplicationContext(),
                    startTime, finishTime, missionCount,
                    channelId, smallIcon, workName);

            // Checked after posting, so the last pass shows the completion notice before the job
            // returns.
            if (MissionProgressNotificationHelper.allMissionsComplete(finishTime)) {
                return Result.success();
            }

            try {
                // The one-second pause matches the seconds field of the countdown text.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.d(TAG, "Worker interrupted");
                return Result.failure();
            }
        }

        return Result.success();
    }

    /**
     * Starts a mission progress worker with the given parameters.
     * Called from CustomNotificationRouter when a missionProgress notification is received.
     */
    public static void enqueue(Context context, String startTime, String finishTime,
                               int missionCount, String channelId, String smallIcon,
                               String translatedTitle, String translatedBody, String workName) {
        Data input = new Data.Builder()
                .putString(KEY_START_TIME, startTime)
                .putString(KEY_FINISH_TIME, finishTime)
                .putInt(KEY_MISSION_COUNT, missionCount)
                .putString(KEY_CHANNEL_ID, channelId)
                .putString(KEY_SMALL_ICON, smallIcon)
                .putString(KEY_WORK_NAME, workName)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MissionProgressWorker.class)
                .setInputData(input)
                .build();

        // REPLACE cancels any work already running under this name, so only one loop updates the
        // shared notification id for a given name.
        WorkManager.getInstance(context).enqueueUniqueWork(
                workName,
                ExistingWorkPolicy.REPLACE,
                request);
    }
}
