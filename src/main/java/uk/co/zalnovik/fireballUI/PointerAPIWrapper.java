/*
 * Thin static pass-throughs to MotionEvent that give touch code one place to read actions and each
 * pointer's id and coordinates.
 */
package uk.co.zalnovik.fireballUI;

import android.view.MotionEvent;

// MotionEvent helpers for GridBaseView_Timer's touch handling
public class PointerAPIWrapper {

	// 0 down, 1 up, 2 move, 3 cancel, as MotionEvent's masked actions
	public static int getActionType(MotionEvent event) {
		return event.getActionMasked();
	}

	public static boolean isACTION_POINTER_UP_event(MotionEvent event) {
		// Masked, so pointer index bits in the action do not stop the match.
		return event.getActionMasked() == MotionEvent.ACTION_POINTER_UP;
	}

	public static int getPointerId(MotionEvent event, int pointerIndex) {
		return event.getPointerId(pointerIndex);
	}

	public static int findPointerIndex(MotionEvent event, int pointerId) {
		// Returns -1 when that pointer id is not in this event.
		return event.findPointerIndex(pointerId);
	}

	/**
	 * The coordinates are relative to the view that received the event.
	 */
	public static float getXFromIndex(MotionEvent event, int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public static float getYFromIndex(MotionEvent event, int pointerIndex) {
		return event.getY(pointerIndex);
	}
}
