/*
 * Turns FCM data messages into local notifications scheduled through the Unity notification
 * manager. Each message first cancels any already-scheduled notifications it lists. Its payload
 * then becomes a model: title and body come from string resources, and the fire time depends on
 * the slot. That model is either handed to the custom router or checked for slot conflicts and
 * scheduled. The extras written onto each scheduled notification are read back later by the
 * cancellation, conflict and logging passes. The last-login time in shared preferences is written
 * by the static setter and read when a LastLoginTime-slot message is parsed.
 */
package com.elretix.pushnotifications;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity.androidnotifications.UnityNotificationManager;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Type;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

public class ElreTixFirebaseMessagingService extends FirebaseMessagingService
{
	private static final String SHARED_PREFS_FILE_NAME = "SCNotificationsPrefs";
	/**
	 * Holds the last login as epoch milliseconds; a missing entry reads as 0, which the
	 * LastLoginTime slot treats as "no login yet".
	 */
	private static final String LAST_LOGIN_PREFS_KEY = "lastLoginTimestamp";
	private static final String TAG = "ElreTixFCMService";

	/**
	 * Models
	 **/

	public enum SCNotificationSlot
	{
		/**
		 * These numbers travel in the TimeSlot payload field and are stored as ints in
		 * notification extras, where the conflict check compares them, so they must stay stable.
		 */
		Morning(0),
		LastLoginTime(1),
		Evening(2),
		Instant(3);

		private final int value;

		SCNotificationSlot(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}

		/**
		 * Linear search by number; an unknown value such as 7 logs an error and maps to
		 * LastLoginTime, the same slot used when the field is absent or not a number.
		 */
		public static SCNotificationSlot valueOf(int slotValue)
		{
			for (SCNotificationSlot slot : SCNotificationSlot.values())
			{
				if (slot.getValue() == slotValue)
				{
					return slot;
				}
			}

			Log.e(TAG, "No slot enum constant with value " + slotValue);
			return SCNotificationSlot.LastLoginTime;
		}
	}

	/**
	 * Filled by GetNotificationFromData; a custom-data model is returned before Priority and
	 * FireTimestamp are set, so both stay 0.
	 */
	public class SCPushNotificationModel
	{
		String ChannelId = "DefaultChannel";
		String SmallIcon = "icon_0";
		String LargeIcon = "";
		String TranslatedTitle;
		String TranslatedBody;
		long FireTimestamp;
		SCNotificationSlot NotificationSlot;
		int Priority;
		String NotificationHash;
		String NotificationId;
		String CustomNotificationData;
	}

	/**
	 * Keys
	 **/

	public final String TITLE_LOC_KEY = "TitleLocKey";
	/**
	 * The two argument keys carry a JSON array of strings, used as format arguments for the
	 * localized resource string.
	 */
	public final String TITLE_ARG_KEY = "TitleLocArgs";
	public final String BODY_LOC_KEY = "BodyLocKey";
	public final String BODY_ARG_KEY = "BodyLocArgs";
	public final String CHANNEL_KEY = "ChannelId";
	public final String SMALL_ICON_KEY = "SmallIconId";
	public final String LARGE_ICON_KEY = "LargeIconId";
	public final String TIMESTAMP_KEY = "FireTimestamp";
	public final String TIME_SLOT_KEY = "TimeSlot";
	/**
	 * Seconds precision with a literal Z, parsed in UTC; fractional seconds or numeric offsets
	 * make parsing fail and the message is dropped.
	 */
	public final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	/**
	 * These SC_ keys double as extras keys on scheduled notifications, so later messages can
	 * match, rank and cancel them by id, hash, slot and priority.
	 */
	public final String PRIORITY_KEY = "SC_Priority";
	public final String ADJUST_TIMEZONE_KEY = "SC_AdjustTimezone";
	public final String NOTIFICATION_ID = "SC_NotificationId";
	public final String NOTIFICATIONS_TO_CANCEL_KEY = "SC_IdsToCancel";
	public final String NOTIFICATION_HASH = "SC_NotificationHash";
	public final String LASTLOGIN_DAYOVERRIDE = "SC_OverrideLastLoginDay";
	public final String CUSTOM_NOTIFICATION_DATA_KEY = "SC_CustomNotificationData";

