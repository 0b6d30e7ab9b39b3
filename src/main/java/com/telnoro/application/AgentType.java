package com.telnoro.application;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The provider services that open in tabs. Each loads only from its own domains, and a signed-in
 * session shows as a cookie whose name starts with one of its session prefixes.
 */
enum AgentType {
    GPT("https://chatgpt.com/", "ChatGPT", Arrays.asList("chatgpt.com", "openai.com", "oaiusercontent.com"),
        "__Secure-next-auth.session-token"),
    CLAUDE("https://claude.ai/", "Claude", Arrays.asList("claude.ai", "anthropic.com"), "sessionKey"),
    GROK("https://grok.com/", "Grok", Arrays.asList("grok.com", "x.ai"), "sso"),
    MIDJOURNEY("https://www.midjourney.com/", "Midjourney", Arrays.asList("midjourney.com"),
        "__Host-Midjourney.AuthUserToken");

    final String id;
    final String startUrl;
    final String defaultTitle;
    /**
     * The first domain is the default host for a cookie that names no domain, so keep the main
     * site first.
     */
    final List<String> domains;
    private final String[] sessionCookiePrefixes;

    AgentType(String startUrl, String defaultTitle, List<String> domains, String... sessionCookiePrefixes) {
        this.id = name();
        this.startUrl = startUrl;
        this.defaultTitle = defaultTitle;
        this.domains = domains;
        this.sessionCookiePrefixes = sessionCookiePrefixes;
    }

    String[] cookieNamePrefixes() {
        return sessionCookiePrefixes;
    }

    /**
     * True only for an https URL whose host is one of the domains or a subdomain of one, so
     * "https://evilchatgpt.com" and "http://chatgpt.com" are both refused.
     */
    boolean allowsUrl(String url) {
        // A null URL parses as empty, which has no scheme, so it is refused instead of throwing.
        Uri uri = Uri.parse(url == null ? "" : url);
        String host = uri.getHost();
        if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null) return false;
        // A fixed locale keeps the device language from changing how the host compares with the
        // lower-case domains.
        host = host.toLowerCase(Locale.US);
        for (String domain : domains) {
            // The leading dot is what lets "auth.openai.com" match while "evilchatgpt.com" does
            // not.
            if (host.equals(domain) || host.endsWith("." + domain)) return true;
        }
        return false;
    }
}
