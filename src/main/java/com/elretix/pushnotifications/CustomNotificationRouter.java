package com.elretix.pushnotifications;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

/**
 * Routes custom notifications to the appropriate handler based on the type
 * field in the CustomNotificationData JSON of the push payload.
 */
public class CustomNotificationRouter {

    private static final String TAG = "CustomNotificationRouter";

    /**
     * Attempts to route the notification based on CustomNotificationData.type.
     *
     * @param context Application context
     * @param model The push notification model with all payload fields
     * @return true if the notification was handled, false otherwise (fall back to default)
     */
    public static boolean route(Context context, ElreTixFirebaseMessagingService.SCPushNotificationModel model) {
        // A null or blank payload returns false so the caller falls back to the default
        // notification display.
        if (model.CustomNotificationData == null || model.CustomNotificationData.trim().isEmpty()) {
            return false;
        }

        // One Gson instance serves both parses; the same JSON string is read first for its type
        // and then again as the type-specific class.
        Gson gson = new Gson();

        // Parse the type
        CustomNotificationData baseData;
        try {
            baseData = gson.fromJson(model.CustomNotificationData, CustomNotificationData.class);
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse CustomNotificationData JSON", e);
            return false;
        }

        if (baseData == null || baseData.type == null || baseData.type.trim().isEmpty()) {
            Log.w(TAG, "CustomNotificationData missing 'type' field");
            return false;
        }

        // Matching is exact and case-sensitive; any other type value is logged and falls back to
        // default handling.
        switch (baseData.type) {
            case "missionProgress":
                return handleMissionProgress(context, model, gson);

            default:
                Log.w(TAG, "Unknown custom notification type: " + baseData.type);
                return false;
        }
    }

    private static boolean handleMissionProgress(Context context,
            ElreTixFirebaseMessagingService.SCPushNotificationModel model, Gson gson) {
        MissionProgressData data;
        try {
            data = gson.fromJson(model.CustomNotificationData, MissionProgressData.class);
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse MissionProgressData", e);
            return false;
        }

        // Gson leaves missionCount at 0 when the JSON has no such field, so this check also
        // rejects a missing count.
        if (data == null || data.startTime == null || data.finishTime == null || data.missionCount <= 0) {
            Log.w(TAG, "MissionProgressData missing required fields");
            return false;
        }

        // The name is keyed by NotificationId, so a repeat push with the same id replaces the
        // running worker. Pushes without an id all share "mission_progress_default".
        String workName = "mission_progress_" + (model.NotificationId != null && !model.NotificationId.isEmpty() ? model.NotificationId : "default");

        MissionProgressWorker.enqueue(
                context,
                data.startTime,
                data.finishTime,
                data.missionCount,
                model.ChannelId,
                model.SmallIcon,
                model.TranslatedTitle,
                model.TranslatedBody,
                workName);

        Log.d(TAG, "Enqueued MissionProgressWorker with " + data.missionCount + " missions, work: " + workName);
        return true;
    }
}
