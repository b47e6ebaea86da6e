package org.fenvavia.imsdroid.Utils.EventBusEvents;

/**
 * EventBus event asking to store the chosen communication mode (skill)
 */
public class StoreCommunicationEvent {
    public String Communication;

    public StoreCommunicationEvent(String communication) {
        this.Communication = communication;
    }
}
