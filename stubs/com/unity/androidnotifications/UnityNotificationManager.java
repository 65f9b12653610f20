package com.unity.androidnotifications;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain stand-in for Unity's notification manager, part of the host app that is not rebuilt here.
 * It keeps each scheduled builder under an int "id" extra until that id is cancelled; it sets no
 * alarm and posts nothing.
 */
public class UnityNotificationManager {

    private static UnityNotificationManager instance;

    private final Context context;
    private final Map<Integer, Notification.Builder> scheduled = new LinkedHashMap<>();
    private int lastId;

    private UnityNotificationManager(Context context) {
        this.context = context;
    }

    /** Gives one manager for the process. */
    public static synchronized UnityNotificationManager getNotificationManagerImpl(Context context, Activity activity, Object callback) {
        if (instance == null) {
            instance = new UnityNotificationManager(context.getApplicationContext());
        }
        return instance;
    }

    public Notification.Builder createNotificationBuilder(String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public synchronized void scheduleNotification(Notification.Builder builder, boolean customized) {
        int id = ++lastId;
        builder.getExtras().putInt("id", id);
        scheduled.put(id, builder);
    }

    /** A copy, so that callers may cancel while they walk it. */
    public synchronized List<Notification.Builder> loadSavedNotifications() {
        return new ArrayList<>(scheduled.values());
    }

    public synchronized void cancelPendingNotification(int id) {
        scheduled.remove(id);
    }
}
