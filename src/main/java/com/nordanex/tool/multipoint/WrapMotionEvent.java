/*
 * Holds one MotionEvent; wrap is the factory, and getAction returns the raw action code, pointer
 * index bits included.
 */
package com.nordanex.tool.multipoint;

import android.view.MotionEvent;

/**
 * Wraps a touch event for the on-screen joystick.
 */
public class WrapMotionEvent {
	protected MotionEvent event;

	protected WrapMotionEvent(MotionEvent event) {
		this.event = event;
	}

	public static WrapMotionEvent wrap(MotionEvent event) {
		return new WrapMotionEvent(event);
	}

	public int getAction() {
		return event.getAction();
	}
}
