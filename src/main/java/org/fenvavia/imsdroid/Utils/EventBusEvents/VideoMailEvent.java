/*
 * Bundles an active flag, fixed once built, with a request interval that any holder of the event
 * can still change.
 */
package org.fenvavia.imsdroid.Utils.EventBusEvents;

/**
 * EventBus event toggling video mail requests
 */
public class VideoMailEvent {

    public final boolean active;
    public int request_interval;

    public VideoMailEvent(boolean vm_active) {
        this.active = vm_active;
        // Falls back to 2 when no interval is given, while the two-argument constructor accepts
        // any int without a range check.
        this.request_interval = 2;
    }
    public VideoMailEvent(boolean vm_active, int request_interval) {
        this.active = vm_active;
        this.request_interval = request_interval;
    }
}
