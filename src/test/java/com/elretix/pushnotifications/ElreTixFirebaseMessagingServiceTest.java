/*
 * Drives the push service under Robolectric with data maps built as Firebase delivers them, then
 * reads back the builders the Unity notification manager holds to check localized text, extras,
 * fire times, slot conflicts and cancellation. Each test starts from an emptied manager and a UTC
 * default zone, which restoreZone puts back afterwards, since expected fire times are worked out
 * against the default zone. Tests that need a local time of day move the zone to one where it is
 * now noon. Expected values come from the clock at run time through day, at and utc, so nothing
 * depends on a fixed date.
 */
package com.elretix.pushnotifications;

import android.app.Notification;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.unity.androidnotifications.UnityNotificationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ElreTixFirebaseMessagingServiceTest {

    /**
     * Key/value pairs for a valid title and body key; tests extend it with slot, time and priority
     * pairs through concat.
     */
    private static final String[] ENERGY_FULL = {"TitleLocKey", "EnergyFull_Title", "BodyLocKey", "EnergyFull_Body_0"};

    /**
     * Read when the instance is built, before setUp changes the zone, so restoreZone returns the
     * zone the runner started with.
     */
    private final TimeZone savedZone = TimeZone.getDefault();
    private ElreTixFirebaseMessagingService service;
    private UnityNotificationManager manager;

    @Before
    public void setUp() {
        // With UTC as the default zone, day(n) + "T09:00:00Z" and the expected instants mean the
        // same wall-clock time the service sees.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        service = Robolectric.setupService(ElreTixFirebaseMessagingService.class);
        // getNotificationManagerImpl keeps one instance for the process, so builders from earlier
        // tests would still be held; the loop cancels each by its "id" extra, and since
        // loadSavedNotifications returns a fresh list the cancels do not disturb the walk.
        manager = UnityNotificationManager.getNotificationManagerImpl(service, null, null);
        for (Notification.Builder builder : manager.loadSavedNotifications()) {
            manager.cancelPendingNotification(builder.getExtras().getInt("id"));
        }
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    /** Hands the service a data push as Firebase does: keys and values in turn. */
    static void push(ElreTixFirebaseMessagingService service, String... data) {
        Map<String, String> map = new HashMap<>();
        // Even indexes are keys and odd ones values; an odd-length array throws on data[i + 1],
        // and a repeated key keeps its last value.
        for (int i = 0; i < data.length; i += 2) map.put(data[i], data[i + 1]);
        // The call runs on the test thread, so whatever the service schedules is visible as soon
        // as push returns.
        service.onMessageReceived(new RemoteMessage.Builder("game-server@fcm.googleapis.com").setData(map).build());
    }

    private void push(String... data) {
        push(service, data);
    }

    /** The extras of each notification that the Unity manager holds, title and text included. */
    private List<Bundle> scheduled() {
        List<Bundle> extras = new ArrayList<>();
        for (Notification.Builder builder : manager.loadSavedNotifications()) extras.add(builder.build().extras);
        return extras;
    }

    private static String day(int daysFromToday) {
        // Taken in UTC to match the "Z" the tests append: day(1) + "T09:00:00Z" is tomorrow at
        // 09:00 UTC.
        return LocalDate.now(ZoneOffset.UTC).plusDays(daysFromToday).toString();
    }

    private static long at(LocalDate date, String time, ZoneId zone) {
        // For example at(today, "07:15:30", UTC+05:00) is today's 02:15:30 UTC in epoch millis.
        return date.atTime(LocalTime.parse(time)).atZone(zone).toInstant().toEpochMilli();
    }

    /** A default zone in which it is now noon, so that a time of day an hour or more off stays today. */
    private static ZoneId zoneWhereItIsNoon() {
        // The offset is twelve minus the UTC hour: at 15:40 UTC it is UTC-03:00, where it is
        // 12:40; the result stays within -11 to +12 hours, all valid offsets.
        ZoneId zone = ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).getHour());
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        return zone;
    }

    @Test
    public void scheduledPushIsLocalizedAndScheduledWithItsExtras() {
        // TimeSlot 0 with a date a day ahead; the asserted texts show each argument list filling
        // its key's placeholders in order.
        push("TitleLocKey", "Push_Test_Argumentstring", "TitleLocArgs", "[\"Ada\"]",
                "BodyLocKey", "Push_Test_MultiArgumentstring", "BodyLocArgs", "[\"Ada\",\"Bob\"]",
                "ChannelId", "Events", "SmallIconId", "icon_0", "LargeIconId", "background_battles",
                "FireTimestamp", day(1) + "T09:00:00Z", "TimeSlot", "0", "SC_Priority", "2",
                "SC_NotificationId", "n1", "SC_NotificationHash", "h1");

        List<Notification.Builder> builders = manager.loadSavedNotifications();
        assertEquals(1, builders.size());
        Notification notification = builders.get(0).build();
        Bundle extras = notification.extras;
        assertEquals("Hello, Ada!", extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ada and Bob", extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Events", notification.getChannelId());
        assertEquals("icon_0", extras.getString("smallIcon"));
        assertEquals("background_battles", extras.getString("largeIcon"));
        // Tomorrow 09:00 UTC as sent, since the default zone here is UTC.
        assertEquals(at(LocalDate.now(ZoneOffset.UTC).plusDays(1), "09:00", ZoneOffset.UTC), extras.getLong("fireTime"));
        assertEquals(0, extras.getInt("TimeSlot"));
        assertEquals(2, extras.getInt("SC_Priority"));
        assertEquals("n1", extras.getString("SC_NotificationId"));
        assertEquals("h1", extras.getString("SC_NotificationHash"));
    }

    @Test
    public void secondPushForTheSameSlotAndDayKeepsOneByPriority() {
        // All pushes below share slot 0 and the day two days ahead, so each new one conflicts with
        // whatever is already held.
        String[] morning = concat(ENERGY_FULL, "TimeSlot", "0");
        push(concat(morning, "FireTimestamp", day(2) + "T08:00:00Z", "SC_Priority", "1", "SC_NotificationId", "low"));
        push(concat(morning, "FireTimestamp", day(2) + "T10:00:00Z", "SC_Priority", "5", "SC_NotificationId", "high"));
        // Priority 5 displaces priority 1 although it fires later in the day.
        assertEquals(List.of("high"), ids());

        push(concat(morning, "FireTimestamp", day(2) + "T11:00:00Z", "SC_Priority", "3", "SC_NotificationId", "lower"));
        // A lower priority arrival is dropped and the held one stays.
        assertEquals(List.of("high"), ids());

        push(concat(morning, "FireTimestamp", day(2) + "T07:00:00Z", "SC_Priority", "5", "SC_NotificationId", "equal"));
        // With equal priority either one may win, so only the count is checked.
        assertEquals(1, ids().size());
    }

    @Test
    public void equalPriorityKeepsEitherOneByACoinFlip() {
        String[] evening = concat(ENERGY_FULL, "TimeSlot", "2", "SC_Priority", "1");
        // Thirty separate days, each an equal-priority pair, and both ids are expected among the
        // winners; were each pick even odds, all thirty alike would come about twice in 2^30 runs.
        for (int days = 2; days < 32; days++) {
            push(concat(evening, "FireTimestamp", day(days) + "T18:00:00Z", "SC_NotificationId", "pending"));
            push(concat(evening, "FireTimestamp", day(days) + "T19:00:00Z", "SC_NotificationId", "new"));
        }
        List<String> kept = ids();
        // One notification kept per day.
        assertEquals(30, kept.size());
        assertTrue(kept.toString(), kept.contains("pending") && kept.contains("new"));
    }

    @Test
    public void anotherSlotOrAnotherDayDoesNotConflict() {
        // Java keeps variable and method names apart, so push(...) below still calls the helper
        // despite this array's name.
        String[] push = concat(ENERGY_FULL, "SC_Priority", "1");
        push(concat(push, "FireTimestamp", day(2) + "T08:00:00Z", "TimeSlot", "0", "SC_NotificationId", "morning"));
        push(concat(push, "FireTimestamp", day(2) + "T18:00:00Z", "TimeSlot", "2", "SC_NotificationId", "evening"));
        push(concat(push, "FireTimestamp", day(3) + "T08:00:00Z", "TimeSlot", "0", "SC_NotificationId", "next morning"));
        // The manager walks its builders in insertion order, so the list also checks that nothing
        // was cancelled or reordered.
        assertEquals(List.of("morning", "evening", "next morning"), ids());
    }

    @Test
    public void instantPushFiresAboutThreeSecondsAfterReceiptWhateverItsDate() {
        long before = System.currentTimeMillis();
        // Slot 3 is expected to ignore the date, here five days in the past.
        push(concat(ENERGY_FULL, "TimeSlot", "3",
                "FireTimestamp", day(-5) + "T08:00:00Z"));
        long after = System.currentTimeMillis();

        long fireTime = scheduled().get(0).getLong("fireTime");
        // before and after bracket the moment of receipt, so the window is exactly three seconds
        // past either bound.
        assertTrue(fireTime >= before + 3000 && fireTime <= after + 3000);
        assertEquals(3, scheduled().get(0).getInt("TimeSlot"));
    }

    @Test
    public void lastLoginSlotFiresTomorrowAtTheLoginTimeOfDay() {
        ZoneId zone = zoneWhereItIsNoon();
        LocalDate today = LocalDate.now(zone);
        // A login three days ago at 07:15:30 local time; only its time of day is expected to
        // matter.
        ElreTixFirebaseMessagingService.setLastLoginTimestamp(service, at(today.minusDays(3), "07:15:30", zone));

        // No TimeSlot key and a date four days out, yet the expected fire time is tomorrow at the
        // login time and the slot 1.
        push(concat(ENERGY_FULL, "FireTimestamp", day(4) + "T18:00:00Z"));

        assertEquals(at(today.plusDays(1), "07:15:30", zone), scheduled().get(0).getLong("fireTime"));
        assertEquals(1, scheduled().get(0).getInt("TimeSlot"));
    }

    @Test
    public void lastLoginDayOverrideTakesTheServerDayUnlessThatTimeHasPassed() {
        ZoneId zone = zoneWhereItIsNoon();
        LocalDate today = LocalDate.now(zone);
        // Today's 07:15:30 has already passed, since it is noon in this zone.
        ElreTixFirebaseMessagingService.setLastLoginTimestamp(service, at(today, "07:15:30", zone));
        String[] lastLogin = concat(ENERGY_FULL, "TimeSlot", "1",
                "SC_OverrideLastLoginDay", "true", "SC_AdjustTimezone", "false");

        // utc converts local 18:00 to the UTC string, so the sent day is the same day in the local
        // zone; "later" is expected on that day at the login time.
        push(concat(lastLogin, "FireTimestamp", utc(today.plusDays(3), "18:00", zone), "SC_NotificationId", "later"));
        push(concat(lastLogin, "FireTimestamp", utc(today, "18:00", zone), "SC_NotificationId", "today"));

        assertEquals(at(today.plusDays(3), "07:15:30", zone), scheduled().get(0).getLong("fireTime"));
        // "today" would land on a login time already past, so it is expected tomorrow instead.
        assertEquals(at(today.plusDays(1), "07:15:30", zone), scheduled().get(1).getLong("fireTime"));
    }

    @Test
    public void lastLoginSlotWithoutAStoredLoginSchedulesNothing() {
        // No login is stored before this push, so slot 1 has no time of day and nothing is
        // expected scheduled.
        push(concat(ENERGY_FULL, "TimeSlot", "1",
                "SC_OverrideLastLoginDay", "true", "FireTimestamp", day(2) + "T18:00:00Z"));
        assertTrue(scheduled().isEmpty());
    }

    @Test
    public void unknownTimeSlotFallsBackToLastLoginTime() {
        ZoneId zone = zoneWhereItIsNoon();
        ElreTixFirebaseMessagingService.setLastLoginTimestamp(service, at(LocalDate.now(zone), "07:15:30", zone));
        // Slot 7 is expected to be handled as slot 1, firing tomorrow at the stored login time.
        push(concat(ENERGY_FULL, "TimeSlot", "7",
                "FireTimestamp", day(2) + "T18:00:00Z"));
        assertEquals(1, scheduled().get(0).getInt("TimeSlot"));
        assertEquals(at(LocalDate.now(zone).plusDays(1), "07:15:30", zone), scheduled().get(0).getLong("fireTime"));
    }

    @Test
    public void cancellationCancelsTheListedIdsButKeepsTheMatchingHash() {
        String[] instant = concat(ENERGY_FULL, "TimeSlot", "3");
        push(concat(instant, "SC_NotificationId", "a", "SC_NotificationHash", "h1"));
        push(concat(instant, "SC_NotificationId", "b", "SC_NotificationHash", "h2"));
        push(concat(instant, "SC_NotificationId", "c", "SC_NotificationHash", "h1"));

        // a and b are listed, but a carries the message's hash h1 and stays; c is not listed; this
        // message has no text keys, so it schedules nothing of its own.
        push("SC_IdsToCancel", "[\"a\",\"b\"]", "SC_NotificationHash", "h1");
        assertEquals(List.of("a", "c"), ids());

        // Without a hash every listed id goes; the message's own notification is then scheduled.
        push(concat(instant, "SC_IdsToCancel", "[\"a\",\"c\"]", "SC_NotificationId", "new"));
        assertEquals(List.of("new"), ids());
    }

    @Test
    public void newTokenIsLogged() {
        service.onNewToken("token-123");
        // ShadowLog records android.util.Log calls, so the logged message can be matched by tag.
        assertTrue(ShadowLog.getLogsForTag("ElreTixFCMService").stream()
                .anyMatch(log -> log.msg.equals("Refreshed token: token-123")));
    }

    @Test
    public void sentWallClockTimeIsKeptInTheDeviceZone() {
        // A whole-hour offset, plus Kolkata at five and a half hours and Kathmandu at five and
        // three quarters, to cover offsets that are not whole hours.
        for (String zone : new String[]{"GMT+02:00", "Asia/Kolkata", "Asia/Kathmandu"}) {
            // Empties the manager and resets to UTC each round, since the assertion reads the
            // first held builder.
            setUp();
            TimeZone.setDefault(TimeZone.getTimeZone(zone));
            push(concat(ENERGY_FULL, "TimeSlot", "0",
                    "FireTimestamp", day(2) + "T20:00:00Z"));
            // 20:00 is expected as local time in the device zone, so in GMT+02:00 it fires at
            // 18:00 UTC.
            assertEquals(zone, at(LocalDate.now(ZoneOffset.UTC).plusDays(2), "20:00", ZoneId.of(zone)), scheduled().get(0).getLong("fireTime"));
        }
    }

    @Test
    public void timeAlreadyPastTodayMovesToTomorrowAndNoAdjustmentKeepsTheUtcInstant() {
        // Today's 00:00 UTC has already passed, so tomorrow at the same time is expected.
        push(concat(ENERGY_FULL, "TimeSlot", "0",
                "FireTimestamp", day(0) + "T00:00:00Z"));
        // Only the second push sees GMT+02:00; with SC_AdjustTimezone false its 09:00 UTC stays
        // 09:00 UTC instead of becoming 09:00 local.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        push(concat(ENERGY_FULL, "TimeSlot", "2",
                "FireTimestamp", day(2) + "T09:00:00Z", "SC_AdjustTimezone", "False"));

        assertEquals(at(LocalDate.now(ZoneOffset.UTC).plusDays(1), "00:00", ZoneOffset.UTC), scheduled().get(0).getLong("fireTime"));
        assertEquals(at(LocalDate.now(ZoneOffset.UTC).plusDays(2), "09:00", ZoneOffset.UTC), scheduled().get(1).getLong("fireTime"));
    }

    @Test
    public void pastOrUnparsableDateOrMissingKeySchedulesNothing() {
        String[] morning = {"TimeSlot", "0", "FireTimestamp", day(2) + "T09:00:00Z"};
        // In order: a past date, a date-time with no "T", seconds or zone, a missing title key, a
        // blank title key, a missing body key and an empty body key.
        push(concat(ENERGY_FULL, "TimeSlot", "0", "FireTimestamp", day(-2) + "T09:00:00Z"));
        push(concat(ENERGY_FULL, "TimeSlot", "0", "FireTimestamp", day(2) + " 09:00"));
        push(concat(morning, "BodyLocKey", "EnergyFull_Body_0"));
        push(concat(morning, "TitleLocKey", " ", "BodyLocKey", "EnergyFull_Body_0"));
        push(concat(morning, "TitleLocKey", "EnergyFull_Title"));
        push(concat(morning, "TitleLocKey", "EnergyFull_Title", "BodyLocKey", ""));
        assertTrue(scheduled().isEmpty());
    }

    @Test
    public void unknownLocalizationKeyStaysAsTheRawKey() {
        // Slot 3 so that no date is needed.
        push("TitleLocKey", "No_Such_Title", "BodyLocKey", "EnergyFull_Body_0", "TimeSlot", "3");
        assertEquals("No_Such_Title", scheduled().get(0).getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void onlyTrueAndFalseInAnyCaseChangeAFlag() {
        // Case is ignored for "true" and "false"; any other text, and null, gives back the
        // default.
        assertTrue(ElreTixFirebaseMessagingService.parseBooleanWithDefault("TRUE", false));
        assertFalse(ElreTixFirebaseMessagingService.parseBooleanWithDefault("False", true));
        assertTrue(ElreTixFirebaseMessagingService.parseBooleanWithDefault("no", true));
        assertFalse(ElreTixFirebaseMessagingService.parseBooleanWithDefault("1", false));
        assertFalse(ElreTixFirebaseMessagingService.parseBooleanWithDefault(null, false));
    }

    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        // A builder without an id adds null.
        for (Bundle extras : scheduled()) ids.add(extras.getString("SC_NotificationId"));
        return ids;
    }

    private static String utc(LocalDate date, String time, ZoneId zone) {
        // Local 18:00 at UTC+03:00 gives "…T15:00" from LocalDateTime, which omits zero seconds,
        // so ":00Z" completes the form the service is sent.
        return date.atTime(LocalTime.parse(time)).atZone(zone).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime() + ":00Z";
    }

    private static String[] concat(String[] first, String... more) {
        // The copy keeps first's pairs ahead of more's, so a later key wins in push's map.
        String[] all = new String[first.length + more.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(more, 0, all, first.length, more.length);
        return all;
    }
}
