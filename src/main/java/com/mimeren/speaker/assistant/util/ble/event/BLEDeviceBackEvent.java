package com.mimeren.speaker.assistant.util.ble.event;

/**
 * A notification from the speaker: event names it, param holds the text it sent.
 */
public class BLEDeviceBackEvent {
    public String event;
    public String param;
}
