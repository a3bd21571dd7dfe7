/*
 * Hosts a single-origin web portal in a WebView with native back, home and menu controls, keeping
 * main-frame navigation inside what UrlPolicy allows and showing a native error panel otherwise.
 * Back, home, refresh and popup navigations all pass through guard, which asks before leaving only
 * when the injected page script has reported an edit, then pre-approves the page's own
 * beforeunload for a short window. PortalClient tracks page starts, history changes and load
 * failures, cancelling file choices, downloads and pending microphone requests whenever the page
 * changes. PortalChrome handles progress, file choosers, microphone permission, beforeunload
 * prompts and new-window requests. A non-null failedPage marks the error state, in which
 * activePage is false and page actions fall back to loading.
 */
package com.torvonix.portal;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;

import org.json.JSONObject;

public final class MainActivity extends ComponentActivity {
    private final UrlPolicy policy = new UrlPolicy("https://www.workbench.example");
    private FrameLayout portalWeb;
    private View errorPanel;
    private TextView errorText;
    private ProgressBar progress;
    private TextView section;
    private WebView web;
    private FileChooserController chooser;
    private DownloadController downloads;
    /**
     * Set only by an "edited" message from the injected script and reset on every page start;
     * guard treats the page as unedited when tracking works and this is false.
     */
    private boolean interacted;
    /**
     * True only when both the message listener and the document-start script were installed; when
     * false, guard always asks before leaving an active non-home page.
     */
    private boolean tracksInteraction;
    /**
     * Non-null while the error panel is shown, holding the failed URL or an empty string when that
     * URL was null.
     */
    private String failedPage;
    /**
     * URL the retry button and the refresh menu item load after a failure; set to home when
     * retrying the failed URL is not allowed.
     */
    private String retryUrl;
    /**
     * Last main-frame URL seen by onPageStarted or doUpdateVisitedHistory; a different URL
     * arriving in doUpdateVisitedHistory reveals a same-document navigation.
     */
    private String historyUrl;
    /**
     * Last allowed URL that became visible without an error, reopened after a renderer crash.
     */
    private String lastCommitted;
    /**
     * Uptime deadline until which the page's beforeunload prompt is confirmed without a second
     * dialog; confirming guard's dialog at uptime 10000 auto-confirms prompts arriving before
     * 11500.
     */
    private long approvedUnloadUntil;
    private boolean imeVisible;
    private AlertDialog navigationDialog;
    private AlertDialog unloadDialog;
    /**
     * True while back() awaits its modal-probe script, so repeated back presses are ignored until
     * the answer arrives.
     */
    private boolean checkingDialog;
    /**
     * At most one page microphone request waiting for the runtime permission result.
     */
    private PermissionRequest microphoneRequest;
    private ActivityResultLauncher<String> microphonePermission;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        microphonePermission = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), this::resolveMicrophone);
        // Edge-to-edge drawing; the insets listener below pads the root so content stays clear of
        // bars, cutouts and the keyboard.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_portal);
        View root = findViewById(R.id.portal_root);
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), root);
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
            // Bottom padding takes the larger of the bar and keyboard insets, so a 48px navigation
            // bar with an 800px keyboard gives 800px.
            v.setPadding(bars.left, bars.top, bars.right,
                    Math.max(bars.bottom, keyboard.bottom));
            // Consuming the insets stops child views from applying the same padding again.
            return WindowInsetsCompat.CONSUMED;
        });

        portalWeb = findViewById(R.id.portal_web);
        errorPanel = findViewById(R.id.portal_error);
        errorText = findViewById(R.id.portal_error_text);
        section = findViewById(R.id.portal_section);
        progress = findViewById(R.id.portal_progress);
        // The chooser gets activePage so it can check that the page is still the one that asked.
        chooser = new FileChooserController(this, this::activePage);
        downloads = new DownloadController(this, "https://www.workbench.example");

        findViewById(R.id.portal_back).setOnClickListener(v -> back());
        findViewById(R.id.portal_home).setOnClickListener(v -> home());
        findViewById(R.id.portal_menu).setOnClickListener(this::showMenu);
        findViewById(R.id.portal_retry).setOnClickListener(v -> load(retryUrl));
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { back(); }
        });

        WebView.setWebContentsDebuggingEnabled(false);
        // The WebView must exist before load, which does nothing while web is null.
        createWeb();
        load(policy.home());
    }

    /**
     * Builds a fresh WebView into the container and wires its clients; also used to replace a view
     * whose renderer died.
     */
    private void createWeb() {
        // A pending modal probe belonged to the old view, so its flag is cleared here.
        checkingDialog = false;
        web = new WebView(this);
        web.setBackgroundColor(0xFFF4F7F4);
        portalWeb.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Multiple windows stay enabled so popups reach onCreateWindow, while scripts cannot open
        // them without a user gesture.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new PortalClient());
        web.setWebChromeClient(new PortalChrome());
        installInteractionSignal(web);
        downloads.install(web);
    }

    /**
     * Injects the navigation.js asset at document start for the workbench origin and listens for
     * its messages; any failure while reading or installing leaves tracking off rather than
     * failing the activity.
     */
    private void installInteractionSignal(WebView target) {
        tracksInteraction = false;
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
                || !WebViewFeature.isFeatureSupported(
                WebViewFeature.DOCUMENT_START_SCRIPT)) return;
        try (InputStream input = getAssets().open("navigation.js")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, read);
            }
            String script = new String(output.toByteArray(), StandardCharsets.UTF_8);
            Set<String> origin = Collections.singleton("https://www.workbench.example");
            WebViewCompat.addWebMessageListener(target, "TorvonixPageActivity", origin,
                    (view, message, source, main, reply) -> {
                        // Messages are dropped when they come from a replaced view, a subframe, a
                        // disallowed source or a page in the error state.
                        if (view != web || !main
                                || !policy.allows(source.toString())
                                || !activePage()) return;
                        if ("edited".equals(message.getData())) interacted = true;
                    });
            WebViewCompat.addDocumentStartJavaScript(target, script, origin);
            tracksInteraction = true;
        } catch (IOException | RuntimeException ignored) {
            tracksInteraction = false;
        }
    }

    private boolean activePage() {
        return web != null && policy.allows(web.getUrl()) && failedPage == null;
    }

    private boolean microphonePage() {
        if (!activePage()) return false;
        String path = Uri.parse(web.getUrl()).getPath();
        // Microphone use is limited to an exact admin path on an active allowed page.
        return "/safetree/admin/".equals(path)
                || "https://127.0.0.1:18443".equals("https://www.workbench.example")
                && "/_portal-fixture/".equals(path);
    }

    /**
     * Clears the error state before loading; any URL the policy rejects is replaced with home.
     */
    private void load(String url) {
        if (web == null) return;
        errorPanel.setVisibility(View.GONE);
        failedPage = null;
        retryUrl = null;
        web.loadUrl(policy.allows(url) ? url : policy.home());
    }

    private void showMenu(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add("刷新页面").setOnMenuItemClickListener(item -> {
            // After a failure refresh retries the stored URL; otherwise it reloads through page
            // script under guard so unsaved edits are protected.
            if (failedPage != null) load(retryUrl);
            else if (activePage()) guard(() -> navigateAsPage(web.getUrl(), true));
            return true;
        });
        menu.getMenu().add("在浏览器打开").setOnMenuItemClickListener(item -> {
            // Only an active page's URL is handed to the browser; in the error state home is
            // opened instead.
            openExternal(activePage() ? web.getUrl() : policy.home());
            return true;
        });
        menu.show();
    }

    private void home() {
        // In the error state home loads directly, since no page edits can be lost.
        if (failedPage != null) load(policy.home());
        else if (!policy.isHome(web.getUrl()))
            guard(() -> navigateAsPage(policy.home(), false));
    }

    /**
     * Ordered fallbacks: ignore while a dialog or probe is pending, close the keyboard, leave the
     * error panel for home, step back when no allowed page is active, and otherwise ask the page
     * whether a modal is open.
     */
    private void back() {
        if (navigationDialog != null || unloadDialog != null || checkingDialog) return;
        if (imeVisible) {
            WindowCompat.getInsetsController(getWindow(), findViewById(R.id.portal_root))
                    .hide(WindowInsetsCompat.Type.ime());
            return;
        }
        if (failedPage != null) {
            load(policy.home());
            return;
        }
        if (web == null) return;
        if (!activePage()) {
            goBack();
            return;
        }
        WebView target = web;
        String url = target.getUrl();
        checkingDialog = true;
        // The script yields true when any open dialog or modal element is laid out, not inside an
        // aria-hidden subtree and visible.
        target.evaluateJavascript(
                "Array.from(document.querySelectorAll('dialog[open], "
                        + "[role=dialog][aria-modal=true], [role=alertdialog]'))"
                        + ".some(el => el.getClientRects().length "
                        + "&& !el.closest('[aria-hidden=true]') "
                        + "&& getComputedStyle(el).visibility === 'visible')",
                value -> {
                    checkingDialog = false;
                    // The answer is discarded if the view was replaced, the URL changed or the
                    // page stopped being active while the script ran.
                    if (target != web || !url.equals(target.getUrl()) || !activePage()) return;
                    if ("true".equals(value)) {
                        // An open page dialog is closed with Escape instead of leaving the page.
                        Runnable close = () -> {
                            target.dispatchKeyEvent(
                                    new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
                            target.dispatchKeyEvent(
                                    new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE));
                        };
                        // In that one section the Escape key is sent without confirmation;
                        // everywhere else closing a modal is guarded like navigation.
                        if ("项目养护".equals(policy.section(url))) close.run();
                        else guard(close);
                    } else goBack();
                });
    }

    /**
     * Finishes the activity on the home page; otherwise steps back only when the previous history
     * entry is allowed, and falls back to home when it is not or there is none.
     */
    private void goBack() {
        if (policy.isHome(web.getUrl())) {
            finish();
            return;
        }
        WebBackForwardList list = web.copyBackForwardList();
        if (list.getCurrentIndex() > 0
                && policy.allows(list.getItemAtIndex(list.getCurrentIndex() - 1).getUrl())) {
            String target = list.getItemAtIndex(list.getCurrentIndex() - 1).getUrl();
            // When the policy reports this pair of URLs, the step back runs at once without
            // guard's confirmation.
            if (policy.safeTreePreservesSpaBack(web.getUrl(), target)) {
                web.goBack();
                return;
            }
            // The current view is bound now, so a confirmation arriving later still acts on the
            // view that asked.
            guard(web::goBack);
            return;
        }
        home();
    }

    /**
     * Runs the action at once when nothing can be lost: no active page, tracking on but no edit
     * reported, or the home page; otherwise shows one confirmation dialog and drops further calls
     * while it or an unload dialog is open.
     */
    private void guard(Runnable action) {
        if (navigationDialog != null || unloadDialog != null) return;
        if (!activePage() || (tracksInteraction && !interacted)
                || policy.isHome(web.getUrl())) {
            action.run();
            return;
        }
        navigationDialog = new AlertDialog.Builder(this)
                .setTitle("离开当前页面？")
                .setMessage("未保存的内容可能丢失。可以继续编辑并先保存。")
                .setNegativeButton("继续编辑", null)
                .setPositiveButton("离开页面", (dialog, which) -> {
                    // Approving here also approves the page's own beforeunload prompt that the
                    // action may trigger shortly after.
                    approvedUnloadUntil = SystemClock.uptimeMillis() + 1500L;
                    action.run();
                }).create();
        navigationDialog.setOnDismissListener(dialog -> navigationDialog = null);
        navigationDialog.show();
    }

    /**
     * Navigates through page script so the page's beforeunload runs; reload keeps the history
     * entry count and reloads even an address with a fragment, assign adds one, and
     * JSONObject.quote turns the URL into a JavaScript string literal.
     */
    private void navigateAsPage(String url, boolean refresh) {
        if (!activePage() || !policy.allows(url)) return;
        if (refresh) web.evaluateJavascript("location.reload()", null);
        else web.evaluateJavascript("location.assign("
                + JSONObject.quote(url) + ")", null);
    }

    private void openExternal(String url) {
        // Only URLs the policy permits leave the app, and the BROWSABLE category limits targets to
        // browser-capable activities.
        if (!UrlPolicy.mayOpenExternally(url)) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException error) {
            toast("找不到可打开此链接的浏览器");
        }
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Switches to the error state; retry reuses the page only when allowed and the policy accepts
     * it, else home.
     */
    private void fail(String page, String message, boolean retryAllowed) {
        failedPage = page == null ? "" : page;
        retryUrl = retryAllowed && policy.allows(page) ? page : policy.home();
        progress.setVisibility(View.GONE);
        errorText.setText(message);
        errorPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Called on every page change and on destroy; a waiting microphone request is denied instead
     * of being left open.
     */
    private void cancelPageOperations() {
        chooser.cancel();
        downloads.onNavigate();
        if (microphoneRequest != null) {
            microphoneRequest.deny();
            microphoneRequest = null;
        }
    }

    /**
     * Page and origin are checked again because the page may have changed while the system
     * permission prompt was shown.
     */
    private void resolveMicrophone(boolean granted) {
        PermissionRequest request = microphoneRequest;
        microphoneRequest = null;
        if (request == null) return;
        if (granted && microphonePage()
                && policy.allows(request.getOrigin().toString())) {
            request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        } else {
            request.deny();
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The chooser gets the result first; downloads see it only when the chooser did not
        // consume it.
        if (!chooser.onActivityResult(request, result, data))
            downloads.onActivityResult(request, result, data);
    }

    @Override protected void onPause() {
        super.onPause();
        if (web != null) web.onPause();
        // Flushing on pause keeps cookies set during this session once the process is gone.
        CookieManager.getInstance().flush();
    }

    @Override protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
        chooser.notifyInterruptedSelection();
    }

    /**
     * Dialogs and page operations are cleared before the view is destroyed; web is then nulled so
     * late callbacks that compare against web do nothing.
     */
    @Override protected void onDestroy() {
        if (navigationDialog != null) navigationDialog.dismiss();
        if (unloadDialog != null) unloadDialog.dismiss();
        chooser.close();
        cancelPageOperations();
        downloads.close();
        destroyWeb(web);
        web = null;
        super.onDestroy();
    }

    private void destroyWeb(WebView target) {
        if (target == null) return;
        portalWeb.removeView(target);
        target.destroy();
    }

    private final class PortalClient extends WebViewClient {
        /**
         * Subframes load untouched and allowed main-frame URLs proceed; every other main-frame
         * load is cancelled, opening externally only for a user tap that is not a redirect from an
         * active page, showing the error panel when no page is active, and otherwise blocking
         * silently.
         */
        @Override public boolean shouldOverrideUrlLoading(
                WebView view, WebResourceRequest request) {
            if (!request.isForMainFrame()) return false;
            String url = request.getUrl().toString();
            if (policy.allows(url)) return false;
            if (request.hasGesture() && !request.isRedirect() && activePage()) openExternal(url);
            else if (!activePage())
                fail(url, "此链接无法在业务工作台中打开。", false);
            return true;
        }

        /**
         * A second barrier: any disallowed main-frame request still reaching the network is
         * answered with an empty 403.
         */
        @Override public WebResourceResponse shouldInterceptRequest(
                WebView view, WebResourceRequest request) {
            if (!request.isForMainFrame() || policy.allows(request.getUrl().toString()))
                return null;
            return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", null,
                    new ByteArrayInputStream(new byte[0]));
        }

        /**
         * Every page start cancels page operations and resets the edit flag and unload approval,
         * before the URL is checked.
         */
        @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
            if (view != web) return;
            cancelPageOperations();
            interacted = false;
            approvedUnloadUntil = 0L;
            if (!policy.allows(url)) {
                view.stopLoading();
                fail(url, "页面跳转到了工作台域名之外。", false);
                return;
            }
            historyUrl = url;
            failedPage = null;
            errorPanel.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            section.setText(policy.section(url));
            findViewById(R.id.portal_home).setEnabled(!policy.isHome(url));
        }

        /**
         * History-API navigations change the URL without a page start, so a URL change here also
         * cancels page operations.
         */
        @Override public void doUpdateVisitedHistory(
                WebView view, String url, boolean reload) {
            if (view != web || !policy.allows(url)) return;
            if (historyUrl != null && !historyUrl.equals(url)) cancelPageOperations();
            historyUrl = url;
            section.setText(policy.section(url));
            findViewById(R.id.portal_home).setEnabled(!policy.isHome(url));
        }

        @Override public void onPageCommitVisible(WebView view, String url) {
            if (view == web && policy.allows(url) && failedPage == null) lastCommitted = url;
        }

        @Override public void onReceivedError(
                WebView view, WebResourceRequest request, WebResourceError error) {
            // Errors for unsupported schemes are ignored; retry is offered only for GET loads,
            // other methods retry home.
            if (view == web && request.isForMainFrame()
                    && error.getErrorCode() != WebViewClient.ERROR_UNSUPPORTED_SCHEME)
                fail(request.getUrl().toString(), "页面暂时无法打开，请检查网络后重试。",
                        "GET".equals(request.getMethod()));
        }

        @Override public void onReceivedHttpError(
                WebView view, WebResourceRequest request, WebResourceResponse response) {
            // Only 5xx main-frame responses switch to the error panel; other statuses show the
            // page as returned.
            if (view == web && request.isForMainFrame() && response.getStatusCode() >= 500)
                fail(request.getUrl().toString(), "网站暂时无法响应，请稍后重试。",
                        "GET".equals(request.getMethod()));
        }

        @Override public void onReceivedSslError(
                WebView view, SslErrorHandler handler, SslError error) {
            // Certificate errors are always cancelled; the panel appears only when the error
            // concerns the current or latest history URL.
            handler.cancel();
            if (view == web && (error.getUrl().equals(view.getUrl())
                    || error.getUrl().equals(historyUrl)))
                fail(error.getUrl(), "无法验证网站身份，请联系管理员。", false);
        }

        /**
         * Returning true keeps the app alive; a stray view is just destroyed, while the main view
         * is rebuilt and the error panel offers reopening the last committed page.
         */
        @Override public boolean onRenderProcessGone(
                WebView view, RenderProcessGoneDetail detail) {
            if (view != web) {
                destroyWeb(view);
                return true;
            }
            cancelPageOperations();
            destroyWeb(view);
            createWeb();
            fail(lastCommitted, "页面已中断。重新打开后，请检查是否需要重新填写或选图。", true);
            return true;
        }
    }

    private final class PortalChrome extends WebChromeClient {
        @Override public void onProgressChanged(WebView view, int value) {
            if (view != web) return;
            progress.setProgress(value);
            // The bar hides at 100 percent and stays hidden in the error state.
            progress.setVisibility(value < 100 && failedPage == null ? View.VISIBLE : View.GONE);
        }

        @Override public boolean onShowFileChooser(
                WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            if (view == web && activePage()) return chooser.show(callback, params);
            // A rejected chooser still answers the callback with null so the page is not left
            // waiting.
            callback.onReceiveValue(null);
            return true;
        }

        /**
         * Accepts only a single audio-capture request from an allowed origin on the microphone
         * page, one at a time; grants at once when the app already holds the permission, otherwise
         * stores the request and asks the system.
         */
        @Override public void onPermissionRequest(PermissionRequest request) {
            String[] resources = request.getResources();
            if (!microphonePage() || !policy.allows(request.getOrigin().toString())
                    || resources.length != 1
                    || !PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resources[0])
                    || microphoneRequest != null) {
                request.deny();
                return;
            }
            if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                return;
            }
            microphoneRequest = request;
            microphonePermission.launch(android.Manifest.permission.RECORD_AUDIO);
        }

        @Override public void onPermissionRequestCanceled(PermissionRequest request) {
            if (microphoneRequest == request) microphoneRequest = null;
        }

        /**
         * Disallowed pages cannot block leaving; a prompt inside the approval window is confirmed
         * once; while one unload dialog is open further prompts are cancelled, and cancelling the
         * dialog also cancels the unload.
         */
        @Override public boolean onJsBeforeUnload(
                WebView view, String url, String message, JsResult result) {
            if (view != web || !policy.allows(url)) {
                result.cancel();
                return true;
            }
            if (approvedUnloadUntil > SystemClock.uptimeMillis()) {
                approvedUnloadUntil = 0L;
                result.confirm();
                return true;
            }
            if (unloadDialog != null) {
                result.cancel();
                return true;
            }
            unloadDialog = new AlertDialog.Builder(MainActivity.this)
                    .setTitle("离开当前页面？")
                    .setMessage("未保存的内容可能丢失。")
                    .setPositiveButton("离开页面", (dialog, which) -> result.confirm())
                    .setNegativeButton("继续编辑", (dialog, which) -> result.cancel())
                    .setOnCancelListener(dialog -> result.cancel())
                    .create();
            unloadDialog.setOnDismissListener(dialog -> unloadDialog = null);
            unloadDialog.show();
            return true;
        }

        /**
         * Only user-gestured popups from an active page are accepted; a throwaway WebView with
         * network loads blocked captures the popup's first URL, which becomes a guarded in-page
         * navigation when allowed or an external open otherwise.
         */
        @Override public boolean onCreateWindow(
                WebView view, boolean dialog, boolean user, Message message) {
            if (view != web || !user || !activePage()) return false;
            WebView temp = new WebView(MainActivity.this);
            temp.getSettings().setBlockNetworkLoads(true);
            temp.setWebViewClient(new WebViewClient() {
                boolean handled;
                @Override public boolean shouldOverrideUrlLoading(
                        WebView nestedView, WebResourceRequest request) {
                    handle(request.getUrl().toString());
                    return true;
                }
                @Override public void onPageStarted(
                        WebView nestedView, String url, Bitmap icon) {
                    nestedView.stopLoading();
                    handle(url);
                }
                private void handle(String url) {
                    // Both callbacks may report the same URL, so only the first is acted on.
                    if (handled) return;
                    handled = true;
                    if (web != view || !activePage()) return;
                    if (policy.allows(url)) guard(() -> navigateAsPage(url, false));
                    else openExternal(url);
                }
            });
            ((WebView.WebViewTransport) message.obj).setWebView(temp);
            message.sendToTarget();
            // The throwaway view is destroyed two seconds later, after it has had time to report
            // its URL.
            portalWeb.postDelayed(temp::destroy, 2_000L);
            return true;
        }
    }
}
