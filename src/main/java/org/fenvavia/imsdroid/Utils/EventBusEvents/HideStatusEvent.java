package org.fenvavia.imsdroid.Utils.EventBusEvents;

/**
 * EventBus event telling that the call center status is unknown and must not be shown
 */
public class HideStatusEvent {
}
