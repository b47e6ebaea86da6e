// Stand-in for what the relay's REST backend keeps per account (call history, video mail, competence,
// contacts, prepaid credit, push registrations, survey answers). Tests read and set it through these members.
package stubs.relay;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class AccountState {
    private static final AtomicInteger sNextCdrId = new AtomicInteger(1);

    public final Accounts.Account account;
    /** The hash issued by the last successful provisioning; "" before any. */
    public volatile String hashTemp = "";
    public volatile int newVideoMails;
    public volatile boolean videoMailEnabled = true;
    public volatile boolean videoMailNotification;
    public volatile int divertTimeout = 30;
    /** Password-recovery mails sent (portal ajax/lost_password.php). */
    public volatile int passwordResetMails;
    /** The competence the user asks for (typeComp "Out"). */
    public volatile String competence;
    /** Prepaid credit; null when the account is not prepaid. */
    public volatile BigDecimal credit;
    public volatile String creditUnit = "";
    /** Push tokens registered for the account; the app's logout removes its own. */
    public final Set<String> pushTokens = ConcurrentHashMap.newKeySet();
    /** Numbers in the user's contacts: their history entries come with alreadyInContact. */
    public final Set<String> contacts = ConcurrentHashMap.newKeySet();
    /** Posted survey answers, each "<chargingVector> <JSON body>". */
    public final List<String> surveyAnswers = new CopyOnWriteArrayList<>();
    /** The account's contact list (column → value, e.g. "name", "main_phone"; an added one's number
     *  joins contacts) and its version. */
    public final List<Map<String, String>> contactList = new CopyOnWriteArrayList<>();
    public volatile int contactsVersion = 1;
    final List<Call> history = new CopyOnWriteArrayList<>();

    AccountState(Accounts.Account account) {
        this.account = account;
        competence = Accounts.setting(account.login + ".competence");
        String[] prepaid = Accounts.setting(account.login + ".prepaid").split(" ", 2);
        if (!prepaid[0].isEmpty()) {
            credit = new BigDecimal(prepaid[0]);
            creditUnit = prepaid.length > 1 ? prepaid[1] : "";
        }
    }

    /**
     * Records a call in the account's history, as the platform does at the end of a call.
     * callType: incomingCalls, outgoingCalls, missedCalls, relayedIncomingCalls, videomail...;
     * dateTime in seconds since the epoch. Returns the entry's cdr_id.
     */
    public String addCall(String callType, String number, long dateTime) {
        Call c = new Call(String.valueOf(sNextCdrId.getAndIncrement()), callType, number, dateTime);
        history.add(c);
        return c.cdrId;
    }

    /** cdr_id of the calls in the history, oldest first. */
    public List<String> historyIds() {
        List<String> ids = new ArrayList<>();
        for (Call c : history) {
            ids.add(c.cdrId);
        }
        return ids;
    }

    static final class Call {
        final String cdrId;
        final String cdrDate;
        final String sessionId = UUID.randomUUID().toString();
        final String callType;
        final String number;
        final long dateTime;

        Call(String cdrId, String callType, String number, long dateTime) {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            this.cdrId = cdrId;
            this.cdrDate = f.format(new Date(dateTime * 1000));
            this.callType = callType;
            this.number = number;
            this.dateTime = dateTime;
        }
    }
}
