/*
 * Checks the app's edit guard, back handling, menu actions, beforeunload dialogs and popup
 * windows, calling the WebView clients and registered listener as the engine would. post() plays
 * the page script reporting an edit. probe() answers the app's last evaluated script with true or
 * false, and beforeUnload() feeds in a JsResult whose completion lands in done. Navigations are
 * checked through the last evaluated script, such as assign(HOME) or location.reload().
 */
package com.torvonix.portal;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebMessageCompat;

import com.torvonix.portal.EngineShadows.Compat;
import com.torvonix.portal.EngineShadows.Feature;
import com.torvonix.portal.EngineShadows.Recorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class NavigationTest extends PortalHarness {
    /**
     * A result lands here whether it was confirmed or cancelled, so confirmed() also reads
     * getResult.
     */
    final List<JsResult> done = new ArrayList<>();

    /**
     * Sends the edit message from source; main tells whether it came from the main frame.
     */
    void post(String source, boolean main) {
        Compat.listeners.get("TorvonixPageActivity").onPostMessage(
                web(), new WebMessageCompat("edited"), Uri.parse(source), main, null);
    }

    String js() {
        return engine().getLastEvaluatedJavascript();
    }

    /**
     * Completes the app's last evaluateJavascript callback with the given result, then idles so
     * the follow-up runs. It must come after an action that evaluated script with a callback.
     */
    void probe(String open) {
        engine().getLastEvaluatedJavascriptCallback().onReceiveValue(open);
        idle();
    }

    JsResult beforeUnload(String url) {
        // The receiver adds the result to done when the app confirms or cancels it.
        JsResult result = new JsResult(done::add);
        engine().getWebChromeClient().onJsBeforeUnload(web(), url, "", result);
        return result;
    }

    boolean confirmed(JsResult result) {
        return done.contains(result) && result.getResult();
    }

    static boolean cancelled(JsResult result) {
        // Cancellation is read from the shadow, while confirmation needs the receiver's record in
        // done.
        return shadowOf(result).wasCancelled();
    }

    @Test @Config(shadows = {Feature.class, Compat.class})
    public void editGuardAsksOnlyAfterTheMainFrameReportsAnEdit() throws Exception {
        assertTrue(Compat.scripts.contains(asset("navigation.js")));
        page(NURSERY);
        // Neither a sub-frame message from ORIGIN nor a main-frame message from another host marks
        // the page edited, so going home asks nothing and assigns HOME at once.
        post(ORIGIN, false);
        post("https://other.example", true);
        click(R.id.portal_home);
        assertNull(dialog());
        assertEquals(assign(HOME), js());

        page(NURSERY_B);
        // A main-frame message from ORIGIN marks the page edited, so refresh asks first; js()
        // still shows the earlier assign until the user confirms.
        post(ORIGIN, true);
        menu("刷新页面");
        assertEquals("离开当前页面？", shadowOf(dialog()).getTitle());
        assertEquals(assign(HOME), js());
        answer(BUTTON_POSITIVE);
        assertEquals("location.reload()", js());
        // The beforeunload caused by the confirmed reload is confirmed without a second dialog.
        JsResult unload = beforeUnload(NURSERY_B);
        assertTrue(confirmed(unload));
        assertNull(dialog());
    }

    @Test public void withoutTrackingLeavingAnyNonHomePageAsks() {
        // With neither Feature nor Compat active, no edit report can arrive, and leaving a
        // non-home page still asks; answering no evaluates no script.
        page(NURSERY);
        click(R.id.portal_home);
        answer(BUTTON_NEGATIVE);
        assertNull(js());
        page(HOME);
        // On HOME itself the home button is disabled.
        assertFalse(activity.findViewById(R.id.portal_home).isEnabled());
    }

    @Test @Config(shadows = {Feature.class, Compat.class, Recorder.class})
    public void backHidesKeyboardThenClosesModalThenStepsBackBetweenSafetreeRoots() {
        page(HOME + "safetree/admin/");
        page(HOME + "safetree/admin/#/users");
        post(ORIGIN, true);
        // Reports the keyboard as visible with an 800-pixel bottom inset, so the first back only
        // hides it and evaluates no script.
        ViewCompat.dispatchApplyWindowInsets(activity.findViewById(R.id.portal_root),
                new WindowInsetsCompat.Builder()
                        .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 800))
                        .setVisible(WindowInsetsCompat.Type.ime(), true).build());
        InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
        keyboard.showSoftInput(web(), 0);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        assertNull(js());
        // Empty insets then report the keyboard as gone, so later backs reach the page steps.
        ViewCompat.dispatchApplyWindowInsets(activity.findViewById(R.id.portal_root),
                new WindowInsetsCompat.Builder().build());

        click(R.id.portal_back);
        // A true probe means a modal is open: the app sends Escape to the WebView, recorded twice,
        // and shows no dialog.
        probe("true");
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_ESCAPE),
                ((Recorder) engine()).keys);
        assertNull(dialog());

        activity.getOnBackPressedDispatcher().onBackPressed();
        // With no modal open, back goes back once in history without a dialog, even after an edit
        // report, since both entries lie under the same admin root.
        probe("false");
        assertNull(dialog());
        assertEquals(1, engine().getGoBackInvocations());
    }

    @Test @Config(shadows = {Feature.class, Compat.class, Recorder.class})
    public void backOutsideTheSafetreeRootsIsGuardedAndFallsBackHome() {
        page(NURSERY);
        page(NURSERY_B);
        post(ORIGIN, true);
        click(R.id.portal_back);
        // Outside that root, an edit reported and a modal open, the back is guarded; confirming
        // sends the two Escape codes.
        probe("true");
        answer(BUTTON_POSITIVE);
        assertEquals(2, ((Recorder) engine()).keys.size());
        click(R.id.portal_back);
        // With no modal, goBack runs only after the user confirms the dialog.
        probe("false");
        assertEquals(0, engine().getGoBackInvocations());
        answer(BUTTON_POSITIVE);
        assertEquals(1, engine().getGoBackInvocations());

        web().clearHistory();
        engine().pushEntryToHistory(OTHER);
        // The previous entry is OTHER, outside the portal, so back assigns HOME instead of calling
        // goBack.
        page(NURSERY_B);
        click(R.id.portal_back);
        probe("false");
        assertEquals(assign(HOME), js());
        web().clearHistory();
        // With no history left, back also assigns HOME.
        click(R.id.portal_back);
        probe("false");
        assertEquals(assign(HOME), js());

        page(HOME);
        // On HOME, back finishes the activity.
        click(R.id.portal_back);
        probe("false");
        assertTrue(activity.isFinishing());
    }

    @Test public void backFromTheErrorPanelLoadsHome() {
        // Starting OTHER shows the error panel; back from it loads HOME directly and hides the
        // panel, with no probe.
        page(OTHER);
        assertTrue(shown(R.id.portal_error));
        click(R.id.portal_back);
        assertEquals(HOME, web().getUrl());
        assertFalse(shown(R.id.portal_error));
    }

    @Test public void menuRefreshesUnderGuardOrRetriesAndOpensTheBrowser() {
        page(NURSERY + "#plan");
        menu("在浏览器打开");
        // Open-in-browser starts a browsable VIEW intent for the current URL, fragment included.
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(NURSERY + "#plan", view.getDataString());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        menu("刷新页面");
        answer(BUTTON_POSITIVE);
        assertEquals("location.reload()", js());

        // After a main-frame network error, open-in-browser uses HOME, and refresh loads the
        // failed URL again with no dialog.
        loadError("GET", NURSERY_B, WebViewClient.ERROR_HOST_LOOKUP);
        menu("在浏览器打开");
        assertEquals(HOME, started().getDataString());
        menu("刷新页面");
        assertEquals(NURSERY_B, engine().getLastLoadedUrl());
    }

    @Test public void pageBeforeUnloadBecomesOneNativeDialog() {
        page(NURSERY);
        // Only one beforeunload dialog shows at a time.
        JsResult first = beforeUnload(NURSERY);
        assertEquals("离开当前页面？", shadowOf(dialog()).getTitle());
        // A second request while the dialog shows is cancelled at once.
        JsResult second = beforeUnload(NURSERY);
        assertTrue(cancelled(second));
        answer(BUTTON_POSITIVE);
        assertTrue(confirmed(first));
        // A request from another host is cancelled without a dialog.
        JsResult foreign = beforeUnload(OTHER);
        assertTrue(cancelled(foreign));
        assertNull(dialog());
        JsResult third = beforeUnload(NURSERY);
        // Answering no cancels the request.
        answer(BUTTON_NEGATIVE);
        assertTrue(cancelled(third));
    }

    @Test public void userPopupsBecomeGuardedNavigationOrOpenInTheBrowser() {
        page(NURSERY);
        WebChromeClient chrome = engine().getWebChromeClient();
        // A popup without a user gesture is refused.
        assertFalse(chrome.onCreateWindow(web(), false, false, popup()));
        Message inApp = popup();
        // With a gesture the app puts a temporary WebView in the transport. Its main-frame request
        // inside the portal becomes, once confirmed, an assign on the main WebView.
        assertTrue(chrome.onCreateWindow(web(), false, true, inApp));
        WebView temp = ((WebView.WebViewTransport) inApp.obj).getWebView();
        shadowOf(temp).getWebViewClient().shouldOverrideUrlLoading(temp,
                request("GET", NURSERY_B, true, true, false));
        answer(BUTTON_POSITIVE);
        assertEquals(assign(NURSERY_B), js());

        Message outside = popup();
        chrome.onCreateWindow(web(), false, true, outside);
        temp = ((WebView.WebViewTransport) outside.obj).getWebView();
        // A popup whose page starts outside the portal becomes a browser VIEW intent.
        shadowOf(temp).getWebViewClient().onPageStarted(temp, "https://other.example/doc", null);
        assertEquals("https://other.example/doc", started().getDataString());
    }

    Message popup() {
        // An empty WebViewTransport posted on the main looper, as onCreateWindow receives it; the
        // app fills in the popup view.
        return Message.obtain(new Handler(Looper.getMainLooper()), 0, web().new WebViewTransport());
    }
}
