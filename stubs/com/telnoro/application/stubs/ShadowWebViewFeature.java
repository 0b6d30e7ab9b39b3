package com.telnoro.application.stubs;

import androidx.webkit.WebViewFeature;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView provider's feature list, which Robolectric lacks (there no feature is
 * reported): reports the multi-profile, proxy override and message listener features that a current
 * provider has. A test may take one away and put it back.
 */
@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
    public static final Set<String> SUPPORTED = new HashSet<>(Arrays.asList(WebViewFeature.MULTI_PROFILE,
        WebViewFeature.PROXY_OVERRIDE, WebViewFeature.WEB_MESSAGE_LISTENER));

    @Implementation
    protected static boolean isFeatureSupported(String feature) {
        return SUPPORTED.contains(feature);
    }
}
