/*
 * Base class for the portal tests: it launches MainActivity before each test and gives helpers
 * that play engine, user and system in turn. Engine helpers call the clients the app set on the
 * WebView. User helpers click views, dialog buttons and menu items, then idle the main looper.
 * System helpers register a documents provider and build requests, errors and file chooser
 * parameters. Because the WebView can be replaced, web() finds it again on every call.
 */
package com.torvonix.portal;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.internal.view.menu.MenuItemImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;

import stubs.FolderDocumentsProvider;

/**
 * Starts MainActivity as the launcher does. Robolectric's ShadowWebView records what the app asks
 * of the WebView, and the tests play the engine by calling the clients the app set on it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalHarness {
    /**
     * HOME ends with a slash, so HOME + path builds portal URLs, while OTHER is on a different
     * host.
     */
    static final String ORIGIN = "https://www.workbench.example", HOME = ORIGIN + "/";
    static final String OTHER = "https://other.example/";
    static final String NURSERY = HOME + "nursery/a", NURSERY_B = HOME + "nursery/b";
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /** What the page's file input callbacks received, in order. */
    final List<Uri[]> chosen = new ArrayList<>();

    @Before public void startActivity() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs the launch lifecycle through resume, so the WebView and its clients exist
        // before any test step.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
    }

    WebView web() {
        // The WebView is the first child of the portal_web frame.
        return (WebView) ((FrameLayout) activity.findViewById(R.id.portal_web)).getChildAt(0);
    }

    ShadowWebView engine() {
        return shadowOf(web());
    }

    /** The engine starts loading url, as a new history entry unless it is the current one. */
    void page(String url) {
        // Pushing only a new URL keeps a repeat start from adding a duplicate history entry;
        // onPageStarted still runs every time.
        if (!url.equals(web().getUrl())) engine().pushEntryToHistory(url);
        engine().getWebViewClient().onPageStarted(web(), url, null);
    }

    /** The text of one of the app's assets. */
    static String asset(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get("src/main/assets", name)), UTF_8);
    }

    /** The script through which the app sends the page to url. */
    static String assign(String url) {
        // JSONObject.quote wraps the URL in double quotes and escapes it, matching the script text
        // the app evaluates.
        return "location.assign(" + JSONObject.quote(url) + ")";
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs what the click posted to the main looper before the test checks.
        idle();
    }

    /** The showing dialog, or null. */
    AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog reads as null; a showing dialog that is not an AlertDialog throws
        // ClassCastException.
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    void answer(int button) {
        // Throws NullPointerException when no dialog is showing.
        dialog().getButton(button).performClick();
        idle();
    }

    void menu(String title) {
        // Every item whose title matches is invoked; with no match nothing happens.
        click(R.id.portal_menu);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            // contentEquals compares text, so a styled CharSequence title still matches.
            if (title.contentEquals(item.getTitle())) ((MenuItemImpl) item).invoke();
        }
    }

    Intent started() {
        // Removes and returns the next started intent, or null when none was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    static WebResourceRequest request(String method, String url, boolean main, boolean gesture,
            boolean redirect) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return main; }
            @Override public boolean isRedirect() { return redirect; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return method; }
            // Request headers are always empty.
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The engine reports a network error for a main-frame load. */
    void loadError(String method, String url, int code) {
        // Always reported as a main-frame request with no gesture and no redirect.
        engine().getWebViewClient().onReceivedError(web(), request(method, url, true, false, false),
                new WebResourceError() {
                    @Override public int getErrorCode() { return code; }
                    @Override public CharSequence getDescription() { return "error"; }
                });
    }

    /** The page opens a file input; the test plays the WebView's FileChooserParams. */
    boolean choose(int mode, boolean capture, String... types) {
        // chosen::add records each value the app hands back, so tests can count deliveries and see
        // null results.
        return engine().getWebChromeClient().onShowFileChooser(web(), chosen::add,
                new WebChromeClient.FileChooserParams() {
                    @Override public int getMode() { return mode; }
                    @Override public String[] getAcceptTypes() { return types; }
                    @Override public boolean isCaptureEnabled() { return capture; }
                    @Override public CharSequence getTitle() { return null; }
                    @Override public String getFilenameHint() { return null; }
                    @Override public Intent createIntent() { return null; }
                });
    }

    /** Registers the document storage stand-in as Android registers a documents provider. */
    void installDocuments() {
        // Declares the provider the way an installed documents provider looks: exported, granting
        // Uri permissions, guarded by MANAGE_DOCUMENTS and listed under the documents provider
        // intent filter.
        ProviderInfo info = new ProviderInfo();
        info.authority = FolderDocumentsProvider.AUTHORITY;
        info.name = FolderDocumentsProvider.class.getName();
        info.packageName = "stubs";
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addOrUpdateProvider(info);
        packages.addIntentFilterForProvider(new ComponentName(info.packageName, info.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        // Creates the provider instance attached to this info, so its authority's Uris resolve to
        // it.
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
    }

    /** Stores a document in the stand-in storage and returns its Uri. */
    Uri document(String name, byte[] bytes) throws IOException {
        // Written straight into the provider's folder, so the returned Uri names existing content.
        Files.write(new File(FolderDocumentsProvider.folder(activity), name).toPath(), bytes);
        return FolderDocumentsProvider.uri(name);
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void idle() {
        // Runs the tasks due now on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, while the app's worker threads do their part. */
    void await(BooleanSupplier done) {
        // Each pass checks done, fails after ten seconds, idles so posted results are handled,
        // then yields so other threads can run.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.yield()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }
}
