/*
 * Checks how the app keeps the WebView inside the portal origin, tracks the current section, shows
 * its error panel for failed loads and crashes, grants the microphone and releases resources on
 * destroy. Each test plays the engine by calling the WebViewClient or WebChromeClient the app set,
 * then checks views by id, started intents and what the WebView shadow recorded. client() finds
 * the client on each call, which matters after a crash replaces the WebView.
 */
package com.torvonix.portal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebChromeClient.FileChooserParams;

import com.torvonix.portal.EngineShadows.Recorder;

import java.util.Date;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

public class PortalTest extends PortalHarness {
    static final String ADMIN = HOME + "safetree/admin/";

    WebViewClient client() {
        return engine().getWebViewClient();
    }

    @Test @Config(shadows = Recorder.class)
    public void mainFrameLoadsStayInsideThePortal() {
        page(NURSERY);
        // Main-frame loads inside the portal are left to the WebView.
        assertFalse(client().shouldOverrideUrlLoading(web(), request("GET", NURSERY_B, true, false, false)));
        // Sub-frame loads to another host are left to it too.
        assertFalse(client().shouldOverrideUrlLoading(web(), request("GET", OTHER, false, false, false)));
        // Main-frame loads to another host are overridden. A redirect or a load with no gesture
        // opens nothing and leaves the panel hidden.
        assertTrue(client().shouldOverrideUrlLoading(web(), request("GET", OTHER, true, true, true)));
        assertTrue(client().shouldOverrideUrlLoading(web(), request("GET", OTHER, true, false, false)));
        assertNull(started());
        assertFalse(shown(R.id.portal_error));
        // Only a gesture without redirect opens the URL in a browsable VIEW intent.
        assertTrue(client().shouldOverrideUrlLoading(web(), request("GET", OTHER, true, true, false)));
        Intent view = started();
        assertEquals(OTHER, view.getDataString());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));

        // shouldInterceptRequest answers a main-frame request to another host with a 403 response;
        // sub-frame and same-origin requests get null and load normally.
        WebResourceResponse blocked = client().shouldInterceptRequest(web(), request("GET", OTHER, true, false, false));
        assertEquals(403, blocked.getStatusCode());
        assertNull(client().shouldInterceptRequest(web(), request("GET", OTHER, false, false, false)));
        assertNull(client().shouldInterceptRequest(web(), request("GET", NURSERY, true, false, false)));

        // If a foreign page still starts, loading is stopped and the panel explains it. A later
        // gesture link to a third host changes only the panel text and opens nothing.
        page(OTHER);
        assertTrue(((Recorder) engine()).stopped);
        assertEquals("页面跳转到了工作台域名之外。", text(R.id.portal_error_text));
        client().shouldOverrideUrlLoading(web(), request("GET", "https://third.example/", true, true, false));
        assertEquals("此链接无法在业务工作台中打开。", text(R.id.portal_error_text));
        assertNull(started());
    }

    @Test public void sectionFollowsPageStartsAndHistoryChanges() {
        // The section label and the enabled home button follow the page URL.
        page(ADMIN);
        assertEquals("项目养护", text(R.id.portal_section));
        assertTrue(activity.findViewById(R.id.portal_home).isEnabled());
        // A pending file chooser survives a history update to the same URL; moving to HOME answers
        // it once with null.
        choose(FileChooserParams.MODE_OPEN, false);
        client().doUpdateVisitedHistory(web(), ADMIN, false);
        assertTrue(chosen.isEmpty());
        client().doUpdateVisitedHistory(web(), HOME, false);
        assertEquals("青木园林", text(R.id.portal_section));
        assertFalse(activity.findViewById(R.id.portal_home).isEnabled());
        assertEquals(1, chosen.size());
        assertNull(chosen.get(0));
    }

    @Test public void mainFrameFailuresShowThePanelAndRetry() {
        WebChromeClient chrome = engine().getWebChromeClient();
        page(NURSERY);
        // At 100 percent the progress bar is hidden.
        chrome.onProgressChanged(web(), 100);
        assertFalse(shown(R.id.portal_progress));
        // An unsupported-scheme error leaves the panel hidden, while a host lookup failure shows
        // it.
        loadError("GET", NURSERY_B, WebViewClient.ERROR_UNSUPPORTED_SCHEME);
        assertFalse(shown(R.id.portal_error));
        loadError("GET", NURSERY_B, WebViewClient.ERROR_HOST_LOOKUP);
        assertEquals("页面暂时无法打开，请检查网络后重试。", text(R.id.portal_error_text));
        // While the panel shows, progress updates keep the bar hidden.
        chrome.onProgressChanged(web(), 50);
        assertFalse(shown(R.id.portal_progress));
        // Retry after a failed GET loads the failed URL again and hides the panel.
        click(R.id.portal_retry);
        assertEquals(NURSERY_B, engine().getLastLoadedUrl());
        assertFalse(shown(R.id.portal_error));
        // After a failed POST, retry loads HOME instead of sending the request again.
        loadError("POST", NURSERY_B, WebViewClient.ERROR_TIMEOUT);
        click(R.id.portal_retry);
        assertEquals(HOME, engine().getLastLoadedUrl());

        page(NURSERY);
        // A 404 for the page leaves the panel hidden, while the 503 below shows it.
        client().onReceivedHttpError(web(), request("GET", NURSERY, true, false, false),
                new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        assertFalse(shown(R.id.portal_error));
        client().onReceivedHttpError(web(), request("GET", NURSERY, true, false, false),
                new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", null, null));
        assertEquals("网站暂时无法响应，请稍后重试。", text(R.id.portal_error_text));

        page(NURSERY_B);
        // A one-element array lets the anonymous handler count its calls.
        int[] cancels = {0};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void cancel() { cancels[0]++; }
        };
        SslCertificate certificate = new SslCertificate("a", "b", new Date(), new Date());
        // A certificate error for a subresource does not show the panel, one for the page URL
        // does, and both are cancelled, as the count of two shows.
        client().onReceivedSslError(web(), handler, new SslError(SslError.SSL_UNTRUSTED, certificate, HOME + "img.png"));
        assertFalse(shown(R.id.portal_error));
        client().onReceivedSslError(web(), handler, new SslError(SslError.SSL_UNTRUSTED, certificate, NURSERY_B));
        assertEquals("无法验证网站身份，请联系管理员。", text(R.id.portal_error_text));
        assertEquals(2, cancels[0]);
    }

    @Test public void rendererCrashRebuildsTheWebViewAndReopensTheLastPage() {
        RenderProcessGoneDetail crash = new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        };
        page(NURSERY);
        // The page is marked visible before the crash, and retry later reopens it.
        client().onPageCommitVisible(web(), NURSERY);
        WebView stray = new WebView(activity), old = web();
        // A crash report for a WebView the activity does not hold destroys only that view; the
        // portal's WebView stays.
        assertTrue(client().onRenderProcessGone(stray, crash));
        assertTrue(shadowOf(stray).wasDestroyCalled());
        assertSame(old, web());
        // For the held WebView, the app destroys it, installs a new one and shows the interrupted
        // message, and retry loads the last page in the new view.
        assertTrue(client().onRenderProcessGone(old, crash));
        assertTrue(shadowOf(old).wasDestroyCalled());
        assertNotSame(old, web());
        assertTrue(text(R.id.portal_error_text).startsWith("页面已中断"));
        click(R.id.portal_retry);
        assertEquals(NURSERY, engine().getLastLoadedUrl());
    }

    /** A page's microphone request; answer is null while it waits. */
    final class Microphone extends PermissionRequest {
        final String[] resources;
        /**
         * Set to true on any grant, whatever resources it names, and false on deny.
         */
        Boolean answer;

        /**
         * The constructor hands the request straight to the app, so answer may already be set when
         * it returns.
         */
        Microphone(String... resources) {
            this.resources = resources;
            engine().getWebChromeClient().onPermissionRequest(this);
        }

        @Override public Uri getOrigin() { return Uri.parse(ORIGIN); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] granted) { answer = true; }
        @Override public void deny() { answer = false; }
    }

    void answerPermission(boolean granted) {
        // Answers the last runtime permission request with a single result, so it assumes one
        // permission was asked.
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    @Test public void onlyTheAdminPageGetsTheMicrophone() {
        String audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
        page(NURSERY);
        // Outside the admin page, audio is denied at once.
        assertFalse(new Microphone(audio).answer);
        page(ADMIN);
        // A request for video as well as audio is denied even on the admin page.
        assertFalse(new Microphone(audio, PermissionRequest.RESOURCE_VIDEO_CAPTURE).answer);
        // Without RECORD_AUDIO the app asks the system and leaves the request waiting; another
        // request while one waits is denied at once.
        Microphone waiting = new Microphone(audio);
        assertNull(waiting.answer);
        assertFalse(new Microphone(audio).answer);
        answerPermission(true);
        assertTrue(waiting.answer);
        Microphone refused = new Microphone(audio);
        answerPermission(false);
        assertFalse(refused.answer);
        Microphone left = new Microphone(audio);
        // Moving to another URL, even a fragment of ADMIN, denies the waiting request.
        page(ADMIN + "#/users");
        assertFalse(left.answer);

        // Once the app holds RECORD_AUDIO, a request is granted without asking.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(new Microphone(audio).answer);
    }

    @Test public void destroyDismissesDialogsCancelsChoicesAndDestroysTheWebView() {
        page(NURSERY);
        WebView web = web();
        choose(FileChooserParams.MODE_OPEN, false);
        // Home on a non-home page shows the leave dialog, and the beforeunload below shows its
        // own.
        click(R.id.portal_home);
        Dialog leave = dialog();
        engine().getWebChromeClient().onJsBeforeUnload(web, NURSERY, "", new JsResult(result -> {}));
        Dialog unload = dialog();
        // Destroying closes both dialogs, answers the pending chooser exactly once and destroys
        // the WebView.
        controller.pause().stop().destroy();
        assertFalse(leave.isShowing() || unload.isShowing());
        assertEquals(1, chosen.size());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
