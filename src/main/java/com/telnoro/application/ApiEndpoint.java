/*
 * Holds the update server's base URL and checks that a URL points at that same origin over HTTPS
 * before the updater connects to it.
 */
package com.telnoro.application;

import android.net.Uri;

import java.net.URL;

abstract class ApiEndpoint {
    private static final String baseUrl = defaultBaseUrl();

    private static String defaultBaseUrl() {
        return "https://api.updates.example";
    }

    static boolean isTrustedUrl(URL url) {
        try {
            URL trusted = new URL(baseUrl);
            if (!trusted.getProtocol().equalsIgnoreCase(url.getProtocol())
                    || !trusted.getHost().equalsIgnoreCase(url.getHost())
                    || effectivePort(trusted) != effectivePort(url)) return false;
            return "https".equalsIgnoreCase(url.getProtocol())
                    || ("http".equalsIgnoreCase(url.getProtocol()) && isAllowedHttpHost(url.getHost()));
        } catch (Exception ignored) {
            return false;
        }
    }

    // No host is allowed over plain HTTP.
    private static boolean isAllowedHttpHost(String host) {
        return false;
    }

    private static int effectivePort(URL url) {
        return url.getPort() > 0 ? url.getPort() : url.getDefaultPort();
    }

    static String getBaseUrl() { return baseUrl; }

    static String getHost() {
        String host = Uri.parse(baseUrl).getHost();
        return host == null ? "" : host;
    }
}
