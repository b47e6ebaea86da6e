/*
 * Process-wide record of the call announced by push: its state, caller number, the user's chosen
 * action and how its notification was shown, kept in one lazily created instance whose fields are
 * changed in place.
 */
package fr.drasatra.pushnotification;

public class PushedCall {

    public enum CALL_STATE {
        ENDED,
        REJECTED,
        NOTIFYING,
        HANDLED_BY_STACK,
        CONNECTED,
        NONE
    }
    public enum USER_ACTION {
        ANSWER,
        HANGUP,
        NONE
    }

    public enum NOTIFICATION_TYPE {
        SCREEN_LOCKED,
        SCREEN_UNLOCKED,
        NONE
    }
    private CALL_STATE currentCallState;
    private String callerNum;
    private USER_ACTION userAction;
    private NOTIFICATION_TYPE notificationType;

    /**
     * The nested holder class is initialized on the first getInstance call, and JVM class
     * initialization makes the instance get created exactly once, even across threads.
     */
    private static class PushedCallHolder {
        private final static PushedCall instance = new PushedCall();
    }

    /**
     * Starts in the same neutral state that setDefaultValue restores: every enum is set to NONE
     * and the caller is empty.
     */
    private PushedCall() {
        setCurrentCallState(CALL_STATE.NONE);
        setCallerNum("");
        setUserAction(USER_ACTION.NONE);
        setNotificationType(NOTIFICATION_TYPE.NONE);
    }

    /**
     * Every caller gets the same object, so a change made anywhere is seen everywhere.
     */
    public static PushedCall getInstance() {
        return PushedCall.PushedCallHolder.instance;
    }

    public CALL_STATE getCallState() {
        return currentCallState;
    }

    public void setCurrentCallState(CALL_STATE currentCallState) {
        this.currentCallState = currentCallState;
    }

    public String getCallerNum() {
        return callerNum;
    }

    public void setCallerNum(String callerNum) {
        this.callerNum = callerNum;
    }

    public USER_ACTION getUserAction() {
        return userAction;
    }

    public void setUserAction(USER_ACTION userAction) {
        this.userAction = userAction;
    }
    /**
     * Because the instance is never replaced, this reset is the only way to clear data left over
     * from a previous call.
     */
    public void setDefaultValue(){
        setCurrentCallState(CALL_STATE.NONE);
        setCallerNum("");
        setUserAction(USER_ACTION.NONE);
        setNotificationType(NOTIFICATION_TYPE.NONE);
    }

    public NOTIFICATION_TYPE getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(NOTIFICATION_TYPE notificationType) {
        this.notificationType = notificationType;
    }

    @Override
    public String toString() {
        // One-line summary intended for log output.
        return "PushedCall State= " + getCallState() + " / callerNum= " + getCallerNum() + " / UserAction= " + getUserAction() + " / notificationType= " + getNotificationType();
    }
}
