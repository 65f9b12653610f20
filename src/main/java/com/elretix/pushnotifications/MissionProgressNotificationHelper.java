/*
 * Builds and refreshes one segmented progress notification for a timed run of missions, working
 * out progress only from the current clock against UTC start and finish timestamps.
 * showOrUpdateProgressNotification is the entry point: it first counts whole missions done and,
 * once all are done, posts an auto-cancelling completion notice; otherwise it computes points, a
 * countdown and localized labels and posts the in-progress notice. Both notices share
 * NOTIFICATION_ID, so each call replaces the one before it. allMissionsComplete tells a repeating
 * caller when to stop, and the delete intent carries the work name so a dismissal can cancel that
 * work.
 */
package com.elretix.pushnotifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Log;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

public class MissionProgressNotificationHelper {

    private static final String TAG = "MissionProgressHelper";

    /** Fixed notification ID - only one progress notification at a time. */
    public static final int NOTIFICATION_ID = 99001;

    /**
     * Each mission is one segment worth this many points, so the bar's total is missionCount times
     * this value; for example, 5 missions give 500.
     */
    private static final int POINTS_PER_MISSION = 100;
    /**
     * Only second-precision strings ending in a literal Z match; fractional seconds or numeric
     * offsets make parsing throw.
     */
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * The zone is forced to UTC because the pattern's Z is quoted text and supplies no offset;
     * malformed or null input throws, so callers either catch or rely on earlier checks.
     */
    private static Instant parseTime(String timestamp) {
        return ZonedDateTime.parse(
                timestamp,
                DateTimeFormatter.ofPattern(TIMESTAMP_FORMAT).withZone(ZoneId.of("UTC")))
                .toInstant();
    }

    public static boolean allMissionsComplete(String finishTime) {
        try {
            // A finish equal to now already counts as complete, and an unparseable finish also
            // reports complete, which ends the worker's loop rather than repeating the failure
            // each second.
            return !parseTime(finishTime).isAfter(Instant.now());
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse finish time: " + finishTime, e);
            return true;
        }
    }

    /**
     * Returns {currentPoints, totalPoints}, splitting elapsed time into whole missions plus the
     * fraction of the current one; any parse error propagates to the caller.
     */
    private static int[] calculateProgress(String startTime, String finishTime, int missionCount) {
        Instant start = parseTime(startTime);
        Instant finish = parseTime(finishTime);
        Instant now = Instant.now();

        int totalPoints = missionCount * POINTS_PER_MISSION;
        long durationSeconds = finish.getEpochSecond() - start.getEpochSecond();

        // Not yet started gives 0 points; a zero or negative duration after the start gives full
        // points, which avoids dividing by a zero duration below.
        if (durationSeconds <= 0 || !now.isAfter(start)) {
            return new int[]{now.isAfter(start) ? totalPoints : 0, totalPoints};
        }
        // A finish time at or before now means full points.
        if (!finish.isAfter(now)) {
            return new int[]{totalPoints, totalPoints};
        }

        long elapsedSeconds = now.getEpochSecond() - start.getEpochSecond();
        // Example: a 600 s run with 3 missions gives 200 s per mission; at 250 s elapsed,
        // completed is 1, partial is 50/200 = 0.25, so points are 100 + 25 = 125 of 300.
        double secondsPerMission = (double) durationSeconds / missionCount;
        int completedMissions = Math.min((int) (elapsedSeconds / secondsPerMission), missionCount);
        // The fraction is clamped to 0..1 so floating-point rounding cannot push one mission's
        // share below zero or past a whole mission.
        double partialProgress = Math.max(0, Math.min(1, (elapsedSeconds - (completedMissions * secondsPerMission)) / secondsPerMission));
        int currentPoints = Math.min((completedMissions * POINTS_PER_MISSION) + (int) (partialProgress * POINTS_PER_MISSION), totalPoints);

        return new int[]{currentPoints, totalPoints};
    }

