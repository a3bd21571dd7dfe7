package com.torvonix.portal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity as the launcher does. Robolectric's ShadowWebView records what the app asks
 * of the WebView, and the tests play the engine by calling the clients the app set on it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalHarness {
    static final String HOME = "https://www.workbench.example/";
    MainActivity activity;

    @Before public void startActivity() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    WebView web() {
        return (WebView) ((FrameLayout) activity.findViewById(R.id.portal_web)).getChildAt(0);
    }

    ShadowWebView engine() {
        return shadowOf(web());
    }

    /** The engine starts loading url, as a new history entry unless it is the current one. */
    void page(String url) {
        if (!url.equals(web().getUrl())) engine().pushEntryToHistory(url);
        engine().getWebViewClient().onPageStarted(web(), url, null);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
