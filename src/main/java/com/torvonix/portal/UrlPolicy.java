/*
 * Decides which HTTPS URLs belong to one configured origin and labels them for navigation. Every
 * check parses through secureUrl, which rejects non-HTTPS schemes, user info, port 0 or ports
 * above 65535, and authorities that don't round-trip. allows then compares the host
 * case-insensitively and the port, treating no port as 443. isHome, section and
 * safeTreePreservesSpaBack all call allows before reading a path.
 */
package com.torvonix.portal;

import java.net.URI;

/** Pure, Android-free policy for the public portal's HTTPS boundary. */
final class UrlPolicy {
  private final String origin;
  private final URI allowed;

  UrlPolicy(String origin) {
    this.origin = origin;
    allowed = secureUrl(origin);
    if (allowed == null || !allowed.getRawPath().isEmpty() || allowed.getRawQuery() != null || allowed.getRawFragment() != null) {
      throw new IllegalArgumentException("Expected a canonical HTTPS origin");
    }
  }

  String home() {
    return origin + "/";
  }

  boolean allows(String url) {
    URI uri = secureUrl(url);
    return uri != null
        && allowed.getHost().equalsIgnoreCase(uri.getHost())
        && port(uri) == port(allowed);
  }

  static boolean mayOpenExternally(String url) {
    return secureUrl(url) != null;
  }

  boolean isHome(String url) {
    if (!allows(url)) {
      return false;
    }
    URI uri = secureUrl(url);
    return (uri.getRawPath().isEmpty() || "/".equals(uri.getRawPath())) && uri.getRawQuery() == null;
  }

  String section(String url) {
    if (!allows(url)) {
      return "青木园林";
    }
    String path = secureUrl(url).getPath();
    if (under(path, "/nursery")) {
      return "苗圃管理";
    }
    if (under(path, "/safetree")) {
      return "项目养护";
    }
    // Home is tested only after the /nursery and /safetree prefixes; under matches "/nursery" and
    // "/nursery/a" but not "/nurseryx".
    if (isHome(url) || path.startsWith("/_portal-fixture/")) {
      return "青木园林";
    }
    return "项目成本";
  }

  /**
   * True only when both URLs have the same raw path and that path is one of the two safetree
   * roots.
   */
  boolean safeTreePreservesSpaBack(String currentUrl, String originUrl) {
    if (!allows(currentUrl) || !allows(originUrl)) {
      return false;
    }
    String current = secureUrl(currentUrl).getRawPath();
    return current.equals(secureUrl(originUrl).getRawPath())
        && (current.equals("/safetree/admin/")
            || current.equals("/safetree/worker/"));
  }

  private static boolean under(String path, String prefix) {
    return prefix.equals(path) || path.startsWith(prefix + "/");
  }

  private static int port(URI uri) {
    return uri.getPort() < 0 ? 443 : uri.getPort();
  }

  private static URI secureUrl(String url) {
    if (url == null || url.isEmpty()) {
      return null;
    }
    try {
      URI uri = URI.create(url);
      String authority = uri.getHost()
          + (uri.getPort() < 0 ? "" : ":" + uri.getPort());
      return "https".equalsIgnoreCase(uri.getScheme())
          && uri.getHost() != null
          && uri.getRawUserInfo() == null
          && uri.getPort() != 0
          && uri.getPort() <= 65535
          && authority.equalsIgnoreCase(uri.getRawAuthority())
          ? uri
          : null;
    } catch (IllegalArgumentException ignored) {
      return null;
    }
  }
}
