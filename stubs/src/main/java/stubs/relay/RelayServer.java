// Stand-in for the relay's provisioning server (ident.php), its REST backend (RestApi) and its web
// portal (home.php, geoloc.php): one HTTPS server on 127.0.0.1, key from stub-keystore.jks, state
// kept in memory per account (AccountState) and for the service (call-centre queues, survey forms).
package stubs.relay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubs.sip.SipServer;

public final class RelayServer {
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpsServer mServer;
    private final ExecutorService mExecutor;
    private final int mSipPort;
    private final Map<String, AccountState> mStates = new ConcurrentHashMap<>();
    /** Call-centre groups: group → queue → {available agents, waiting users}; null = closed group. */
    final Map<String, Map<String, int[]>> mQueues = new LinkedHashMap<>();
    final Map<String, String> mSurveyForms = new ConcurrentHashMap<>();
    private final Map<String, Integer> mFailures = new ConcurrentHashMap<>();

    private RelayServer(HttpsServer server, int sipPort) {
        mServer = server;
        mSipPort = sipPort;
        mExecutor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "relay-stand-in");
            t.setDaemon(true);
            return t;
        });
        Accounts.reload();
        for (Accounts.Account a : Accounts.load()) {
            mStates.put(a.login, new AccountState(a));
        }
        for (String queue : Accounts.setting("callCenterQueues").split(",")) {
            String[] q = queue.trim().split(":");
            if (q.length == 4) {
                setQueue(q[0], q[1], Integer.parseInt(q[2]), Integer.parseInt(q[3]));
            }
        }
        server.createContext("/", this::handle);
        server.setExecutor(mExecutor);
    }

    /**
     * Starts the server on 127.0.0.1:port (0 = any free port). sipPort is the SIP stand-in's port,
     * given to the app as its SIP proxy by provisioning. Accounts start from the data file.
     */
    public static RelayServer start(int port, int sipPort) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = RelayServer.class.getResourceAsStream("/stub-keystore.jks")) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl;
        try {
            // Conscrypt wherever it is on the class path (as under Robolectric, which puts it first
            // among the providers): the JDK's own TLS engine fails once Conscrypt comes first.
            ssl = SSLContext.getInstance("TLS", (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null));
        } catch (ClassNotFoundException e) {
            ssl = SSLContext.getInstance("TLS");
        }
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        RelayServer relay = new RelayServer(server, sipPort);
        server.start();
        return relay;
    }

    /**
     * Starts the server for this SIP stand-in, which then adds each call to the history of its
     * account here.
     */
    public static RelayServer start(int port, SipServer sip) throws Exception {
        RelayServer relay = start(port, sip.port());
        sip.setRelay(relay);
        return relay;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    /** "127.0.0.1:port": + "/provisioning/" for the app's provisioning address, as is for its portal host. */
    public String address() {
        return "127.0.0.1:" + port();
    }

    /** https://127.0.0.1:port/ — the service API and REST API base URLs that provisioning gives. */
    public String baseUrl() {
        return "https://" + address() + "/";
    }

    /** The REST state of an account, null for an unknown login. */
    public AccountState state(String login) {
        return login == null ? null : mStates.get(login);
    }

    /** Opens (or updates) a call-centre queue of a group. */
    public synchronized void setQueue(String group, String queue, int availableAgents, int waitingUsers) {
        if (mQueues.get(group) == null) {
            mQueues.put(group, new LinkedHashMap<>());
        }
        mQueues.get(group).put(queue, new int[]{availableAgents, waitingUsers});
    }

    /** Closes a call-centre group (it stays listed, as "closed"). */
    public synchronized void closeGroup(String group) {
        mQueues.put(group, null);
    }

    /** Replaces the survey form of a language (JSON array of its items). */
    public void setSurveyForm(String lang, String itemsJson) {
        mSurveyForms.put(lang, itemsJson);
    }

    /** Every request whose path contains pathPart gets this HTTP status from now on; 0 ends it. */
    public void fail(String pathPart, int status) {
        if (status == 0) {
            mFailures.remove(pathPart);
        } else {
            mFailures.put(pathPart, status);
        }
    }

    AccountState byHashTemp(String hashTemp) {
        for (AccountState s : mStates.values()) {
            if (hashTemp != null && !hashTemp.isEmpty() && hashTemp.equals(s.hashTemp)) {
                return s;
            }
        }
        return null;
    }

    static final class Reply {
        final int status;
        final String type;
        final String body;

        Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getRawPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            reply = null;
            for (Map.Entry<String, Integer> f : mFailures.entrySet()) {
                if (path.contains(f.getKey())) {
                    reply = RestApi.error(f.getValue(), "failure set by the test");
                }
            }
            if (reply == null) {
                reply = route(ex.getRequestMethod(), path, query(ex.getRequestURI().getRawQuery(), true),
                        new String(body, StandardCharsets.UTF_8));
            }
        } catch (NumberFormatException e) {
            reply = RestApi.error(400, String.valueOf(e));
        } catch (Exception e) {
            reply = RestApi.error(500, String.valueOf(e));
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type + "; charset=UTF-8");
        ex.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(String method, String path, Map<String, String> q, String body) {
        if (path.endsWith("/ident.php") && method.equals("GET")) {
            return provision(q);
        }
        if (path.equals("/home.php") && (method.equals("GET") || method.equals("POST"))) {
            return portal(q, query(method.equals("POST") ? body : null, true));
        }
        if (path.equals("/geoloc.php") && method.equals("GET")) {
            boolean allowed = Arrays.asList(Accounts.setting("geolocCountries").split(",")).contains(q.get("countryCode"));
            return new Reply(200, "application/json", "{\"ipauth\":" + (allowed ? 1 : 0) + "}");
        }
        String[] seg = path.replaceFirst("^/", "").split("/");
        for (int i = 0; i < seg.length; i++) {
            seg[i] = URLDecoder.decode(seg[i].replace("+", "%2B"), StandardCharsets.UTF_8);
        }
        return RestApi.handle(this, method, seg, q, body);
    }

    /**
     * ident.php: login + password, or hash (the account's known hash or its current hashTemp).
     * Unknown login → 404, wrong password or hash → 403; success issues a fresh hashTemp.
     */
    private Reply provision(Map<String, String> q) {
        AccountState s = null;
        String hash = q.get("hash");
        if (hash != null) {
            s = byHashTemp(hash);
            for (AccountState known : mStates.values()) {
                if (!hash.isEmpty() && hash.equals(known.account.hash)) {
                    s = known;
                }
            }
            if (s == null) {
                return new Reply(403, "text/plain", "unknown hash");
            }
        } else {
            s = state(q.get("login"));
            if (s == null) {
                return new Reply(404, "text/plain", "no such account");
            }
            if (!s.account.password.equals(q.get("password"))) {
                return new Reply(403, "text/plain", "wrong password");
            }
        }
        byte[] fresh = new byte[16];
        RANDOM.nextBytes(fresh);
        StringBuilder h = new StringBuilder();
        for (byte b : fresh) {
            h.append(String.format("%02x", b));
        }
        s.hashTemp = h.toString();

        Accounts.Account a = s.account;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<provisioning>\n");
        element(xml, "displayName", a.displayName);
        element(xml, "sipNumber", a.sipNumber);
        element(xml, "domaine", Accounts.DOMAIN);
        element(xml, "proxy", "127.0.0.1");
        element(xml, "port", String.valueOf(mSipPort));
        element(xml, "uid", a.uid);
        element(xml, "password", a.getSipPassword());
        element(xml, "NETWORK_TRANSPORT", "UDP");
        element(xml, "hashTemp", s.hashTemp);
        element(xml, "mail", a.email);
        element(xml, "serviceApi", baseUrl());
        element(xml, "apiRest", baseUrl());
        element(xml, "PREPAID", s.credit != null ? "1" : "0");
        element(xml, "EMERGENCY_NUM", Accounts.setting("emergencyNumbers"));
        element(xml, "tta_prefix", Accounts.setting("ttaPrefix"));
        if (hash != null) {
            element(xml, "outgoingCall", q.getOrDefault("num", ""));
        }
        return new Reply(200, "text/xml", xml.append("</provisioning>\n").toString());
    }

    private static void element(StringBuilder xml, String name, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        xml.append("  <").append(name).append('>').append(escaped).append("</").append(name).append(">\n");
    }

    /**
     * home.php: the portal page named by "page" (itself "name?hashTemp=...&..."). Pages under
     * client/ and ajax/ need the account's current hashTemp (401 otherwise), but the lost-password
     * request, made before signing in with the login only. The personal page links a djanah://
     * call to customer service and greets the user through the app's JavaScript bridge. A new
     * password (newPwd) comes in the form body of a POST, not in the URL.
     */
    private Reply portal(Map<String, String> q, Map<String, String> form) {
        String[] page = q.getOrDefault("page", "").split("\\?", 2);
        Map<String, String> pq = query(page.length > 1 ? page[1] : null, false);
        AccountState s = byHashTemp(pq.get("hashTemp"));
        if (page[0].isEmpty() || page[0].equals("create_account.php")) {
            return html(page[0].isEmpty() ? "Relay portal" : "Create an account",
                    page[0].isEmpty() ? "" : "<form><input name=\"login\"><input name=\"mail\"></form>");
        }
        if (page[0].equals("ajax/lost_password.php")) {
            AccountState known = state(pq.get("login"));
            if (known == null) {
                return new Reply(200, "application/json", "{\"code\":-1}");
            }
            known.passwordResetMails++;
            return new Reply(200, "application/json", "{\"code\":0}");
        }
        if (!page[0].startsWith("client/") && !page[0].startsWith("ajax/")) {
            return new Reply(404, "text/plain", "no such page");
        }
        if (s == null) {
            return new Reply(401, "text/plain", "hashTemp expired");
        }
        Accounts.Account a = s.account;
        if (page[0].equals("client/webview_compte.php")) {
            return html("Personal information", "<p>" + a.displayName + "</p><p>" + a.sipNumber + "</p><p>" + a.email + "</p>"
                    + "<p><a href=\"djanah://call?hash=" + s.hashTemp + "&num=" + Accounts.setting("supportNumber")
                    + "\">Call customer service</a></p><script>CanvrsJsHandler.showToast('Welcome " + a.displayName + "');</script>");
        }
        if (page[0].equals("ajax/contacts.php")) {
            return contacts(s, pq);
        }
        if (!page[0].equals("ajax/update_user_infos.php")) {
            return new Reply(404, "text/plain", "no such page");
        }
        if (pq.containsKey("newEmail")) {
            String mail = pq.get("newEmail");
            for (Accounts.Account other : Accounts.load()) {
                if (other != a && other.email.equalsIgnoreCase(mail)) {
                    return new Reply(200, "application/json", "{\"code\":-805}");
                }
            }
            a.email = mail;
        } else if (form.containsKey("newPwd")) {
            if (form.get("newPwd").isEmpty()) {
                return new Reply(200, "application/json", "{\"code\":-1}");
            }
            a.password = form.get("newPwd");
            a.sipPassword = "";
        } else if (pq.containsKey("deleteAccount")) {
            mStates.remove(a.login);
        } else if (pq.containsKey("readUserInfo")) {
            return new Reply(200, "application/json", "[{\"mail\":" + RestApi.str(a.email) + "}]");
        }
        return new Reply(200, "application/json", "{\"code\":0}");
    }

    /**
     * ajax/contacts.php: getVersion → [{"version":"n"}], getList → the contacts, addContact (name,
     * main_phone, URL-encoded) adds one and changes the version.
     */
    private static Reply contacts(AccountState s, Map<String, String> pq) {
        if (pq.containsKey("addContact")) {
            Map<String, String> contact = new LinkedHashMap<>();
            contact.put("name", URLDecoder.decode(pq.getOrDefault("name", ""), StandardCharsets.UTF_8));
            contact.put("main_phone", URLDecoder.decode(pq.getOrDefault("main_phone", ""), StandardCharsets.UTF_8));
            s.contactList.add(contact);
            s.contacts.add(contact.get("main_phone"));
            s.contactsVersion++;
            return new Reply(200, "application/json", "{\"code\":0}");
        }
        if (!pq.containsKey("getList")) {
            return new Reply(200, "application/json", "[{\"version\":\"" + s.contactsVersion + "\"}]");
        }
        StringBuilder json = new StringBuilder();
        for (Map<String, String> contact : s.contactList) {
            StringBuilder fields = new StringBuilder();
            for (Map.Entry<String, String> e : contact.entrySet()) {
                fields.append(fields.length() == 0 ? "" : ",").append(RestApi.str(e.getKey())).append(':').append(RestApi.str(e.getValue()));
            }
            json.append(json.length() == 0 ? "" : ",").append('{').append(fields).append('}');
        }
        return new Reply(200, "application/json", "[" + json + "]");
    }

    private static Reply html(String title, String content) {
        return new Reply(200, "text/html", "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + content + "</body></html>");
    }

    /** Query parameters (the last value of a repeated one), URL-decoded when decode is true. */
    private static Map<String, String> query(String raw, boolean decode) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                String v = kv.length > 1 ? kv[1] : "";
                q.put(decode ? URLDecoder.decode(kv[0], StandardCharsets.UTF_8) : kv[0],
                        decode ? URLDecoder.decode(v, StandardCharsets.UTF_8) : v);
            }
        }
        return q;
    }

    /** Standalone: RelayServer [port [sipPort]] (defaults 0 = any free port, and 5060). */
    public static void main(String[] args) throws Exception {
        RelayServer relay = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? Integer.parseInt(args[1]) : 5060);
        System.out.println("Relay stand-in on " + relay.baseUrl() + " (SIP proxy 127.0.0.1:" + relay.mSipPort + ")");
    }
}
