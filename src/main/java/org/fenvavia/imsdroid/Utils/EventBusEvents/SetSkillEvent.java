package org.fenvavia.imsdroid.Utils.EventBusEvents;

/**
 * EventBus event carrying the outcome of a skill change request
 */
public class SetSkillEvent {
    /**
     * "event-set-skill-request-success" or "event-set-skill-request-error".
     */
    public String setSkill;

    public SetSkillEvent(String set_skill) {
        this.setSkill = set_skill;
    }
}
