/*
 * Holds a slot number and an active flag, both fixed once the event is constructed.
 */
package com.opera.max.core.e;

public class SlotStateEvent {
	public final int slot;
	public final boolean active;

	public SlotStateEvent(int slot, boolean active) {
		this.slot = slot;
		this.active = active;
	}
}
