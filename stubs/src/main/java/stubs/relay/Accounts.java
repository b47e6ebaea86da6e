// Stand-in for the relay service's account directory: the accounts that the provisioning / REST /
// portal stand-in (RelayServer) and the SIP stand-in know, read from relay-accounts.properties.
package stubs.relay;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public final class Accounts {
    /** SIP domain (realm) of every account; the SIP stand-in serves it on this address. */
    public static final String DOMAIN = "127.0.0.1";

    private static Properties sData;
    private static List<Account> sAccounts;

    private Accounts() {
    }

    public static final class Account {
        public final String login;
        public final String sipNumber;
        public final String displayName;
        /** Known hash accepted by hash-mode provisioning. */
        public final String hash;
        public final String uid;
        public final String profileName;
        // Changed through the portal (new password, new e-mail).
        volatile String password;
        volatile String sipPassword;
        volatile String email;

        Account(Properties p, String login) {
            this.login = login;
            sipNumber = p.getProperty(login + ".sipNumber", "");
            displayName = p.getProperty(login + ".displayName", "");
            hash = p.getProperty(login + ".hash", "");
            uid = p.getProperty(login + ".uid", "");
            profileName = p.getProperty(login + ".profile", "");
            password = p.getProperty(login + ".password", "");
            sipPassword = p.getProperty(login + ".sipPassword", "");
            email = p.getProperty(login + ".email", "");
        }

        public String getPassword() {
            return password;
        }

        /** The SIP digest password: the sign-in password unless the account has its own. */
        public String getSipPassword() {
            return sipPassword.isEmpty() ? password : sipPassword;
        }

        public String getEmail() {
            return email;
        }

        /** sip:<number>@127.0.0.1 */
        public String getImpu() {
            return "sip:" + sipNumber + "@" + DOMAIN;
        }
    }

    /** Every account, in file order; the same objects on every call until {@link #reload()}. */
    public static synchronized List<Account> load() {
        if (sAccounts == null) {
            List<Account> accounts = new ArrayList<>();
            for (String login : setting("accounts").split(",")) {
                if (!login.trim().isEmpty()) {
                    accounts.add(new Account(data(), login.trim()));
                }
            }
            sAccounts = Collections.unmodifiableList(accounts);
        }
        return sAccounts;
    }

    /** Forgets changes made through the portal: the next load() reads the file again. */
    public static synchronized void reload() {
        sAccounts = null;
    }

    public static Account byLogin(String login) {
        for (Account a : load()) {
            if (a.login.equals(login)) {
                return a;
            }
        }
        return null;
    }

    /** By SIP number; a "sip:number@domain" URI is accepted too. */
    public static Account bySipNumber(String number) {
        if (number != null && number.startsWith("sip:")) {
            number = number.substring(4).split("@")[0];
        }
        for (Account a : load()) {
            if (a.sipNumber.equals(number)) {
                return a;
            }
        }
        return null;
    }

    /** A service-wide value of the data file, "" when absent. */
    static String setting(String key) {
        return data().getProperty(key, "").trim();
    }

    private static synchronized Properties data() {
        if (sData == null) {
            Properties p = new Properties();
            try (InputStream in = Accounts.class.getResourceAsStream("/stubs/relay-accounts.properties")) {
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException("relay-accounts.properties unreadable", e);
            }
            sData = p;
        }
        return sData;
    }
}
