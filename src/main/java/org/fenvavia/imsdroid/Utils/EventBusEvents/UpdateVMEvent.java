package org.fenvavia.imsdroid.Utils.EventBusEvents;

/**
 * EventBus event telling that the stored count of new video messages changed
 */
public class UpdateVMEvent {
}