    /**
     * Uses the same per-mission split as calculateProgress but counts only whole missions; unlike
     * it, a parse failure is caught and yields 0.
     */
    private static int countCompletedMissions(String startTime, String finishTime, int missionCount) {
        try {
            Instant start = parseTime(startTime);
            Instant finish = parseTime(finishTime);
            Instant now = Instant.now();
            long durationSeconds = finish.getEpochSecond() - start.getEpochSecond();
            // A finish at or before start counts every mission as done, which sends
            // showOrUpdateProgressNotification straight to the completion notice.
            if (durationSeconds <= 0) return missionCount;
            long elapsedSeconds = now.getEpochSecond() - start.getEpochSecond();
            if (elapsedSeconds <= 0) return 0;
            double secondsPerMission = (double) durationSeconds / missionCount;
            // Once elapsed reaches the full duration the quotient reaches missionCount, so the
            // result equals missionCount from the finish time onward.
            return Math.min((int) (elapsedSeconds / secondsPerMission), missionCount);
        } catch (Exception e) {
            Log.e(TAG, "Failed to count completed missions", e);
            return 0;
        }
    }

    /**
     * Rebuilds the whole notification on each call; the worker calls it about once a second, so
     * every value here is recomputed from the clock rather than kept between calls.
     */
    public static void showOrUpdateProgressNotification(Context context, String startTime, String finishTime,
                                                         int missionCount, String channelId, String smallIcon,
                                                         String workName) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;

        int completed = countCompletedMissions(startTime, finishTime, missionCount);
        // This branch runs only at or after the finish time, since completed reaches missionCount
        // only when elapsed time covers the whole duration.
        if (completed >= missionCount) {
            showCompletionNotification(context, notificationManager, channelId, smallIcon, missionCount);
            return;
        }

        int[] points = calculateProgress(startTime, finishTime, missionCount);
        int currentPoints = points[0];
        int totalPoints = points[1];

        // Compute remaining seconds
        Instant finishInstant = parseTime(finishTime);
        Instant now = Instant.now();
        long remainingSeconds = finishInstant.getEpochSecond() - now.getEpochSecond();
        // Clamped so a finish that passes between the earlier checks and this line shows 00:00:00
        // rather than a negative countdown.
        if (remainingSeconds < 0) remainingSeconds = 0;
        // Hours are not wrapped at 24; for example, 3725 s remaining formats as 01:02:05.
        String countdown = String.format("%02d:%02d:%02d",
                remainingSeconds / 3600,
                (remainingSeconds % 3600) / 60,
                remainingSeconds % 60);

        // Content text: localized "Complete in:" label followed by the countdown
        String completeInLabel = GetLocalizedString(context,
                "BackgroundBattle_LiveActivity_CompleteIn",
                new ArrayList<>(), "Complete in:");
        String contentText = completeInLabel + " " + countdown;

        // Title: localized in-progress label with the mission count as argument
        String titleLabel = GetLocalizedString(context,
                "BackgroundBattle_LiveActivity_InProgress",
                new ArrayList<String>() {{ add(String.valueOf(missionCount)); }},
                "Background Battles");

        Notification.Builder builder = new Notification.Builder(context, channelId);

        // Tries the icon name as a mipmap, then as a drawable, then uses the application's own
        // icon; getResourceId returns 0 for a null or empty name, so that case also falls through.
        int iconId = getResourceId(context, smallIcon, "mipmap");
        if (iconId == 0) iconId = getResourceId(context, smallIcon, "drawable");
        if (iconId == 0) iconId = context.getApplicationInfo().icon;

