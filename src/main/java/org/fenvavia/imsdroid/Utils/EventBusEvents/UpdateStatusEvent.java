package org.fenvavia.imsdroid.Utils.EventBusEvents;

/**
 * EventBus event telling that the stored call center availability changed
 */
public class UpdateStatusEvent {
}
