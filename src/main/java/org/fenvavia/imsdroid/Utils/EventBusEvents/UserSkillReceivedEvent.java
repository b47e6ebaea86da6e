package org.fenvavia.imsdroid.Utils.EventBusEvents;

/**
 * EventBus event carrying a competence of the user received from the server
 */
public class UserSkillReceivedEvent {
    public String competence;

    public UserSkillReceivedEvent(String competence) {
        this.competence = competence;
    }
}
