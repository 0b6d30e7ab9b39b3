package com.telnoro.application;

import android.webkit.HttpAuthHandler;

/**
 * Answers the HTTP auth challenges that provider tabs receive, which come from the proxy in use.
 */
interface AuthDelegateHolder {
    /**
     * Takes the host that sent the challenge and the handler that answers or cancels it.
     */
    boolean handleAuthChallenge(String host, HttpAuthHandler handler);
}
