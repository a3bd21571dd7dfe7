/*
 * Exercises UrlPolicy's address rules: which URLs the portal may load, which may go to other apps,
 * what counts as home, which section title a path gets, and when two SafeTree URLs keep
 * single-page back navigation.
 */
package com.torvonix.portal;

import static org.junit.Assert.*;

import org.junit.Test;

public class UrlPolicyTest {
    final UrlPolicy policy = new UrlPolicy("https://www.workbench.example");

    @Test public void boundaryHomeSectionsAndSafetreeRoots() {
        // Each is refused: a wrong scheme, user info, a port other than 443, the bare domain, and
        // a longer host that merely starts with the portal's name.
        for (String url : new String[] {null, "", "http://www.workbench.example/",
                "https://user@www.workbench.example/", "https://www.workbench.example:0/",
                "https://www.workbench.example:65536/", "https://www.workbench.example:8443/",
                "https://workbench.example/", "https://www.workbench.example.other.example/"}) {
            assertFalse(url, policy.allows(url));
        }
        // Host case is ignored and an explicit 443 equals the default port.
        assertTrue(policy.allows("https://WWW.Workbench.EXAMPLE:443/a"));
        assertTrue(UrlPolicy.mayOpenExternally("https://other.example/"));
        for (String url : new String[] {"intent://other.example/", "https://other.example:0/",
                "https://other.example:65536/", "https://a@other.example/"}) {
            assertFalse(url, UrlPolicy.mayOpenExternally(url));
        }

        assertTrue(policy.isHome("https://www.workbench.example"));
        // Home allows the default port and a fragment, but no query or further path.
        assertTrue(policy.isHome("https://www.workbench.example:443/#top"));
        assertFalse(policy.isHome("https://www.workbench.example/?tab=1"));
        assertFalse(policy.isHome("https://www.workbench.example/cost"));

        // Matching is by whole path segment, so /nurseryx doesn't fall under /nursery; a path on a
        // host outside the portal gets the home title.
        String[][] sections = {{"/nursery", "苗圃管理"}, {"/nursery/a", "苗圃管理"},
                {"/nurseryx", "项目成本"}, {"/safetree/worker/", "项目养护"}, {"/", "青木园林"},
                {"/_portal-fixture/", "青木园林"}, {"/cost/1", "项目成本"}};
        for (String[] pair : sections) {
            assertEquals(pair[0], pair[1], policy.section("https://www.workbench.example" + pair[0]));
        }
        assertEquals("青木园林", policy.section("https://other.example/nursery"));

        String admin = "https://www.workbench.example/safetree/admin/";
        // True here for URLs under the same SafeTree root that differ by fragment or query; false
        // for identical URLs or different roots.
        assertTrue(policy.safeTreePreservesSpaBack(admin + "#/users", admin));
        assertTrue(policy.safeTreePreservesSpaBack(
                "https://www.workbench.example/safetree/worker/?day=2",
                "https://www.workbench.example/safetree/worker/"));
        assertFalse(policy.safeTreePreservesSpaBack(admin + "a", admin + "a"));
        assertFalse(policy.safeTreePreservesSpaBack(admin,
                "https://www.workbench.example/safetree/worker/"));
    }
}
