/*
 * Bundles an active flag, fixed once built, with a request interval that any holder of the event
 * can still change.
 */
package org.fenvavia.imsdroid.Utils.EventBusEvents;

/**
 * EventBus event toggling prepaid requests
 */
public class PrepaidEvent {

    public final boolean active;
    public int request_interval;

    public PrepaidEvent(boolean p_active) {
        this.active = p_active;
        // Uses 2 when no interval is passed, so both constructors always leave an interval set.
        this.request_interval = 2;
    }
    public PrepaidEvent(boolean p_active, int request_interval) {
        this.active = p_active;
        this.request_interval = request_interval;
    }
}
