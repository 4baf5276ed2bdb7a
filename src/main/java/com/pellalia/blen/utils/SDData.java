package com.pellalia.blen.utils;

import com.pellalia.nprotocol.Events;

/**
 * An event to send to the lock after a delay.
 */
public class SDData {

	private Events event;
	private String data;
	private int delayTime;

	/**
	 * Fixed at construction; there are no setters.
	 */
	public SDData(Events event, String data, int delayTime) {
		this.event = event;
		this.data = data;
		this.delayTime = delayTime;
	}

	public Events getEvent() {
		return event;
	}

	public String getData() {
		return data;
	}

	public int getDelayTime() {
		return delayTime;
	}
}
