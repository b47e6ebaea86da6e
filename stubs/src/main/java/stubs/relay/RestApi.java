// Stand-in for the relay's REST backend (service API and REST API, both served by RelayServer):
// call history, video mail, competences, call-centre status, prepaid balance, push registrations,
// user info and satisfaction surveys, answered from the kept state. Every request needs the
// account's current hashTemp (401 otherwise).
package stubs.relay;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class RestApi {

    private RestApi() {
    }

    static RelayServer.Reply handle(RelayServer srv, String method, String[] seg, Map<String, String> q, String body) {
        String hash = q.get("hashTemp");
        String route = method + " " + String.join("/", seg);
        if (seg[0].equals("accounts") && seg.length > 2) {
            AccountState s = srv.state(seg[1]);
            if (s == null) {
                return error(404, "no such account");
            }
            if (hash == null || !hash.equals(s.hashTemp)) {
                return error(401, "hashTemp");
            }
            return account(s, method, seg, q);
        }
        AccountState s = srv.byHashTemp(hash);
        if (route.matches("GET callcenter/status|GET prepaid/balance|DELETE notifications/registration"
                + "|GET userapp/survey/form/[^/]+/[^/]+|POST userapp/survey/history/[^/]+/[^/]+") && s == null) {
            return error(401, "hashTemp");
        }
        if (route.equals("GET callcenter/status")) {
            StringBuilder groups = new StringBuilder();
            synchronized (srv) {
                for (Map.Entry<String, Map<String, int[]>> g : srv.mQueues.entrySet()) {
                    StringBuilder queues = new StringBuilder();
                    if (g.getValue() != null) {
                        for (Map.Entry<String, int[]> queue : g.getValue().entrySet()) {
                            queues.append(queues.length() > 0 ? "," : "").append(str(queue.getKey()))
                                    .append(":{\"availableagentcount\":").append(queue.getValue()[0])
                                    .append(",\"waitingusers\":").append(queue.getValue()[1]).append('}');
                        }
                    }
                    groups.append(groups.length() > 0 ? "," : "").append(str(g.getKey())).append(':')
                            .append(g.getValue() == null ? "\"closed\"" : "{" + queues + "}");
                }
            }
            return ok("{\"callCenterStatus\":{" + groups + "}}");
        }
        if (route.equals("GET prepaid/balance")) {
            if (s.credit == null) {
                return error(404, "not prepaid");
            }
            return ok("{\"credit\":" + s.credit.toPlainString() + ",\"unitSymbol\":" + str(s.creditUnit) + "}");
        }
        if (route.equals("DELETE notifications/registration")) {
            if (q.getOrDefault("token", "").isEmpty()) {
                return error(400, "token");
            }
            return ok(String.valueOf(s.pushTokens.remove(q.get("token"))));
        }
        if (route.startsWith("GET userapp/survey/form/")) {
            String form = srv.mSurveyForms.getOrDefault(seg[4], Accounts.setting("survey." + seg[4]));
            if (!seg[3].equals(s.account.uid) || form.isEmpty()) {
                return error(404, "no form");
            }
            return ok(form);
        }
        if (route.startsWith("POST userapp/survey/history/")) {
            if (!seg[4].equals(s.account.uid)) {
                return error(404, "no such uid");
            }
            if (!body.trim().startsWith("{")) {
                return error(400, "answers");
            }
            s.surveyAnswers.add(seg[3] + " " + body.trim());
            return ok("true");
        }
        return error(404, "no such request");
    }

    private static RelayServer.Reply account(AccountState s, String method, String[] seg, Map<String, String> q) {
        String route = method + " " + String.join("/", java.util.Arrays.copyOfRange(seg, 2, seg.length));
        if (route.startsWith("GET history/") && seg.length == 4) {
            long since = Long.parseLong(q.getOrDefault("datetime", "0"));
            StringBuilder list = new StringBuilder();
            for (AccountState.Call c : s.history) {
                if (c.dateTime >= since && (seg[3].equals("calls") || seg[3].equals(c.callType))) {
                    list.append(list.length() > 0 ? "," : "").append(call(s, c));
                }
            }
            return ok("[" + list + "]");
        }
        if (route.startsWith("DELETE history/") && seg.length == 5) {
            for (AccountState.Call c : s.history) {
                if (c.cdrDate.equals(seg[3]) && c.cdrId.equals(seg[4])) {
                    s.history.remove(c);
                    return ok("true");
                }
            }
            return error(404, "no such entry");
        }
        switch (route) {
            case "DELETE history":
                s.history.clear();
                return ok("true");
            case "GET videomail/new":
                return ok(String.valueOf(s.newVideoMails));
            case "PUT videomail/settings":
                if (q.containsKey("divertTimeout")) {
                    s.divertTimeout = Integer.parseInt(q.get("divertTimeout"));
                }
                if (q.containsKey("enabled")) {
                    s.videoMailEnabled = q.get("enabled").equals("1");
                }
                if (q.containsKey("activeNotification")) {
                    s.videoMailNotification = q.get("activeNotification").equals("1");
                }
                // fall through: the answer holds the settings afterwards
            case "GET videomail/settings":
                return ok("{\"enabled\":" + s.videoMailEnabled + ",\"activeNotification\":" + s.videoMailNotification
                        + ",\"divertTimeout\":" + str(String.valueOf(s.divertTimeout)) + "}");
            case "PUT competences":
                if (q.getOrDefault("competence", "").isEmpty()) {
                    return error(400, "competence");
                }
                s.competence = q.get("competence");
                // fall through: the answer holds the competences afterwards
            case "GET competences":
                return ok(s.competence.isEmpty() ? "[]" : "[{\"competence\":" + str(s.competence) + ",\"typeComp\":\"Out\"}]");
            case "GET competences/available":
                StringBuilder list = new StringBuilder();
                for (String c : Accounts.setting("competences").split(",")) {
                    list.append(list.length() > 0 ? "," : "").append("{\"competence\":").append(str(c.trim())).append('}');
                }
                return ok("[" + list + "]");
            case "GET info":
                return ok("{\"profil_name\":" + str(s.account.profileName) + "}");
            default:
                return error(404, "no such request");
        }
    }

    private static String call(AccountState s, AccountState.Call c) {
        Accounts.Account other = Accounts.bySipNumber(c.number);
        String name = other == null ? "" : other.displayName;
        for (Map<String, String> contact : s.contactList) {
            if (c.number.equals(contact.get("main_phone"))) {
                name = contact.getOrDefault("name", "");
            }
        }
        String[] names = (name + " ").split(" ", 2);
        return "{\"cdr_date\":" + str(c.cdrDate) + ",\"cdr_id\":" + str(c.cdrId) + ",\"sessionId\":" + str(c.sessionId)
                + ",\"firstName\":" + str(URLEncoder.encode(names[0], StandardCharsets.UTF_8))
                + ",\"lastName\":" + str(URLEncoder.encode(names[1].trim(), StandardCharsets.UTF_8))
                + ",\"alreadyInContact\":" + s.contacts.contains(c.number) + ",\"callNumber\":" + str(c.number) + ",\"callNumberToDisplay\":" + str(c.number)
                + ",\"callType\":" + str(c.callType) + ",\"dateTime\":" + c.dateTime + "}";
    }

    static RelayServer.Reply ok(String response) {
        return new RelayServer.Reply(200, "application/json",
                "{\"http_response_code\":200,\"response\":" + response + ",\"comment\":\"\"}");
    }

    static RelayServer.Reply error(int status, String comment) {
        return new RelayServer.Reply(status, "application/json",
                "{\"http_response_code\":" + status + ",\"response\":false,\"comment\":" + str(comment) + "}");
    }

    /** A JSON string literal. */
    static String str(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
