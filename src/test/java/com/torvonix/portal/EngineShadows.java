/*
 * Robolectric shadows that tests opt into with @Config. Feature answers true for exactly two
 * WebView features. Compat keeps the message listeners and document-start scripts the app
 * registers in static collections that tests read directly, and its resetter empties them.
 * Recorder turns key dispatch and stopLoading into records on the shadow instead of engine work.
 */
package com.torvonix.portal;

import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test-only stand-ins for the WebView engine: it reports the message listener and document-start
 * script features and keeps what the app registers, and it records the keys sent to a WebView and
 * the loads it stops.
 */
public final class EngineShadows {
    private EngineShadows() {}

    @Implements(WebViewFeature.class)
    public static class Feature {
        @Implementation public static boolean isFeatureSupported(String feature) {
            // Every other feature name is reported as unsupported.
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature)
                    || WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature);
        }
    }

    @Implements(WebViewCompat.class)
    public static class Compat {
        /**
         * Keyed by listener name, so a later registration under the same name replaces the earlier
         * one; the view and origin rules are ignored.
         */
        static final Map<String, WebViewCompat.WebMessageListener> listeners = new HashMap<>();
        static final List<String> scripts = new ArrayList<>();

        @Implementation public static void addWebMessageListener(WebView view, String name,
                Set<String> rules, WebViewCompat.WebMessageListener listener) {
            listeners.put(name, listener);
        }

        @Implementation public static ScriptHandler addDocumentStartJavaScript(
                WebView view, String script, Set<String> rules) {
            scripts.add(script);
            // No handler is returned, so a registered script cannot be removed through one.
            return null;
        }

        /**
         * Robolectric runs this between tests, so one test's registrations do not carry into the
         * next.
         */
        @Resetter public static void reset() {
            listeners.clear();
            scripts.clear();
        }
    }

    @Implements(WebView.class)
    public static class Recorder extends ShadowWebView {
        final List<Integer> keys = new ArrayList<>();
        boolean stopped;

        /**
         * Keeps each key code in call order and reports it handled; nothing reaches the engine.
         */
        @Implementation protected boolean dispatchKeyEvent(KeyEvent event) {
            keys.add(event.getKeyCode());
            return true;
        }

        /**
         * Only records that a stop was asked for.
         */
        @Implementation protected void stopLoading() {
            stopped = true;
        }
    }
}
