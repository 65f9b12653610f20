package com.elretix.pushnotifications;

/**
 * Data class for the "missionProgress" notification type.
 * Parsed from the CustomNotificationData JSON field.
 *
 * Expected payload:
 * "CustomNotificationData": "{\"type\": \"missionProgress\", \"startTime\": \"...\", \"finishTime\": \"...\", \"missionCount\": 5}"
 */
public class MissionProgressData {

    /** UTC start time of the timed segment (ISO format: "yyyy-MM-dd'T'HH:mm:ss'Z'") */
    public String startTime;

    /** UTC finish time - all missions should be completed by this time */
    public String finishTime;

    /** Number of missions to complete during the timed segment */
    public int missionCount;

    /** Discriminator field (should be "missionProgress") */
    public String type;
}
