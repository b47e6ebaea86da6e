/*
 * Robolectric tests of ScreenTabWebviewDisplay, the web view screen that shows portal pages served
 * by the relay stub. open() builds the activity from an intent and waits until its WebView has
 * loaded some URL. page() then reads that URL directly, so tests can search the page for its text,
 * a JavaScript bridge call or a link. Tests cover account creation from the login screen, the
 * signed-in personal information page, the bridge, a djanah link that places a call, and an
 * unreachable relay.
 */
package org.fenvavia.imsdroid.Screens;

import static fr.drasatra.djanah.TestHost.await;
import static org.fenvavia.imsdroid.Screens.StandIn.click;
import static org.fenvavia.imsdroid.Screens.StandIn.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import fr.drasatra.canvrs.R;
import fr.drasatra.djanah.BuildConfig;
import fr.drasatra.djanah.TestHost;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.relay.RelayServer;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /**
     * Expected as the loaded URL when the portal cannot be reached.
     */
    private static final String ERROR_PAGE = "file:///android_asset/www/Common/error.html";
    private RelayServer relay;
    private ActivityController<ScreenTabWebviewDisplay> controller;

    @Before
    public void setUp() throws Exception {
        relay = StandIn.start();
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    /** Opens the web view as the settings' personal-information entry does, once loaded. */
    private ScreenTabWebviewDisplay openPersonalInformation() throws Exception {
        // The same extras the settings' personal information entry uses: a title resource and the
        // page part of the URL.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenTabWebviewDisplay.class)
                .putExtra(ScreenTabWebviewDisplay.BUNDLE_EXTRA_TITLE, R.string.Personal_information)
                .putExtra(ScreenTabWebviewDisplay.BUNDLE_EXRA_URL, "&page=client/webview_compte.php");
        return open(intent);
    }

    private ScreenTabWebviewDisplay open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(ScreenTabWebviewDisplay.class, intent).setup();
        ScreenTabWebviewDisplay screen = controller.get();
        // Waits until the screen has loaded a URL; tests read it next.
        await(() -> webView(screen).getLastLoadedUrl() != null);
        return screen;
    }

    private static ShadowWebView webView(ScreenTabWebviewDisplay screen) {
        // The WebView shadow records the last loaded URL, the client and the JavaScript
        // interfaces.
        return shadowOf((WebView) screen.findViewById(R.id.activity_screen_tab_webview));
    }

    /** The page the web view loaded, as the stand-in serves it. */
    private static String page(ScreenTabWebviewDisplay screen) throws Exception {
        // The WebView shadow renders nothing, so the loaded URL is fetched again here to read the
        // page as served.
        try (InputStream in = new URL(webView(screen).getLastLoadedUrl()).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The regex must have one capturing group, and a missing match fails the test with the text
     * shown.
     */
    private static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(regex + " not in " + text, m.find());
        return m.group(1);
    }

    private void signInAlice() throws Exception {
        signIn("alice", "alice-pass", false);
        await(() -> TestHost.currentScreen() instanceof ScreenTabDialer);
    }

    @Test
    public void createAccountOpensThePortalPageWithThemeAndVersion() throws Exception {
        // No sign-in is needed: the login screen is current after setUp.
        click(TestHost.currentScreen(), R.id.view_login_createaccount_btn);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ScreenTabWebviewDisplay screen = open(intent);
        String url = webView(screen).getLastLoadedUrl();
        // The URL starts with https, the relay address, and home.php with the theme and the app's
        // version name; the create-account page follows as a parameter.
        assertTrue(url, url.startsWith("https://" + relay.address() + "/home.php?theme=canvrs&version=" + BuildConfig.VERSION_NAME));
        assertTrue(url, url.contains("&page=create_account.php"));
        assertTrue(page(screen).contains("Create an account"));
    }

    @Test
    public void pageCallsTheJavaScriptBridge() throws Exception {
        signInAlice();
        ScreenTabWebviewDisplay screen = openPersonalInformation();
        // Takes the message the page passes to the bridge's showToast call, so the test sends the
        // very same text.
        String message = find(BuildConfig.EXTRA_JS_INTERFACE_NAME + "\\.showToast\\('([^']*)'\\)", page(screen));
        Object bridge = webView(screen).getJavascriptInterface(BuildConfig.EXTRA_JS_INTERFACE_NAME);
        Method showToast = bridge.getClass().getMethod("showToast", String.class);
        // Methods without @JavascriptInterface are not exposed to page scripts, so the annotation
        // is part of what is tested.
        assertNotNull(showToast.getAnnotation(JavascriptInterface.class));
        // Called by reflection as the page would call it; the toast is expected to show the same
        // message.
        showToast.invoke(bridge, message);
        await(() -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void thePageLoadsAfterAnExpiredHashTempAndAgainOnReturn() throws Exception {
        signInAlice();
        // The relay is made to treat the session hash as expired before the page is opened; the
        // page must still load.
        relay.state("alice").hashTemp = "expired";
        ScreenTabWebviewDisplay screen = openPersonalInformation();
        assertTrue(page(screen).contains("Personal information"));
        // Leaving and returning to the screen must load the page again.
        controller.pause().stop().restart().resume();
        // Waits until something other than about:blank is loaded again.
        await(() -> !"about:blank".equals(webView(screen).getLastLoadedUrl()));
        assertTrue(page(screen).contains("Personal information"));
    }

    @Test
    public void djanahLinkCallsThroughProvisioningByHash() throws Exception {
        signInAlice();
        ScreenTabWebviewDisplay screen = openPersonalInformation();
        // The first djanah link on the page.
        String link = find("href=\"(djanah://[^\"]*)\"", page(screen));
        // The link is handed to the WebView client as a tapped link would be; the screen must
        // finish and place a call.
        webView(screen).getWebViewClient().shouldOverrideUrlLoading((WebView) screen.findViewById(R.id.activity_screen_tab_webview), link);
        assertTrue(screen.isFinishing());
        // The INVITE goes to the number given in the link's num parameter.
        await(() -> StandIn.sip.events().stream().anyMatch(e -> e.startsWith("INVITE " + Uri.parse(link).getQueryParameter("num"))));
    }

    @Test
    public void unreachablePortalShowsTheErrorPage() throws Exception {
        // Stopped before the tap, so the page load cannot reach the portal.
        relay.stop();
        click(TestHost.currentScreen(), R.id.view_login_createaccount_btn);
        ScreenTabWebviewDisplay screen = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(ERROR_PAGE, webView(screen).getLastLoadedUrl());
    }
}
