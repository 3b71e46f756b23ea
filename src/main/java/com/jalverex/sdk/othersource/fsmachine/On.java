/*
 * Pairs an event name with the callback FSmeh runs when that event reaches a state holding this
 * pair.
 */
package com.jalverex.sdk.othersource.fsmachine;

import java.util.ArrayList;

/**
 * Class associated to events, for syntactic sugar.
 */
public class On {
	
	public interface OnCB {
		void on(String event, ArrayList arguments);
	}
	public String event;
	public OnCB callback;
	
    public On(String event, OnCB callback) {
		super();
		this.event = event;
		this.callback = callback;
	}
}
