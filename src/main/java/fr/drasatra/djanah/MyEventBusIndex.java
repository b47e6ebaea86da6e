/*
 * Precomputed EventBus subscriber index, mapping each subscriber class to the handler method names
 * and event types it receives. With it, EventBus can register those classes without scanning their
 * methods at runtime. The static block fills the map once, when the class loads. getSubscriberInfo
 * is a plain lookup into that map.
 */
package fr.drasatra.djanah;

import java.util.HashMap;
import java.util.Map;

import org.fenvavia.imsdroid.Fragments.ScreenWidgetFragment;
import org.fenvavia.imsdroid.Screens.ScreenPreferencesFragmentV3;
import org.fenvavia.imsdroid.Screens.ScreenTabDialer;
import org.fenvavia.imsdroid.Screens.ScreenWidgets;
import org.fenvavia.imsdroid.Utils.EventBusEvents.CompetenceEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.HideStatusEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.PrepaidEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.SetSkillEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.StatusEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.StoreCommunicationEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.UpdateStatusEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.UpdateVMEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.UserSkillReceivedEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.VideoMailEvent;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

public class MyEventBusIndex implements SubscriberInfoIndex {
    /**
     * Keyed by subscriber class; because putIndex uses put, a second entry for the same class
     * would replace the first.
     */
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX = new HashMap<>();

    static {
        // The true flag tells EventBus to also look up subscriber info for superclasses. The
        // two-argument SubscriberMethodInfo uses EventBus defaults: POSTING thread mode, priority
        // 0, not sticky.
        putIndex(new SimpleSubscriberInfo(ScreenPreferencesFragmentV3.SettingsFragment.class, true, new SubscriberMethodInfo[]{new SubscriberMethodInfo("handleSetSkill", SetSkillEvent.class)}));
        putIndex(new SimpleSubscriberInfo(ScreenWidgets.class, true, new SubscriberMethodInfo[]{new SubscriberMethodInfo("updateMessageEvent", UpdateVMEvent.class), new SubscriberMethodInfo("updateCallCenterAvailabilityEvent", UpdateStatusEvent.class), new SubscriberMethodInfo("hideCallCenterAvailabilityEvent", HideStatusEvent.class)}));
        putIndex(new SimpleSubscriberInfo(ScreenTabDialer.class, true, new SubscriberMethodInfo[]{new SubscriberMethodInfo("ReceiveUserSkill", UserSkillReceivedEvent.class)}));
        // Handler names are looked up by reflection on the class when it registers, so renaming a
        // handler method there means changing its string here too. SetSkillEvent goes to
        // handSetSkill on this class and to handleSetSkill on the two fragment classes.
        putIndex(new SimpleSubscriberInfo(djanah.class, true, new SubscriberMethodInfo[]{new SubscriberMethodInfo("handleVideoMail", VideoMailEvent.class), new SubscriberMethodInfo("handleStatus", StatusEvent.class), new SubscriberMethodInfo("handleCompetence", CompetenceEvent.class), new SubscriberMethodInfo("handleStoreCompetence", StoreCommunicationEvent.class), new SubscriberMethodInfo("handSetSkill", SetSkillEvent.class), new SubscriberMethodInfo("handlePrepaidEvent", PrepaidEvent.class)}));
        // The same UpdateVMEvent, UpdateStatusEvent and HideStatusEvent handlers are listed for
        // ScreenWidgets above, so both screens receive these events when both are registered.
        putIndex(new SimpleSubscriberInfo(ScreenWidgetFragment.class, true, new SubscriberMethodInfo[]{new SubscriberMethodInfo("handleSetSkill", SetSkillEvent.class), new SubscriberMethodInfo("updateMessageEvent", UpdateVMEvent.class), new SubscriberMethodInfo("updateCallCenterAvailabilityEvent", UpdateStatusEvent.class), new SubscriberMethodInfo("hideCallCenterAvailabilityEvent", HideStatusEvent.class), new SubscriberMethodInfo("ReceiveUserSkill", UserSkillReceivedEvent.class)}));
    }

    private static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        // A class that was never put in the map gives null.
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        if (info != null) {
            return info;
        }
        return null;
    }
}
