/*
 * Bundles an active flag, fixed once built, with a request interval that any holder of the event
 * can still change.
 */
package org.fenvavia.imsdroid.Utils.EventBusEvents;

/**
 * EventBus event toggling status checks
 */
public class StatusEvent {

    public final boolean active;
    public int request_interval;

    public StatusEvent(boolean status_active) {
        this.active = status_active;
        // Falls back to 2 when no interval is given, while the two-argument constructor accepts
        // any int without a range check.
        this.request_interval = 2;
    }
    public StatusEvent(boolean status_active, int request_interval) {
        this.active = status_active;
        this.request_interval = request_interval;
    }
}
