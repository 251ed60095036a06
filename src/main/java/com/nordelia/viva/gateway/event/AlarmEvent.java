package com.nordelia.viva.gateway.event;

/**
 * Payload of a poll envelope of type "AlarmEvent", handed to the poll listeners. No listener reads
 * any of its fields, so none are mapped.
 */
public class AlarmEvent {
}
