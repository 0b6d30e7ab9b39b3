package com.telnoro.application.stubs;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

import androidx.webkit.Profile;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the WebView provider's profiles and message listeners, which Robolectric lacks: each
 * profile name has its own cookie store and web storage, shared by the views set to it, and the
 * listener added to a view is kept so that a page's message can be delivered to it.
 */
@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
    /** Profiles last as long as the app: each application object has its own. */
    private static final Map<Context, Map<String, Profile>> PROFILES = new WeakHashMap<>();
    private static final Map<WebView, Profile> VIEW_PROFILES = new WeakHashMap<>();
    private static final Map<WebView, WebViewCompat.WebMessageListener> LISTENERS = new WeakHashMap<>();

    @Implementation
    protected static void setProfile(WebView view, String name) {
        VIEW_PROFILES.put(view, profile(name));
    }

    @Implementation
    protected static Profile getProfile(WebView view) {
        Profile profile = VIEW_PROFILES.get(view);
        return profile != null ? profile : profile(Profile.DEFAULT_PROFILE_NAME);
    }

    @Implementation
    protected static void addWebMessageListener(WebView view, String jsObjectName, Set<String> allowedOriginRules,
            WebViewCompat.WebMessageListener listener) {
        // Keeps one listener per view and ignores the object name and origin rules, unlike
        // androidx, which keeps one per object name and checks origins.
        LISTENERS.put(view, listener);
    }

    /**
     * A message that the view's main frame, at the given origin, posted to the listener's object.
     */
    public static void postMessage(WebView view, String origin, String data) {
        LISTENERS.get(view).onPostMessage(view, new WebMessageCompat(data), Uri.parse(origin), true, null);
    }

    private static Profile profile(String name) {
        return PROFILES.computeIfAbsent(RuntimeEnvironment.getApplication(), app -> new HashMap<>())
            .computeIfAbsent(name, ShadowWebViewCompat::newProfile);
    }

    private static Profile newProfile(String name) {
        CookieManager cookieManager = new RoboCookieManager();
        WebStorage webStorage = new WebStorage();
        return (Profile) Proxy.newProxyInstance(Profile.class.getClassLoader(), new Class<?>[] { Profile.class },
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getName": return name;
                    case "getCookieManager": return cookieManager;
                    case "getWebStorage": return webStorage;
                    default: throw new UnsupportedOperationException(method.getName());
                }
            });
    }
}
