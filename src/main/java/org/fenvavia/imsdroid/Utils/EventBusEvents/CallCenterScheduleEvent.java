package org.fenvavia.imsdroid.Utils.EventBusEvents;

/**
 * EventBus event carrying a call center schedule
 */
public class CallCenterScheduleEvent {
    public String schedule;

    /**
     * Stores the message as given; null or empty passes through unchecked.
     */
    public CallCenterScheduleEvent(String schedule_msg) {
        this.schedule = schedule_msg;
    }
}