	/**
	 * Firebase Lifecycle Override
	 **/

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		Log.d(TAG, "From: " + remoteMessage.getFrom());

		Map<String, String> message = remoteMessage.getData();
		Log.d(TAG, "Message data payload: " + message);

		// A message with no data pairs does nothing besides logging.
		if (message.size() > 0)
		{
			// Cancellation runs before parsing so a message carrying only SC_IdsToCancel still
			// takes effect, and so the notification this message schedules cannot be caught by its
			// own cancel list.
			HandleCancellingNotifications(message);
			LogNotificationQueue();

			SCPushNotificationModel model = GetNotificationFromData(message);

			if (model != null)
			{
				scheduleNotification(model);
			}
			else
			{
				Log.w(TAG, "Can't parse data into notification, won't schedule! - This is okay if it was a cancellation message only.");
				return;
			}

			LogNotificationQueue();
		}
		else
		{
			Log.e(TAG, "FCM message missing data!");
		}
	}

	/**
	 * Logic
	 **/

	public void scheduleNotification(SCPushNotificationModel notificationModel)
	{
		// When the router returns true the Unity manager is never touched; false falls through to
		// the default display path.
		if (notificationModel.CustomNotificationData != null && !notificationModel.CustomNotificationData.trim().isEmpty())
		{
			if (CustomNotificationRouter.route(this, notificationModel))
			{
				return;
			}
		}

		final UnityNotificationManager manager = UnityNotificationManager.getNotificationManagerImpl(this, UnityPlayer.currentActivity, null);

		// Besides deciding, this check may cancel a lower-priority pending notification in the
		// same slot and day before scheduling continues.
		if (!canScheduleNotification(notificationModel, manager))
			return;

		//create Notification.Builder in AndroidNotifications custom object
		Notification.Builder builder = manager.createNotificationBuilder(notificationModel.ChannelId)
				.setContentTitle(notificationModel.TranslatedTitle)
				.setContentText(notificationModel.TranslatedBody);

		//set custom parameters of notification
		Bundle bundle = builder.getExtras();

		// The plain "fireTime" key is what the conflict check and the queue log read back; a
		// notification saved without it reads as time 0.
		bundle.putString("smallIcon", notificationModel.SmallIcon);
		bundle.putString("largeIcon", notificationModel.LargeIcon);
		bundle.putLong("fireTime", notificationModel.FireTimestamp);
		// The slot is stored as its int value, matching the comparison done against later
		// messages.
		bundle.putInt(TIME_SLOT_KEY, notificationModel.NotificationSlot.getValue());
		bundle.putInt(PRIORITY_KEY, notificationModel.Priority);
		bundle.putString(NOTIFICATION_HASH, notificationModel.NotificationHash);
		bundle.putString(NOTIFICATION_ID, notificationModel.NotificationId);

		// do not show the notification in the tray while the app is in foreground
		bundle.putBoolean("com.unity.showInForeground", false);

		//set changes in builder
		builder.setExtras(bundle);

		//schedule
		manager.scheduleNotification(builder, true);
	}

	/**
	 * Instant slots skip every check. Otherwise a past fire date is rejected, and the first saved
	 * notification with the same slot on the same local day decides. If that notification has
	 * higher priority it is kept; if lower, it is cancelled; if equal, a coin flip decides. For
	 * example, a pending priority 5 against a new 3 gives false, while a new 7 cancels the pending
	 * one and gives true.
	 */
	public Boolean canScheduleNotification(SCPushNotificationModel scPushNotificationModel, UnityNotificationManager manager)
	{
		if (scPushNotificationModel.NotificationSlot == SCNotificationSlot.Instant)
		{
			return true;
		}

		//check if there is another notification coming out in this slot on the same day
		int modelSlotID = scPushNotificationModel.NotificationSlot.getValue();
		ZonedDateTime fireDate = getDateTimeFromTimestampInMiliseconds(scPushNotificationModel.FireTimestamp);

		if (fireDate.isBefore(ZonedDateTime.now()))
		{
			Log.w(TAG, "Notification + <" + scPushNotificationModel.NotificationId + "> schedule date is in the past! Date: " + fireDate + " won't schedule!");
			return false;
		}

		List<Notification.Builder> list = manager.loadSavedNotifications();

		for (Notification.Builder builder : list)
		{
			Bundle bundle = builder.getExtras();
			Log.d(TAG, "Found Already Scheduled: " + bundle);
			// Saved notifications without a slot extra read -1 and never conflict.
			int currentSlotID = bundle.getInt(TIME_SLOT_KEY, -1);

			if (currentSlotID != -1 && modelSlotID == currentSlotID)
			{
				ZonedDateTime currentNotificationDate = getDateTimeFromTimestampInMiliseconds(bundle.getLong("fireTime", 0));

				if (isSameDay(fireDate, currentNotificationDate))
				{
					int currentPriority = bundle.getInt(PRIORITY_KEY, 0);
					// The int "id" extra is the handle cancelPendingNotification takes, distinct
					// from the SC_NotificationId string.
					int currentNotificationId = bundle.getInt("id", -1);
					Log.d(TAG, "Pending notification with priority " + currentPriority + " found, trying to schedule with priority  " + scPushNotificationModel.Priority);

					if (currentPriority > scPushNotificationModel.Priority)
					{
						Log.d(TAG, "Pending priority higher, not scheduling notification!");
						return false;
					}
					else if (currentPriority < scPushNotificationModel.Priority)
					{
						Log.d(TAG, "Pending priority lower, scheduling notification");
						manager.cancelPendingNotification(currentNotificationId);
						return true;
					}
					else
					{
						Log.d(TAG, "Priority equal! Flipping a coin!");
						Random rand = new Random();

						// nextInt(2) returns 0 or 1 with equal chance, so on a tie each side wins
						// half the time.
						int flip = rand.nextInt(2);

						if (flip == 1)
						{
							Log.d(TAG, "Flipped 1, skipping scheduling!");
							return false;
						}
						else
						{
							Log.d(TAG, "Flipped 0, scheduling! Date scheduled: " + fireDate);
							manager.cancelPendingNotification(currentNotificationId);
							return true;
						}
					}
				}
			}
		}

		Log.d(TAG, "No other notifications found in the slot for that day, scheduling, slot id: " + modelSlotID + " Date scheduled: " + fireDate);
		return true;
	}

	/**
	 * Uses the device's default zone, so same-day checks compare local calendar dates.
	 */
	private static ZonedDateTime getDateTimeFromTimestampInMiliseconds(long timestamp)
	{
		TimeZone timeZone = TimeZone.getDefault();
		ZoneId zoneId = timeZone.toZoneId();
		return Instant.ofEpochMilli(timestamp).atZone(zoneId);
	}

	/**
	 * A null or non-numeric value, e.g. "high", throws NumberFormatException and yields the
	 * default.
	 */
	private static int parseIntWithDefault(String value, int defaultValue)
	{
		try
		{
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	/**
	 * Matches are case-insensitive; values such as "yes" or "1" fall back to the default.
	 */
	public static boolean parseBooleanWithDefault(String value, boolean defaultValue)
	{
		if (value == null) return defaultValue;
		if (value.equalsIgnoreCase("true")) return true;
		if (value.equalsIgnoreCase("false")) return false;
		return defaultValue;
	}

	/**
	 * Only the local dates are compared; the time of day is ignored.
	 */
	private static boolean isSameDay(ZonedDateTime dt1, ZonedDateTime dt2)
	{
		return dt1.toLocalDate().isEqual(dt2.toLocalDate());
	}

	/**
	 * Localization
	 **/

	private String GetLocalizedString(String msgString, ArrayList<String> arguments)
	{
		// When the name is not found the id stays 0 and getString throws. That is caught, and the
		// raw key is returned as the text. For example, a missing "promo_title" would display as
		// "promo_title".
		int resId = 0;
		String outValue = msgString;

		Resources resources = getResources();
		String packageName = getPackageName();

		try
		{
			resId = resources.getIdentifier(msgString, "string", packageName);
		}
		catch (Exception e)
		{
			Log.e(TAG, "exception occured while fetching resourceId! for string " + msgString + e.getMessage());
		}

		try
		{
			// The arguments fill the resource's format placeholders. A null list throws here and
			// is caught the same way.
			outValue = getString(resId, arguments.toArray());
		}
		catch (Exception e)
		{
			Log.e(TAG, "exception occured while fetching string! " + outValue + "  " + e.getMessage());
		}

		return outValue;
	}

	/**
	 * Getting data from the message
	 **/

	private SCPushNotificationModel GetNotificationFromData(Map<String, String> message)
	{
		SCPushNotificationModel model = new SCPushNotificationModel();

		String customNotificationData = message.get(CUSTOM_NOTIFICATION_DATA_KEY);
		boolean isCustomData = customNotificationData != null && !customNotificationData.trim().isEmpty();

		// Unless custom data is present, both localization keys must exist and be non-blank, or
		// nothing is scheduled.
		if (!isCustomData && !message.containsKey(TITLE_LOC_KEY))
		{
			Log.w(TAG, "Missing title localization, skipping notification!");
			return null;
		}

		if (!isCustomData && !message.containsKey(BODY_LOC_KEY))
		{
			Log.w(TAG, "Missing body localization, skipping notification!");
			return null;
		}

		String titleLoc = message.get(TITLE_LOC_KEY);
		String bodyLoc = message.get(BODY_LOC_KEY);

		if (!isCustomData && (titleLoc == null || titleLoc.trim().isEmpty() || bodyLoc == null || bodyLoc.trim().isEmpty()))
			return null;

		Gson gson = new Gson();
		Type type = new TypeToken<ArrayList<String>>()
		{
		}.getType();

		//localize title

		if (titleLoc != null && !titleLoc.trim().isEmpty())
		{
			// A missing argument key gives an empty list; a JSON "null" gives null, which
			// GetLocalizedString absorbs.
			ArrayList<String> titleArgs = message.containsKey(TITLE_ARG_KEY) ? gson.fromJson(message.get(TITLE_ARG_KEY), type) : new ArrayList<>();
			model.TranslatedTitle = GetLocalizedString(titleLoc, titleArgs);
		}

		//localize body

		if (bodyLoc != null && !bodyLoc.trim().isEmpty())
		{
			ArrayList<String> bodyArgs = message.containsKey(BODY_ARG_KEY) ? gson.fromJson(message.get(BODY_ARG_KEY), type) : new ArrayList<>();
			model.TranslatedBody = GetLocalizedString(bodyLoc, bodyArgs);
		}

		//Get channel ID
		String channelId = message.get(CHANNEL_KEY);

		if (channelId == null || channelId.trim().isEmpty())
		{
			channelId = "DefaultChannel";
		}

		//Get small icon
		String smallIcon = message.get(SMALL_ICON_KEY);

		if (smallIcon == null || smallIcon.trim().isEmpty())
		{
			smallIcon = "icon_0";
		}

		//Get large icon
		String largeIcon = message.get(LARGE_ICON_KEY);

		if (largeIcon == null || largeIcon.trim().isEmpty())
		{
			largeIcon = "";
		}

		//Get notification ID
		String notifId = message.get(NOTIFICATION_ID);

		if (notifId == null || notifId.trim().isEmpty())
		{
			notifId = "";
		}

		//Get notification hash
		String notifHash = message.get(NOTIFICATION_HASH);

		if (notifHash == null || notifHash.trim().isEmpty())
		{
			notifHash = "";
		}

		model.ChannelId = channelId;
		model.SmallIcon = smallIcon;
		model.LargeIcon = largeIcon;
		model.NotificationId = notifId;
		model.NotificationHash = notifHash;
		model.CustomNotificationData = customNotificationData;

		// Custom-data models return here as Instant, with Priority 0 and FireTimestamp 0, so a
		// payload that the router declines falls back to the default display.
		if (isCustomData)
		{
			model.NotificationSlot = SCNotificationSlot.Instant;
			return model;
		}

		//Get slot type
		int slotType = parseIntWithDefault(message.get(TIME_SLOT_KEY), SCNotificationSlot.LastLoginTime.getValue());

		SCNotificationSlot modelSlotTyp = SCNotificationSlot.valueOf(slotType);
		model.NotificationSlot = modelSlotTyp;

		model.Priority = parseIntWithDefault(message.get(PRIORITY_KEY), 0);

		//get fire time
		String timeString = message.get(TIMESTAMP_KEY);

		// Timezone adjustment is on unless the payload says "false"; the last-login day override
		// is off unless it says "true".
		Boolean adjustTimezone = parseBooleanWithDefault(message.get(ADJUST_TIMEZONE_KEY), true);
		Boolean overrideLastLoginDay = parseBooleanWithDefault(message.get(LASTLOGIN_DAYOVERRIDE), false);

		// Null when the date is missing or malformed, or when it is still in the past after
		// adjustment.
		Long timestamp = getTimeStampFromDateString(timeString, adjustTimezone);

		if (modelSlotTyp == SCNotificationSlot.LastLoginTime)
		{
			// For LastLoginTime the server date counts only when the override is set; otherwise
			// null forces the next-day-at-login-time result.
			timestamp = overrideLastLoginDay ? timestamp : null;
			timestamp = getTimeStampForLastLoginTimeSlot(timestamp);
		}

		if (modelSlotTyp == SCNotificationSlot.Instant)
		{
			// Instant ignores any parsed date and fires three seconds from now, so a bad or
			// missing date does not block it.
			timestamp = (System.currentTimeMillis() + 3000);
		}

		// Reached with null for Morning or Evening with an unusable date, or for LastLoginTime
		// before any login was stored.
		if (timestamp == null)
			return null;

		model.FireTimestamp = timestamp;

		return model;
	}

	/**
	 * Debug dump of the saved queue, reading the same extras keys that scheduling writes.
	 */
	public void LogNotificationQueue()
	{
		final UnityNotificationManager manager = UnityNotificationManager.getNotificationManagerImpl(this, UnityPlayer.currentActivity, null);
		List<Notification.Builder> list = manager.loadSavedNotifications();

		Log.d(TAG, "===Printing scheduled notifications===");

		for (Notification.Builder builder : list)
		{
			Bundle bundle = builder.getExtras();
			ZonedDateTime dt = getDateTimeFromTimestampInMiliseconds(bundle.getLong("fireTime", 0));
			int timeSlot = bundle.getInt(TIME_SLOT_KEY, -1);
			int prio = bundle.getInt(PRIORITY_KEY, 0);
			String hash = bundle.getString(NOTIFICATION_HASH, "not found");
			String id = bundle.getString(NOTIFICATION_ID, "not found");
			Log.d(TAG, "Notification scheduled: \n" + " id: " + id + "\n date: " + dt + "\n slot: " + timeSlot + "\n priority: " + prio + "\n hash: " + hash);
		}

		Log.d(TAG, "===Scheduled notifications End===");
	}

	/**
	 * SC_IdsToCancel is a JSON array of SC_NotificationId strings. Each saved match is cancelled
	 * by its int id unless its non-blank hash equals this message's hash. For example, with ["a"]
	 * and hash "h1", a saved "a" carrying h1 is kept while one carrying h0 is cancelled.
	 */
	private void HandleCancellingNotifications(Map<String, String> message)
	{
		if (!message.containsKey(NOTIFICATIONS_TO_CANCEL_KEY))
			return;

		String messageHash = message.getOrDefault(NOTIFICATION_HASH, null);

		Gson gson = new Gson();
		Type type = new TypeToken<ArrayList<String>>()
		{
		}.getType();

		ArrayList<String> cancelledIDs = message.containsKey(NOTIFICATIONS_TO_CANCEL_KEY) ? gson.fromJson(message.get(NOTIFICATIONS_TO_CANCEL_KEY), type) : new ArrayList<>();

		// A JSON "null" or an empty array cancels nothing.
		if (cancelledIDs == null || cancelledIDs.size() <= 0)
		{
			return;
		}

		if (messageHash == null)
			Log.w(TAG, "Received a cancellation message with no hash - will cancel everything!");
		else
			Log.d(TAG, "Received a cancellation message with hash " + messageHash);

		final UnityNotificationManager manager = UnityNotificationManager.getNotificationManagerImpl(this, UnityPlayer.currentActivity, null);
		List<Notification.Builder> list = manager.loadSavedNotifications();

		for (Notification.Builder builder : list)
		{
			Bundle bundle = builder.getExtras();
			Log.d(TAG, "Found Already Scheduled: " + bundle);

			// Notifications saved without an id read as "" and match only if the list contains an
			// empty string.
			String notificationId = bundle.getString(NOTIFICATION_ID, "");

			if (cancelledIDs.contains(notificationId))
			{
				String notificationHash = bundle.getString(NOTIFICATION_HASH, "");

				// if the scheduled notification has the same hash as the message - do not cancel it
				if (!notificationHash.trim().isEmpty() && notificationHash.equals(messageHash))
					continue;

				int currentNotificationId = bundle.getInt("id", -1);
				Log.d(TAG, "Cancelling scheduled notification with id " + notificationId);
				manager.cancelPendingNotification(currentNotificationId);
			}
		}
	}

	/**
	 * Timestamp logic (from the message)
	 **/

	private Long getTimeStampFromDateString(String dateString, Boolean adjustTimezone)
	{
		DateTimeFormatter deserializationFormat = DateTimeFormatter
				.ofPattern(TIMESTAMP_FORMAT)
				.withZone(ZoneId.of("UTC"));

		try
		{
			// Any failure, including a null string, lands in the catch below and yields null.
			ZonedDateTime dt = ZonedDateTime.parse(dateString, deserializationFormat);
			Log.d(TAG, "Deserialized date from notification model: " + dt);

			if (adjustTimezone)
			{
				dt = adjustDateToTimezone(dt);

				if (dt == null)
					return null;
			}

			// Milliseconds come from whole epoch seconds, so sub-second precision is dropped.
			long timestamp = getTimestampInMs(dt);

			Log.d(TAG, "Notification timestamp to set: " + timestamp);

			return timestamp;
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to deserialize notification date!");
			e.printStackTrace();
		}

		return null;
	}

	private ZonedDateTime adjustDateToTimezone(ZonedDateTime utcTime)
	{
		TimeZone timeZone = TimeZone.getDefault();
		ZoneId zoneId = timeZone.toZoneId();

		ZonedDateTime now = ZonedDateTime.now();

		// Keeps the wall-clock date and time from the UTC string but moves them into the device
		// zone. In UTC+2 and in UTC+9 alike, 20:00Z on a day becomes 20:00 local on that day.
		utcTime = utcTime.withZoneSameLocal(zoneId);
		Log.d(TAG, "Deserialized date localized: " + utcTime);

		// add a day - for timezones with negative/positive offsets in order to not push notifications to days before them 0:00
		if (utcTime.isBefore(now))
		{
			utcTime = utcTime.plusDays(1);
			Log.d(TAG, "Added a day, deserialized date localized: " + utcTime);
		}

		if (utcTime.isBefore(now))
		{
			Log.w(TAG, "Notification still set to be shown in the past! Won't schedule the notification!");
			return null;
		}

		return utcTime;
	}

	/**
	 * Returns null when no login was ever stored. A future server date keeps its day but takes the
	 * login's hour, minute and second, unless that lies in the past. Otherwise it falls back to
	 * tomorrow at the login time.
	 */
	private Long getTimeStampForLastLoginTimeSlot(Long serverDate)
	{
		// Read fresh on each call, so a login stored between messages takes effect immediately.
		long lastLoginTimeStampLong = getLastLoginTimestamp();

		if (lastLoginTimeStampLong == 0)
		{
			Log.w(TAG, "last login time not set yet, returning null timestamp");
			return null;
		}

		// Only the login's hour, minute and second are used, taken in the device zone.
		ZonedDateTime lastLoginTime = getDateTimeFromTimestampInMiliseconds(lastLoginTimeStampLong, ZoneId.systemDefault());

		if (serverDate != null)
		{
			ZonedDateTime sevDate = getDateTimeFromTimestampInMiliseconds(serverDate);

			Log.d(TAG, "Provided date from server for last login time: " + sevDate + " trying to adjust date...");

			if (sevDate.isAfter(ZonedDateTime.now()))
			{
				// A server date at 18:00 on some day, with a last login at 07:15:30, gives
				// 07:15:30 on that day. A result already in the past falls back to tomorrow below.
				ZonedDateTime targetDate = sevDate.withHour(lastLoginTime.getHour())
						.withMinute(lastLoginTime.getMinute())
						.withSecond(lastLoginTime.getSecond());

				Log.d(TAG, "Date from server adjusted to login time with result: " + targetDate);

				if (targetDate.isAfter(ZonedDateTime.now()))
					return getTimestampInMs(targetDate);
			}
			else
			{
				Log.d(TAG, "Provided date from server: " + sevDate + " seems to be in the past, scheduling notification for tomorrow instead.");
			}
		}

		// Nanoseconds are not cleared here, but getTimestampInMs drops them. For example, at 22:00
		// with a login at 07:15:30, the result is 07:15:30 tomorrow.
		ZonedDateTime tomorrowLoginTime = ZonedDateTime.now().plusDays(1)
				.withHour(lastLoginTime.getHour())
				.withMinute(lastLoginTime.getMinute())
				.withSecond(lastLoginTime.getSecond());

		Log.d(TAG, "Tomorrow login time set as: " + tomorrowLoginTime);

		return getTimestampInMs(tomorrowLoginTime);
	}

	private ZonedDateTime getDateTimeFromTimestampInMiliseconds(long timestamp, ZoneId zoneId)
	{
		return ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp), zoneId);
	}

	private long getTimestampInMs(ZonedDateTime time)
	{
		// A time of 12:00:00.750 becomes a value ending in 000 milliseconds.
		return time.toEpochSecond() * 1000;
	}

	/**
	 * SharedPrefs
	 **/

	public static void setLastLoginTimestamp(Context context, long timestamp)
	{
		ZonedDateTime dt = getDateTimeFromTimestampInMiliseconds(timestamp);
		Log.d(TAG, "Last login timestamp long trying to " + timestamp + " date: " + dt);

		try
		{
			SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();

			editor.putLong(LAST_LOGIN_PREFS_KEY, timestamp);
			editor.apply();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to set last login timestamp! " + e.getMessage());
			return;
		}

		Log.d(TAG, "Last login timestamp set to " + timestamp + " date: " + dt);
	}

	public long getLastLoginTimestamp()
	{
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE_NAME, MODE_PRIVATE);
		// Returns 0 when no login has been stored.
		return prefs.getLong(LAST_LOGIN_PREFS_KEY, 0);
	}

	/**
	 * Token
	 **/
	@Override
	public void onNewToken(String token)
	{
		// The refreshed token is only logged, not stored or sent anywhere from this code.
		Log.d(TAG, "Refreshed token: " + token);
	}

}