        // large icon = background_battles drawable in the collapsed notification
        int bgBattlesId = getResourceId(context, "background_battles", "drawable");
        // The same resource id feeds both the collapsed large icon and the progress tracker icon
        // below.
        Bitmap backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), bgBattlesId);

        // tracker icon = same background_battles drawable in the progress tracker
        Icon backgroundIcon = Icon.createWithResource(context, bgBattlesId);

        // setOnlyAlertOnce keeps the repeated re-posts under the same id from sounding or
        // vibrating again after the first.
        builder.setSmallIcon(iconId)
               .setLargeIcon(backgroundBitmap)
               .setContentTitle(titleLabel)
               .setContentText(contentText)
               .setOnlyAlertOnce(true);

        // Cancel the worker when the notification is dismissed
        Intent dismissIntent = new Intent(context, MissionProgressDismissReceiver.class);
        dismissIntent.putExtra(MissionProgressDismissReceiver.EXTRA_WORK_NAME, workName);
        // Request code NOTIFICATION_ID with FLAG_UPDATE_CURRENT reuses one PendingIntent and
        // refreshes its work_name extra, so a dismissal cancels the work name from the latest
        // post.
        builder.setDeleteIntent(PendingIntent.getBroadcast(
                context, NOTIFICATION_ID, dismissIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        // At BAKLAVA and above each mission becomes one equal segment of POINTS_PER_MISSION, so
        // segment boundaries line up with the points from calculateProgress; older devices, or a
        // ProgressStyle that throws, get a plain determinate bar over totalPoints.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
            try {
                java.util.List<Notification.ProgressStyle.Segment> segments = new ArrayList<>();
                for (int i = 0; i < missionCount; i++) {
                    segments.add(new Notification.ProgressStyle.Segment(POINTS_PER_MISSION));
                }

                Notification.ProgressStyle progressStyle = new Notification.ProgressStyle()
                        .setProgress(currentPoints)
                        .setProgressSegments(segments)
                        .setProgressTrackerIcon(backgroundIcon);

                builder.setStyle(progressStyle);
            } catch (Exception e) {
                Log.w(TAG, "ProgressStyle not available, falling back to setProgress", e);
                builder.setProgress(totalPoints, currentPoints, false);
            }
        } else {
            builder.setProgress(totalPoints, currentPoints, false);
        }

        // The tap action is optional; without a launcher activity the notice is posted with no
        // content intent.
        PendingIntent contentIntent = getLaunchIntent(context);
        if (contentIntent != null) builder.setContentIntent(contentIntent);

        // Posting under the fixed id replaces any earlier progress or completion notice instead of
        // adding another.
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * The completion notice is not ongoing, is dismissed by a tap, and has no delete intent, so
     * dismissing it cancels nothing; the worker ends on its own because allMissionsComplete then
     * returns true.
     */
    private static void showCompletionNotification(Context context, NotificationManager notificationManager,
                                                    String channelId, String smallIcon, int missionCount) {
        Notification.Builder builder = new Notification.Builder(context, channelId);

        int iconId = getResourceId(context, smallIcon, "mipmap");
        if (iconId == 0) iconId = getResourceId(context, smallIcon, "drawable");
        if (iconId == 0) iconId = context.getApplicationInfo().icon;

        String titleLabel = GetLocalizedString(context,
                "BackgroundBattle_LiveActivity_InProgress",
                new ArrayList<String>() {{ add(String.valueOf(missionCount)); }},
                "Background Battles");
        String completedLabel = GetLocalizedString(context,
                "BackgroundBattle_LiveActivity_Completed",
                new ArrayList<>(), "Completed!");

        builder.setSmallIcon(iconId)
               .setContentTitle(titleLabel)
               .setContentText(completedLabel)
               .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                getResourceId(context, "background_battles", "drawable")))
               .setOngoing(false)
               .setAutoCancel(true);

        PendingIntent contentIntent = getLaunchIntent(context);
        if (contentIntent != null) builder.setContentIntent(contentIntent);

        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    private static PendingIntent getLaunchIntent(Context context) {
        // Returns null when the package declares no launcher activity.
        Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (appIntent == null) return null;
        // NEW_TASK is needed because the activity may be started from outside an activity context,
        // and CLEAR_TOP brings an existing instance forward instead of stacking a new one.
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 0, appIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static int getResourceId(Context context, String iconName, String defaultType) {
        // Returns 0 for a null or empty name as well as for an unknown one, since 0 is also
        // getIdentifier's not-found value; callers treat 0 as a signal to try the next source.
        if (iconName == null || iconName.isEmpty()) return 0;
        return context.getResources().getIdentifier(iconName, defaultType, context.getPackageName());
    }

    /**
     * Fetches a localized string by key, with an optional arg list.
     * Returns the default label if the string cannot be resolved.
     */
    private static String GetLocalizedString(Context context, String key, ArrayList<String> args, String defaultLabel) {

        // Starts at the default so that every failure path returns it unchanged.
        String value = defaultLabel;
        Resources resources = context.getResources();
        String packageName = context.getPackageName();

        int resourceId;

        try {
            // An unknown key gives id 0 here rather than an exception, and getString then throws
            // for id 0, which the next catch absorbs, leaving the default.
            resourceId = resources.getIdentifier(key, "string", packageName);
        } catch (Exception exception) {
            Log.e(TAG, "exception occured while fetching resourceId! for string " + key + exception.getMessage());
            return value;
        }

        try {
            // The args fill the resource's positional format specifiers, such as the mission count
            // in the in-progress title.
            value = context.getString(resourceId, args.toArray());
        } catch (Exception exception) {
            Log.e(TAG, "exception occured while fetching string! " + key + "  " + exception.getMessage());
        }

        return value;
    }
}
