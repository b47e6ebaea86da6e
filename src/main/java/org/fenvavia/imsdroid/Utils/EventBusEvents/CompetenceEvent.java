/*
 * Bundles an active flag, fixed once built, with a request interval that any holder of the event
 * can still change.
 */
package org.fenvavia.imsdroid.Utils.EventBusEvents;

/**
 * EventBus event toggling competence requests
 */
public class CompetenceEvent {

    public final boolean active;
    public int request_interval;

    public CompetenceEvent(boolean comp_active) {
        this.active = comp_active;
        // Falls back to 2 when no interval is given, while the two-argument constructor accepts
        // any int, including zero or negative values.
        this.request_interval = 2;
    }
    public CompetenceEvent(boolean comp_active, int request_interval) {
        this.active = comp_active;
        this.request_interval = request_interval;
    }
}
