/*
 * Holds one event name to post on the EventBus.
 */
package com.dordafen.metro;

public class MessageEvent {
	public final String eventName;
	
	public MessageEvent(String eventname) {
        this.eventName = eventname;
	}
}
