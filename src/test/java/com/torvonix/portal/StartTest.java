/*
 * Checks the first screen that launching the app produces and how the root view takes window
 * insets. The launch test prints the loaded address, section title and the state of the home,
 * progress and error views before asserting them, so a run shows what the app did even when an
 * assertion fails.
 */
package com.torvonix.portal;

import static org.junit.Assert.*;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;

/** Also the README's start command: it prints what the app did when the launcher started it. */
public class StartTest extends PortalHarness {
    @Test public void launcherOpensPortalHome() {
        String url = engine().getLastLoadedUrl();
        page(url);
        System.out.println("loaded:  " + url);
        System.out.println("section: " + text(R.id.portal_section));
        System.out.println("home enabled: " + activity.findViewById(R.id.portal_home).isEnabled()
                + ", progress shown: " + shown(R.id.portal_progress)
                + ", error panel shown: " + shown(R.id.portal_error));
        assertEquals(HOME, url);
        assertEquals("青木园林", text(R.id.portal_section));
        // At the home address the home control is expected to be disabled.
        assertFalse(activity.findViewById(R.id.portal_home).isEnabled());
        assertFalse(shown(R.id.portal_error));
    }

    @Test public void barAndKeyboardInsetsPadTheRoot() {
        View root = activity.findViewById(R.id.portal_root);
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(4, 60, 6, 48))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 800)).build());
        // Left, top and right come from the bars (4, 60, 6); the bottom expects the keyboard's 800
        // rather than the bar's 48.
        assertArrayEquals(new int[] {4, 60, 6, 800}, new int[] {root.getPaddingLeft(),
                root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()});
    }
}
