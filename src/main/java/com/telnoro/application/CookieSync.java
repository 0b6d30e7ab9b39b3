package com.telnoro.application;

import android.webkit.CookieManager;

import androidx.webkit.Profile;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes a service's session cookies into the cookie store of the WebView profile opened for it.
 * Each cookie is an object with name and value, and optionally domain (a leading dot makes it a
 * domain cookie), path, secure, httpOnly and expirationDate in epoch seconds. Cookies for hosts
 * outside the service's domains are skipped.
 */
abstract class CookieSync {
    /**
     * Returns how many cookies were set. Entries with no name, or outside the service's domains,
     * are skipped and not counted. A wrong profile throws before any cookie is touched.
     */
    static int setCookies(Profile profile, JSONArray cookies, AgentType agent, int generation) throws NoSuchAlgorithmException {
        requireProfile(profile, agent, generation);
        CookieManager cookieManager = profile.getCookieManager();
        int count = 0;
        for (int index = 0; index < cookies.length(); index++) {
            JSONObject cookie = cookies.optJSONObject(index);
            // A null entry or a blank name skips that cookie and keeps the rest of the batch.
            String name = cookie == null ? "" : cookie.optString("name", "").trim();
            if (name.isEmpty()) continue;
            // With no domain given, the cookie is host-only on the service's first domain.
            String domain = cookie.optString("domain", agent.domains.get(0)).trim().toLowerCase(Locale.US);
            String host = domain.startsWith(".") ? domain.substring(1) : domain;
            String path = cookie.optString("path", "/");
            // Every cookie passes allowsUrl, so this path never writes a cookie for another site
            // into the profile.
            if (!agent.allowsUrl("https://" + host + "/")) continue;
            StringBuilder header = new StringBuilder(name).append('=').append(cookie.optString("value", ""));
            if (domain.startsWith(".")) header.append("; Domain=").append(domain);
            header.append("; Path=").append(path);
            // Secure unless the entry says otherwise, since allowsUrl passes only https hosts.
            if (cookie.optBoolean("secure", true)) header.append("; Secure");
            if (cookie.optBoolean("httpOnly", false)) header.append("; HttpOnly");
            // Zero or missing means a session cookie with no Expires.
            long expires = cookie.optLong("expirationDate", 0);
            if (expires > 0) {
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                // expirationDate is in seconds and Date takes milliseconds, so 1 becomes 1000.
                header.append("; Expires=").append(format.format(new Date(expires * 1000)));
            }
            cookieManager.setCookie("https://" + host + path, header.toString());
            count++;
        }
        // Persists the new cookies now instead of at the store's next sync.
        cookieManager.flush();
        return count;
    }

    /**
     * Removes every cookie of the profile first, then sets the given ones.
     */
    static int clearAndSetCookies(Profile profile, JSONArray cookies, AgentType agent, int generation) throws NoSuchAlgorithmException {
        requireProfile(profile, agent, generation);
        profile.getCookieManager().removeAllCookies(null);
        return setCookies(profile, cookies, agent, generation);
    }

    /**
     * The profile must be the one ProviderTabHost opened for this service and generation, named
     * "telnoro_" plus the first 12 bytes of SHA-256("id:generation") in hex.
     */
    private static void requireProfile(Profile profile, AgentType agent, int generation) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256")
            .digest((agent.id + ":" + generation).getBytes(StandardCharsets.UTF_8));
        StringBuilder expected = new StringBuilder("telnoro_");
        // 12 bytes give 24 hex characters, so with the 8-character "telnoro_" the name is 32
        // characters long.
        for (int index = 0; index < 12; index++) expected.append(String.format(Locale.US, "%02x", digest[index]));
        if (!expected.toString().equals(profile.getName())) {
            throw new IllegalStateException("نشست سرویس آماده نیست.");
        }
    }
}
