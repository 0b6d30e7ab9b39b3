package com.telnoro.application.stubs;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView provider's proxy override, which Robolectric lacks: applies or clears
 * the override that all WebViews would use, then runs the callback on the executor given.
 */
@Implements(ProxyController.class)
public class ShadowProxyController {
    /** The override in force, or null. */
    public static volatile ProxyConfig override;

    private static final ProxyController CONTROLLER = new ProxyController() {
        @Override
        public void setProxyOverride(ProxyConfig config, Executor executor, Runnable listener) {
            override = config;
            executor.execute(listener);
        }

        @Override
        public void clearProxyOverride(Executor executor, Runnable listener) {
            override = null;
            executor.execute(listener);
        }
    };

    @Implementation
    protected static ProxyController getInstance() {
        // Returns even without PROXY_OVERRIDE, where androidx throws
        // UnsupportedOperationException.
        return CONTROLLER;
    }
}
