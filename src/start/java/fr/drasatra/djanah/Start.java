/*
 * Runs the app end to end on a desktop JVM. main starts the SIP and relay servers from stubs,
 * passes the relay address as a system property, runs the nested Robolectric test Run through
 * JUnit and exits with 0 or 1. Run points the engine's provisioning and portal addresses at the
 * relay, starts Main, and drives sign-in, dialing, hang-up and history by clicking views. Between
 * steps, follow advances the app and prints each distinct screen as text built by describe and
 * line.
 */
package fr.drasatra.djanah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import fr.drasatra.canvrs.R;
import fr.drasatra.engine.EngineModule;
import fr.drasatra.screen.ScreenServiceModule;

import java.time.Duration;

import org.fenvavia.imsdroid.Screens.ScreenAV;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.relay.RelayServer;
import stubs.sip.SipServer;

/**
 * The program's start, with Robolectric as its Android: starts the stand-in servers of stubs/,
 * launches Main pointed at them (with -Dlink's djanah:// link, whose call it hangs up), signs in
 * with -Dlogin and -Dpassword when given, then calls -Dcall's number, hangs up and opens the
 * history, and prints what each screen shows and each page it opens.
 */
public class Start {
    public static void main(String[] args) throws Exception {
        // Read in Robolectric's sandbox, which has its own copy of this class.
        System.setProperty("relay", startStandIns());
        // Each failure is printed with its stack trace and makes the exit code 1.
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The SIP stand-in knows the relay's accounts and adds its calls to their history; the relay's
     * provisioning gives its port as the SIP proxy.
     */
    private static String startStandIns() throws Exception {
        SipServer sip = SipServer.start(0);
        // The port actually listened on is read back with port() for printing.
        System.out.println("SIP stand-in (stubs.sip.SipServer) on 127.0.0.1:" + sip.port());
        // the called party rings a while before it answers
        sip.setAnswerDelay(2000);
        // The relay is given the SIP server, so the two share accounts and call history.
        RelayServer relay = RelayServer.start(0, sip);
        System.out.println("Provisioning/REST/portal stand-in (stubs.relay.RelayServer) on " + relay.address());
        return relay.address();
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        private String mShown = "";
        private Toast mToast;

        @Test
        public void run() {
            String relay = System.getProperty("relay");
            // Set before Main starts, so the engine's provisioning and the screen service reach
            // the relay.
            EngineModule.provisioningAddressProd = relay + "/provisioning/";
            ScreenServiceModule.mobappURL = relay;
            String link = System.getProperty("link", "");
            // An empty link starts Main without an intent; otherwise Main gets an ACTION_VIEW for
            // the link.
            TestHost.startMain(link.isEmpty() ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            follow(3, 10);
            String login = System.getProperty("login", "");
            // The link's call is hung up only if it actually opened the call screen.
            if (!link.isEmpty() && TestHost.currentScreen() instanceof ScreenAV) {
                hangUp();
            }
            // Without a login the run ends after startup.
            if (login.isEmpty()) {
                return;
            }
            Activity screen = TestHost.currentScreen();
            // The first sign-in button only opens the login form, hence the second follow before
            // the fields are filled.
            screen.findViewById(R.id.view_login_v3_b_signin_btn).performClick();
            follow(3, 10);
            screen = TestHost.currentScreen();
            System.out.println("> signing in as " + login);
            ((EditText) screen.findViewById(R.id.view_login_v3_c_input_login)).setText(login);
            ((EditText) screen.findViewById(R.id.view_login_v3_c_input_password)).setText(System.getProperty("password", ""));
            screen.findViewById(R.id.view_login_v3_c_signin_btn).performClick();
            // A longer wait, because sign-in goes through provisioning on the relay.
            follow(10, 60);
            String number = System.getProperty("call", "");
            if (number.isEmpty()) {
                return;
            }
            System.out.println("> calling " + number);
            screen = TestHost.currentScreen();
            ((EditText) screen.findViewById(R.id.dialer_input)).setText(number);
            screen.findViewById(R.id.body_call_btn).performClick();
            // At most 6 seconds of call before hanging up; the called side waits 2 seconds before
            // answering.
            follow(3, 6);
            hangUp();
            System.out.println("> history");
            TestHost.currentScreen().findViewById(R.id.history_icon_container).performClick();
            follow(5, 30);
        }

        private void hangUp() {
            System.out.println("> hanging up");
            TestHost.currentScreen().findViewById(R.id.widget_videocall_footer_button_hang_up).performClick();
            follow(3, 20);
        }

        /**
         * Runs the app and the services it starts, printing the screen each time it changes, until it
         * has stayed the same for quiet seconds or at most seconds have passed.
         */
        private void follow(int quiet, int seconds) {
            // For example, follow(3, 10) returns once the printed text has not changed for 3
            // seconds, or after 10 seconds in any case.
            final long end = System.currentTimeMillis() + seconds * 1000L;
            long changed = System.currentTimeMillis();
            while (System.currentTimeMillis() < end && System.currentTimeMillis() - changed < quiet * 1000L) {
                // Each pass runs 50 ms of main-looper time and lets the started services run, then
                // sleeps 50 ms of real time so the other threads can move.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                TestHost.startServices();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
                Activity screen = TestHost.currentScreen();
                StringBuilder shown = new StringBuilder();
                if (screen != null) {
                    describe(screen.getWindow().getDecorView(), shown);
                }
                String text = "== " + (screen == null ? "no screen" : screen.getClass().getSimpleName()) + "\n" + shown;
                // Only changes are printed, and each change restarts the quiet period.
                if (!text.equals(mShown)) {
                    mShown = text;
                    changed = System.currentTimeMillis();
                    System.out.print(text);
                }
                // Drains every activity started since the last pass, printing the data URI of the
                // ACTION_VIEW ones.
                for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                    if (Intent.ACTION_VIEW.equals(i.getAction())) {
                        System.out.println("  opens " + i.getDataString());
                    }
                }
                Toast toast = ShadowToast.getLatestToast();
                // Compared by identity so each toast is printed once: a toast with a view is
                // described, otherwise its text is printed.
                if (toast != null && toast != mToast) {
                    mToast = toast;
                    StringBuilder message = new StringBuilder();
                    if (toast.getView() != null) {
                        describe(toast.getView(), message);
                    }
                    System.out.print("  toast:\n" + (toast.getView() != null ? message : "  " + ShadowToast.getTextOfLatestToast() + "\n"));
                }
            }
        }

        private static void describe(View view, StringBuilder out) {
            // An invisible view hides its whole subtree.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            // Branch order matters: CheckBox is a Button, and both, like EditText, are TextViews,
            // so the more specific classes are tested first.
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    describe(((ViewGroup) view).getChildAt(i), out);
                }
            } else if (view instanceof EditText) {
                EditText field = (EditText) view;
                // A password field shows one asterisk per character instead of its text.
                CharSequence text = field.getTransformationMethod() instanceof PasswordTransformationMethod
                        ? "*".repeat(field.getText().length()) : field.getText();
                // An empty field shows its hint when it has one.
                line(out, "field [", text.length() > 0 || field.getHint() == null ? text : field.getHint(), "]");
            } else if (view instanceof CheckBox) {
                CheckBox box = (CheckBox) view;
                line(out, box.isChecked() ? "[x] " : "[ ] ", box.getText(), "");
            } else if (view instanceof Button) {
                line(out, "button [", ((Button) view).getText(), "]");
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                line(out, "", ((TextView) view).getText(), "");
            } else if (view instanceof ImageView && view.getId() != View.NO_ID && view.getBackground() != null
                    && shadowOf(view.getBackground()).getCreatedFromResId() != 0) {
                // e.g. a badge, whose drawable tells its state
                Resources res = view.getResources();
                // An ImageView with an id and a background made from a resource prints both
                // resource names, as "(id-name: drawable-name)".
                line(out, "(", res.getResourceEntryName(view.getId()) + ": "
                        + res.getResourceEntryName(shadowOf(view.getBackground()).getCreatedFromResId()), ")");
            }
        }

        private static void line(StringBuilder out, String before, CharSequence text, String after) {
            // Newlines are turned into spaces so each view stays on one line, indented by two
            // spaces.
            out.append("  ").append(before).append(text.toString().replace('\n', ' ')).append(after).append("\n");
        }
    }
}
