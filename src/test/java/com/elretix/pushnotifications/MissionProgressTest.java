/*
 * Checks the mission-progress path: a push whose SC_CustomNotificationData is a missionProgress
 * JSON is expected to run unique WorkManager work named "mission_progress_" plus the notification
 * id, posting and updating notification NOTIFICATION_ID until the finish time. setUp starts the
 * androidx.startup provider so WorkManager can initialize, and tests then poll: waitFor idles the
 * main looper, sleeps and records each new text of that notification, while state reads the newest
 * WorkInfo of a work name. Times are built relative to now, so countdowns are matched by regex.
 */
package com.elretix.pushnotifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.unity.androidnotifications.UnityNotificationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The WorkManager singleton lives on across the tests of a sandbox: each test takes its own work name. */
@RunWith(RobolectricTestRunner.class)
public class MissionProgressTest {

    private Context app;
    private ElreTixFirebaseMessagingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Running the startup provider lets WorkManager initialize as at app start; without it
        // getInstance has nothing initialized to return.
        Robolectric.setupContentProvider(InitializationProvider.class, "custom.android.res.androidx-startup");
        service = Robolectric.setupService(ElreTixFirebaseMessagingService.class);
        // The shadow records what is posted by id, so the tests can read it back.
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    private static String secondsFromNow(long seconds) {
        // Truncation drops fractions of a second, giving strings like "…T10:00:05Z".
        return Instant.now().plusSeconds(seconds).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /**
     * Offsets in seconds: mission(-3, 6, 2) began three seconds ago and finishes six seconds from
     * now with two missions.
     */
    private static String mission(long startFromNow, long finishFromNow, int count) {
        return "{\"type\":\"missionProgress\",\"startTime\":\"" + secondsFromNow(startFromNow)
                + "\",\"finishTime\":\"" + secondsFromNow(finishFromNow) + "\",\"missionCount\":" + count + "}";
    }

    private WorkInfo.State state(String workName) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(workName).get();
        // The last entry is taken as the current run; with no work under the name get(-1) throws.
        return infos.get(infos.size() - 1).getState();
    }

