/*
 * Reads one JSON payload or an array of them, hands each to the push service as a Firebase data
 * message, then prints each new notification text while mission work runs and finally lists every
 * builder the Unity manager holds with its id, text, fire time, slot, priority and hash.
 * Flattening JSON to the string-only data map and waiting on the workers is the part a device and
 * Firebase would do.
 */
package com.elretix.pushnotifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.unity.androidnotifications.UnityNotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileReader;
import java.time.Instant;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part that a device and Firebase do, under Robolectric. Run by the
 * README's start command, never by the test suite (its name is not a test's).
 * -Dpayload=FILE names a JSON object, or an array of them, keyed as the game's server sends them;
 * -DlastLogin=2026-12-16T07:15:30Z optionally stores a login first, as the game does.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(InitializationProvider.class, "custom.android.res.androidx-startup");

        String lastLogin = System.getProperty("lastLogin");
        // Stored before the service is built, so the first push already sees it.
        if (lastLogin != null) {
            ElreTixFirebaseMessagingService.setLastLoginTimestamp(app, Instant.parse(lastLogin).toEpochMilli());
        }

        ElreTixFirebaseMessagingService service = Robolectric.setupService(ElreTixFirebaseMessagingService.class);
        JsonElement json = JsonParser.parseReader(new FileReader(System.getProperty("payload")));
        // A lone object is treated as a list of one.
        for (JsonElement payload : json.isJsonArray() ? json.getAsJsonArray().asList() : List.of(json)) {
            Map<String, String> data = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : payload.getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                // Strings lose their quotes; arrays and objects stay as JSON text, so ["Ada"]
                // arrives as the text [\"Ada\"], the form the tests send; numbers and booleans
                // become their text.
                data.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
            System.out.println("push: " + data);
            service.onMessageReceived(new RemoteMessage.Builder("game-server@fcm.googleapis.com").setData(data).build());
        }

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        String lastPosted = null;
        // && binds tighter than ||: loop while any mission work is unfinished, or while something
        // is posted but nothing printed yet; with neither it ends at once.
        while (missionWorkRuns(app) || lastPosted == null && !shadowOf(notifications).getAllNotifications().isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification posted : shadowOf(notifications).getAllNotifications()) {
                Bundle extras = posted.extras;
                String line = "posted: " + extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + extras.getCharSequence(Notification.EXTRA_TEXT)
                        + " | progress " + extras.getInt(Notification.EXTRA_PROGRESS) + "/" + extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                // The assignment inside println records the line, so a repeat is printed only
                // after a different line.
                if (!line.equals(lastPosted)) System.out.println(lastPosted = line);
            }
            Thread.sleep(100);
        }

        UnityNotificationManager manager = UnityNotificationManager.getNotificationManagerImpl(app, null, null);
        for (Notification.Builder builder : manager.loadSavedNotifications()) {
            Bundle extras = builder.build().extras;
            // Fire times are shown in the JVM's default zone.
            System.out.println("scheduled: id " + extras.getString("SC_NotificationId") + " | " + extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + extras.getCharSequence(Notification.EXTRA_TEXT) + " | fires " + Instant.ofEpochMilli(extras.getLong("fireTime")).atZone(ZoneId.systemDefault())
                    + " | slot " + extras.getInt("TimeSlot") + " | priority " + extras.getInt("SC_Priority") + " | hash " + extras.getString("SC_NotificationHash"));
        }
    }

    private static boolean missionWorkRuns(Context app) throws Exception {
        // WorkManager tags each request with its worker's class name, so this finds every mission
        // run whatever its unique name.
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosByTag(MissionProgressWorker.class.getName()).get()) {
            if (!info.getState().isFinished()) return true;
        }
        return false;
    }
}
