package com.elretix.pushnotifications;

/**
 * Base data class parsed from the CustomNotificationData field in push payloads.
 * Used to determine the type of custom notification to route.
 *
 * Expected payload format:
 * "CustomNotificationData": "{\"type\": \"missionProgress\", ...}"
 */
public class CustomNotificationData {

    /** The notification type identifier (e.g. "missionProgress") */
    public String type;
}