    /** Idles the main looper until the condition holds, gathering each new text posted as 99001. */
    private List<String> waitFor(BooleanSupplier condition) throws Exception {
        List<String> posts = new ArrayList<>();
        // After twenty seconds the assertion below fails the test.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Runs whatever is queued on the main thread before the notification is read.
            shadowOf(Looper.getMainLooper()).idle();
            Notification posted = notifications.getNotification(MissionProgressNotificationHelper.NOTIFICATION_ID);
            String text = posted == null ? null : text(posted);
            // Only a change from the previous entry is recorded, so the same text posted every
            // second counts once.
            if (text != null && (posts.isEmpty() || !posts.get(posts.size() - 1).equals(text))) posts.add(text);
            // Real time has to pass for work running off the main thread and for the countdown to
            // move.
            Thread.sleep(50);
        }
        return posts;
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                + " | " + notification.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
    }

    private boolean finished(String workName) {
        try {
            return state(workName).isFinished();
        } catch (Exception e) {
            // BooleanSupplier cannot throw checked exceptions, so failures come out as assertion
            // errors.
            throw new AssertionError(e);
        }
    }

    @Test
    public void progressIsPostedEverySecondThenCompletionOnceTheFinishTimePasses() throws Exception {
        ElreTixFirebaseMessagingServiceTest.push(service, "SC_CustomNotificationData", mission(-3, 6, 2), "SC_NotificationId", "progress");

        List<String> posts = waitFor(() -> finished("mission_progress_progress"));

        assertEquals(WorkInfo.State.SUCCEEDED, state("mission_progress_progress"));
        assertTrue(posts.toString(), posts.size() >= 2);
        // Two missions give a maximum of 200, as 100 per mission in the segment cases below; the
        // countdown can be anywhere from six seconds down.
        assertTrue(posts.get(0), posts.get(0).matches("2 missions in progress \\| Complete in: 00:00:0[0-6] \\| \\d+/200"));
        // Once finished the bar is removed, which reads as 0/0.
        assertEquals("2 missions in progress | Completed! | 0/0", posts.get(posts.size() - 1));
    }

    @Test
    public void dismissingTheProgressNotificationStopsTheWorker() throws Exception {
        ElreTixFirebaseMessagingServiceTest.push(service, "SC_CustomNotificationData", mission(-3, 60, 2), "SC_NotificationId", "dismiss");
        // The finish is a minute off, so the work is still running when the notification is
        // swiped.
        waitFor(() -> notifications.getNotification(MissionProgressNotificationHelper.NOTIFICATION_ID) != null);

        // A swipe removes the notification and sends its delete intent.
        Notification posted = notifications.getNotification(MissionProgressNotificationHelper.NOTIFICATION_ID);
        app.getSystemService(NotificationManager.class).cancel(MissionProgressNotificationHelper.NOTIFICATION_ID);
        // Cancelling through the manager does not fire the delete intent, so it is sent here by
        // hand.
        posted.deleteIntent.send();
        waitFor(() -> finished("mission_progress_dismiss"));
        // Leaves time for any post racing the cancellation to appear before checking that none is
        // shown.
        Thread.sleep(1500);

        assertEquals(WorkInfo.State.CANCELLED, state("mission_progress_dismiss"));
        assertNull(notifications.getNotification(MissionProgressNotificationHelper.NOTIFICATION_ID));
    }

    @Test
    public void repeatPushWithTheSameIdReplacesTheRunningWork() throws Exception {
        ElreTixFirebaseMessagingServiceTest.push(service, "SC_CustomNotificationData", mission(-3, 60, 2), "SC_NotificationId", "repeat");
        waitFor(() -> notifications.getNotification(MissionProgressNotificationHelper.NOTIFICATION_ID) != null);
        // Same id, new count: the notification is expected to switch to five missions.
        ElreTixFirebaseMessagingServiceTest.push(service, "SC_CustomNotificationData", mission(-3, 60, 5), "SC_NotificationId", "repeat");
        waitFor(() -> text(notifications.getNotification(MissionProgressNotificationHelper.NOTIFICATION_ID)).startsWith("5 missions"));

        long until = System.currentTimeMillis() + 1500;
        // Watching for a further second and a half catches any post still coming from the replaced
        // two-mission work.
        List<String> posts = waitFor(() -> System.currentTimeMillis() > until);
        assertTrue(posts.toString(), posts.stream().allMatch(post -> post.startsWith("5 missions")));
        assertEquals(WorkInfo.State.RUNNING, state("mission_progress_repeat"));
        // Cancelled so this work does not keep running into later tests in the same WorkManager.
        WorkManager.getInstance(app).cancelUniqueWork("mission_progress_repeat");
        waitFor(() -> finished("mission_progress_repeat"));
    }

    @Test
    public void pushWithoutAnIdRunsAsTheDefaultWork() throws Exception {
        // No SC_NotificationId, and a finish already five seconds past, so the work is expected to
        // succeed at once under the default name.
        ElreTixFirebaseMessagingServiceTest.push(service, "SC_CustomNotificationData", mission(-10, -5, 1));
        waitFor(() -> finished("mission_progress_default"));
        assertEquals(WorkInfo.State.SUCCEEDED, state("mission_progress_default"));
    }

    @Test
    public void declinedPayloadsFallBackToTheDefaultDisplayAsInstant() throws Exception {
        // In order: not JSON, no type, another type, a count of zero, and no finish time.
        String[] declined = {"not json", "{\"startTime\":\"" + secondsFromNow(-3) + "\"}", "{\"type\":\"dailyQuest\"}",
                mission(-3, 60, 0), "{\"type\":\"missionProgress\",\"startTime\":\"" + secondsFromNow(-3) + "\",\"missionCount\":2}"};
        UnityNotificationManager manager = UnityNotificationManager.getNotificationManagerImpl(app, null, null);
        for (int i = 0; i < declined.length; i++) {
            String id = "declined" + i;
            ElreTixFirebaseMessagingServiceTest.push(service, "SC_CustomNotificationData", declined[i], "SC_NotificationId", id,
                    "TitleLocKey", "EnergyFull_Title", "BodyLocKey", "EnergyFull_Body_0");
            assertTrue(declined[i], manager.loadSavedNotifications().stream().anyMatch(builder ->
                    id.equals(builder.getExtras().getString("SC_NotificationId")) && builder.getExtras().getInt("TimeSlot") == 3));
            assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("mission_progress_" + id).get().isEmpty());
        }
    }

    @Test
    public void progressBarAndCountdownFollowTheSegment() {
        // Columns are start offset, finish offset, count and expected text; 600 of 1000 seconds
        // gone fills 240 of 400, 1100 seconds left reads 00:18:xx, and 90030 seconds reads
        // 25:00:xx with hours past a day.
        String[][] cases = {
                {"100", "1100", "4", "4 missions in progress \\| Complete in: 00:18:\\d\\d \\| 0/400"},
                {"-600", "400", "4", "4 missions in progress \\| Complete in: 00:06:\\d\\d \\| 240/400"},
                {"-10", "-10", "3", "3 missions in progress \\| Completed! \\| 0/0"},
                {"-10", "90030", "1", "1 missions in progress \\| Complete in: 25:00:\\d\\d \\| 0/100"}};
        for (String[] c : cases) {
            // Called directly, with no worker, so each post is checked at once.
            MissionProgressNotificationHelper.showOrUpdateProgressNotification(app, secondsFromNow(Long.parseLong(c[0])),
                    secondsFromNow(Long.parseLong(c[1])), Integer.parseInt(c[2]), "DefaultChannel", "icon_0", "rules");
            String posted = text(notifications.getNotification(MissionProgressNotificationHelper.NOTIFICATION_ID));
            assertTrue(posted, posted.matches(c[3]));
        }
    }

    @Test
    public void workerFailsOnInvalidInput() throws Exception {
        // A null finish time, under the work name "invalid", is expected to end in FAILED.
        MissionProgressWorker.enqueue(app, secondsFromNow(-3), null, 2, null, null, null, null, "invalid");
        waitFor(() -> finished("invalid"));
        assertEquals(WorkInfo.State.FAILED, state("invalid"));
    }
}
