/*
 * Hosts a set of WebView tabs for one service session and overlays the active one on a region of
 * the anchor view's parent container. Every post* entry point only queues work on the UI thread,
 * so the tab list, active view, session and generation are read and written there. The exceptions
 * are tabPaths and the volatile fields, which other threads can read. openProfile must run first:
 * it tears down any previous tabs, binds a named WebView profile, bumps the generation and creates
 * an unloaded first tab, which loadProfileUrl then fills. WebView callbacks capture the generation
 * at build time and are dropped once resetTabs or openProfile moves it on. State changes reach the
 * caller as JSObject events whose "type" is one of tabs, loading, ready, failed, navigation,
 * download-started and download-failed.
 */
package com.telnoro.application;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.getcapacitor.JSObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.Profile;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

/**
 * Instances must be built and used on the UI thread, apart from the post* methods and the getters
 * that read tabPaths, activeTabId or tabsJson.
 */
final class ProviderTabHost {
    private static final String GPT_UPLOAD_TARGET_ORIGIN = "https://chatgpt.com";
    /**
     * 12 MiB, or 12,582,912 bytes. The limit is written into the in-page download script and
     * compared against the fetched blob's size before it is base64-encoded.
     */
    private static final int MAX_FILE_DOWNLOAD_BYTES = 12 * 1024 * 1024;
    /**
     * 18 MiB, compared against the character length of a message received from the page. A 12 MiB
     * file encodes to 16,777,216 base64 characters, so it still fits under this limit with room
     * for the JSON wrapper.
     */
    private static final int MAX_BRIDGE_FILE_TRANSFER_BYTES = 18 * 1024 * 1024;
    /**
     * 2 MiB in characters, not bytes. It is checked against the running length of the combined
     * bridge script, so both assets and the newline between them share this single budget.
     */
    private static final int MAX_BRIDGE_ASSET_BYTES = 2 * 1024 * 1024;
    /**
     * Caps each dimension of a captured bitmap. A larger view is scaled down on that axis instead
     * of being cropped.
     */
    private static final int MAX_WEBVIEW_SNAPSHOT_EDGE = 4096;

    private final MainActivity activity;
    private final WebView anchorView;
    private final ViewGroup container;
    private final EventSink eventSink;
    private final AuthDelegateHolder authDelegate;
    private final FileDownloadSink downloadSink;
    private final List<Tab> tabs = new ArrayList<>();
    /**
     * Incremented by both openProfile and resetTabs. Each WebView remembers the value it was built
     * with, and isLiveView ignores its callbacks once the two differ.
     */
    private int generation;
    /**
     * Never reset, so tab ids stay unique across profiles. Ids start at 1, which leaves 0 free to
     * mean "no active tab" in activeTabId.
     */
    private int nextTabId = 1;
    private AgentType session;
    private String profileId;
    /**
     * The x, y, width and height in density-independent units relative to the anchor view. The
     * array is null until the first setBounds, and until then applyLayout does nothing.
     */
    private int[] bounds;
    /**
     * visible is the caller's show/hide request. hidden is set from zero-size bounds. The active
     * view is shown only when visible is true and hidden is false.
     */
    private boolean visible = true;
    private boolean hidden;
    /**
     * Cached after the first successful read. A failed read leaves it null, so the next page load
     * tries again.
     */
    private String bridgeScript;
    private WebView activeView;
    /**
     * Volatile because isActiveTab reads it directly, without posting to the UI thread.
     */
    private volatile int activeTabId;
    /**
     * Always replaced with a new array and never changed after it is assigned, so getTabsJson
     * hands out a stable snapshot.
     */
    private volatile JSONArray tabsJson = new JSONArray();
    /**
     * A concurrent map because postSetTabPath writes to it on the caller's thread before the UI
     * work runs.
     */
    private final Map<Integer, String> tabPaths = new ConcurrentHashMap<>();

    ProviderTabHost(
        final MainActivity activity,
        final WebView anchorView,
        final EventSink eventSink,
        final AuthDelegateHolder authDelegate,
        final FileDownloadSink downloadSink
    ) {
        this.activity = activity;
        this.anchorView = anchorView;
        this.eventSink = eventSink;
        this.authDelegate = authDelegate;
        this.downloadSink = downloadSink;
        // The tab WebViews become siblings of the anchor inside this parent, so the anchor must
        // already be attached to a ViewGroup when the host is built.
        final View parent = (View) anchorView.getParent();
        if (!(parent instanceof ViewGroup)) {
            throw new IllegalStateException("Android provider host is unavailable.");
        }
        container = (ViewGroup) parent;
    }

    /**
     * Like the other post* methods, this only queues the work. The callback runs later on the UI
     * thread, so callers must not expect a result when this returns.
     */
    void postOpenProfile(final AgentType nextSession, final int nextGeneration, final ErrorCallback callback) {
        activity.runOnUiThread(() -> openProfile(callback, nextSession, nextGeneration));
    }

    void postReloadActive() {
        activity.runOnUiThread(this::reloadActive);
    }
    void postCallBridgeGet(final JSONArray cookies, final int opGeneration, final BridgeCallback callback) {
        activity.runOnUiThread(() -> callActiveBridgeGet(callback, cookies, opGeneration));
    }

    void postReloadAll() {
        activity.runOnUiThread(this::reloadAll);
    }

    void postSetTabPath(final int tabId, final String path) {
        // The path is stored right away so that getTabPath reflects it before the UI thread runs.
        // The navigation event is emitted only if the tab is still the ready active tab at that
        // point.
        tabPaths.put(tabId, path);
        activity.runOnUiThread(() -> emitTabNavigation(tabId, path));
    }

    void postSetBounds(final int x, final int y, final int width, final int height) {
        activity.runOnUiThread(() -> setBounds(x, y, width, height));
    }

    void postCheckCookies(final BooleanCallback callback) {
        activity.runOnUiThread(() -> checkCookies(callback));
    }

    void postNavigateHistory(final boolean back) {
        activity.runOnUiThread(() -> navigateHistory(back));
    }
    void postCallBridgeSet(final JSONArray cookies, final int opGeneration, final BridgeCallback callback) {
        activity.runOnUiThread(() -> callActiveBridgeSet(callback, cookies, opGeneration));
    }

    void postOpenNewTab(final ErrorCallback callback) {
        activity.runOnUiThread(() -> openNewTab(callback));
    }

    void postCapture(final BitmapCallback callback) {
        activity.runOnUiThread(() -> captureSnapshot(callback));
    }

    void postCloseTab(final int tabId) {
        activity.runOnUiThread(() -> closeTab(tabId));
    }

    void postSwitchToTab(final int tabId) {
        activity.runOnUiThread(() -> switchToTab(tabId));
    }

    void postClearProfileData(final ErrorCallback callback) {
        activity.runOnUiThread(() -> clearProfileData(callback));
    }

    void postResetTabs() {
        activity.runOnUiThread(this::resetOnFailure);
    }

    void postLoadProfile() {
        activity.runOnUiThread(this::loadProfileUrl);
    }

    void postMarkTabReady(final int tabId) {
        activity.runOnUiThread(() -> markTabReady(tabId));
    }

    void postSetVisible(final boolean nextVisible) {
        activity.runOnUiThread(() -> setVisible(nextVisible));
    }

    void postProbeRoute(final int tabId) {
        activity.runOnUiThread(() -> probeRouteBridge(tabId));
    }

    void postDispatchLibraryDelete(final String requestId, final String fileId) {
        activity.runOnUiThread(() -> dispatchLibraryDelete(requestId, fileId));
    }

    void postPrivacyResult(final int tabId, final JSONObject result) {
        activity.runOnUiThread(() -> dispatchPrivacyResult(tabId, result));
    }

    /**
     * Returns null for an unknown tab, or for a tab that has not yet started a page load or been
     * given a path.
     */
    String getTabPath(final int tabId) {
        return tabPaths.get(tabId);
    }

    boolean isActiveTab(final int tabId) {
        return tabId == activeTabId;
    }

    JSONArray getTabsJson() {
        return tabsJson;
    }

    String getProfileId() {
        return profileId;
    }

    WebView currentView() {
        return activeView;
    }

    /**
     * Returns true only when it actually moved the active tab back. It declines while the overlay
     * is hidden by the caller, collapsed by zero-size bounds, or not yet shown because its page is
     * not ready.
     */
    boolean goBackIfPossible() {
        if (activeView == null || !visible || hidden || activeView.getVisibility() != View.VISIBLE) {
            return false;
        }

        if (!activeView.canGoBack()) {
            return false;
        }

        activeView.goBack();
        return true;
    }

    /**
     * Tears down the old tabs first. The session id together with nextGeneration names the WebView
     * profile, so reopening with the same pair reuses the same cookies and storage. No URL is
     * loaded here, because postLoadProfile does that. callback.onError(null) signals success.
     */
    private void openProfile(final ErrorCallback callback, final AgentType nextSession, final int nextGeneration) {
        try {
            resetTabs();
        } catch (RuntimeException ignored) {
            activeView = null;
        }

        // resetTabs has already cleared session and profileId at this point, so an unsupported
        // WebView leaves the host empty and openNewTab refuses to run.
        if (!isMultiProfileEnabled()) {
            callback.onError(new UnsupportedOperationException("نسخهٔ Android System WebView از جداسازی امن حساب‌ها پشتیبانی نمی‌کند."));
            return;
        }

        try {
            // Must be set before createTab, because buildWebView and createTab both read
            // session.id.
            session = nextSession;
            hidden = false;
            visible = true;
            profileId = computeProfileId(nextSession.id, nextGeneration);
            // Bumped before createTab, so the new tab's callbacks capture the new generation and
            // any late callbacks from tabs just destroyed are ignored.
            generation += 1;
            final Tab firstTab = createTab();
            activeTabId = firstTab.id;
            activeView = firstTab.view;
            emitTabs();
            // Reports "loading" even though nothing is loading yet. The tab stays invisible until
            // its page is allowed to show it.
            emitStatus("loading", null, null);
            callback.onError(null);
        } catch (final Exception error) {
            try {
                resetTabs();
            } catch (RuntimeException ignored) {
                activeView = null;
            }
            // Any failure, such as an unsupported message listener thrown by buildWebView, leaves
            // no tabs and no session behind.
            callback.onError(error);
        }
    }

    private void reloadActive() {
        if (activeView != null) {
            // The view is hidden and onPageStarted or onPageFinished decides when it reappears. A
            // GPT tab also needs markTabReady again, because onPageStarted clears its ready flag.
            activeView.setVisibility(View.INVISIBLE);
            emitStatus("loading", null, null);
            activeView.reload();
        }
    }

    private void reloadAll() {
        // Every tab reloads, but only the active one is hidden and reported as loading, since
        // background tabs are already invisible.
        for (final Tab tab : tabs) {
            if (tab.view == activeView) {
                tab.view.setVisibility(View.INVISIBLE);
                emitStatus("loading", null, null);
            }
            tab.view.reload();
        }
    }

    private void callActiveBridgeGet(final BridgeCallback callback, final JSONArray cookies, final int opGeneration) {
        if (activeView == null || session == null) {
            callback.onResult(0, new IllegalStateException("نشست سرویس آماده نیست."));
            return;
        }

        try {
            // All tabs share one profile name, so the active view's profile stands for every tab.
            // The count that CookieSync returns is passed straight to the callback.
            final int count = CookieSync.clearAndSetCookies(WebViewCompat.getProfile(activeView), cookies, session, opGeneration);
            callback.onResult(count, null);
        } catch (final Exception error) {
            // Any failure is reported as a count of 0 together with the error, never as an
            // exception thrown to the caller.
            callback.onResult(0, error);
        }
    }

    private void callActiveBridgeSet(final BridgeCallback callback, final JSONArray cookies, final int opGeneration) {
        if (activeView == null || session == null) {
            callback.onResult(0, new IllegalStateException("نشست سرویس آماده نیست."));
            return;
        }

        try {
            final int count = CookieSync.setCookies(WebViewCompat.getProfile(activeView), cookies, session, opGeneration);
            callback.onResult(count, null);
        } catch (final Exception error) {
            callback.onResult(0, error);
        }
    }

    private void setBounds(final int x, final int y, final int width, final int height) {
        // Stored even when no tab exists. showTab applies the stored bounds when a tab becomes
        // active.
        bounds = new int[] { x, y, width, height };
        applyLayout();
    }

    private void setVisible(final boolean nextVisible) {
        visible = nextVisible;
        final Tab activeTab = activeTab();
        if (activeView != null) {
            // All four conditions must hold for the view to show. For example, setVisible(true)
            // during a GPT page load keeps the view invisible until markTabReady sets ready.
            activeView.setVisibility(nextVisible && activeTab != null && activeTab.ready && !hidden
                ? View.VISIBLE
                : View.INVISIBLE);
        }
    }

    private void checkCookies(final BooleanCallback callback) {
        if (activeView == null || session == null) {
            callback.onBoolean(false, new IllegalStateException("نشست سرویس آماده نیست."));
            return;
        }

        try {
            final CookieManager cookieManager = WebViewCompat.getProfile(activeView).getCookieManager();
            // The header has the form "a=1; b=2". Each segment is trimmed, cut at its first '=',
            // and its name checked against every prefix. With the header "sess_id=1; theme=dark"
            // and the prefix "sess", the result is true.
            final String cookieHeader = cookieManager.getCookie(session.startUrl);
            boolean hasSessionCookie = false;
            if (cookieHeader != null) {
                for (final String segment : cookieHeader.split(";")) {
                    final String trimmed = segment.trim();
                    final int separator = trimmed.indexOf('=');
                    final String name = separator >= 0 ? trimmed.substring(0, separator) : trimmed;
                    for (final String prefix : session.cookieNamePrefixes()) {
                        // The loop keeps OR-ing into the flag rather than stopping, so the result
                        // is true if any cookie name matches any prefix.
                        hasSessionCookie = hasSessionCookie || name.startsWith(prefix);
                    }
                }
            }
            callback.onBoolean(hasSessionCookie, null);
        } catch (final Exception error) {
            callback.onBoolean(false, error);
        }
    }

    private void navigateHistory(final boolean back) {
        if (activeView == null) {
            return;
        }

        // If the requested direction has no history entry, nothing happens and no event is
        // emitted.
        if (back && activeView.canGoBack()) {
            activeView.goBack();
        }
        if (!back && activeView.canGoForward()) {
            activeView.goForward();
        }
    }

    private void openNewTab(final ErrorCallback callback) {
        // Needs a profile opened by openProfile. A failed openProfile leaves all three null.
        if (session == null || profileId == null || activeView == null) {
            callback.onError(new IllegalStateException("ابتدا اشتراک را فعال کنید."));
            return;
        }

        // At most 8 tabs. The limit is formatted with the "fa" locale for the error message.
        if (tabs.size() >= 8) {
            callback.onError(new IllegalStateException("حداکثر "
                + String.format(new Locale("fa"), "%d", 8)
                + " صفحه می‌تواند باز باشد."));
            return;
        }

        try {
            final Tab next = createTab();
            // The tab is made active before loading, so onPageStarted sees it as activeView and
            // reports "loading" with the new path.
            showTab(next);
            next.view.loadUrl(session.startUrl);
            callback.onError(null);
        } catch (final Exception error) {
            callback.onError(error);
        }
    }

    private void captureSnapshot(final BitmapCallback callback) {
        final WebView source = activeView;
        final Tab activeTab = activeTab();
        // Refuses a snapshot while the page is unready or the view has not been laid out, because
        // drawing then would capture an invisible or empty view.
        if (source == null || activeTab == null || source.getWidth() < 1 || source.getHeight() < 1 || !activeTab.ready) {
            callback.onBitmap(null, new IllegalStateException("نمایش سرویس آماده نیست."));
            return;
        }

        try {
            final int outputWidth = Math.min(source.getWidth(), MAX_WEBVIEW_SNAPSHOT_EDGE);
            final int outputHeight = Math.min(source.getHeight(), MAX_WEBVIEW_SNAPSHOT_EDGE);
            final Bitmap bitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            // Scales so that the whole view fits the capped bitmap. A 1080×5000 view gives a
            // 1080×4096 bitmap with scale factors 1.0 and 0.8192.
            canvas.scale(outputWidth / (float) source.getWidth(), outputHeight / (float) source.getHeight());
            source.draw(canvas);
            callback.onBitmap(bitmap, null);
        } catch (final Exception error) {
            callback.onBitmap(null, error);
        }
    }

    private void closeTab(final int tabId) {
        // The last remaining tab is never closed, so an open profile always has an active view.
        if (tabs.size() <= 1) {
            return;
        }

        final int index = indexOfTab(tabId);
        if (index < 0) {
            return;
        }

        final Tab closing = tabs.get(index);
        if (closing.view == activeView) {
            // The replacement is the next tab, or the previous one when closing the last in the
            // list. With tabs A, B, C, closing A shows B and closing C shows B. This runs before
            // the removal so that both indexes are still valid.
            final Tab replacement = tabs.get(index + 1 < tabs.size() ? index + 1 : index - 1);
            showTab(replacement);
        }
        // showTab has already emitted a tab list that still contained the closing tab. The
        // emitTabs below replaces that list without it.
        tabs.remove(index);
        destroyTab(closing);
        emitTabs();
    }

    private void switchToTab(final int tabId) {
        final Tab tab = findTabById(tabId);
        if (tab != null && tab.view != activeView) {
            showTab(tab);
        }
    }

    private void clearProfileData(final ErrorCallback callback) {
        try {
            if (activeView != null) {
                final Profile profileController = WebViewCompat.getProfile(activeView);
                // Cookies and web storage belong to the shared profile, so these clear them for
                // every tab. The cache and history lines below act on the active view. With no tab
                // open, nothing is cleared but the callback still reports success.
                profileController.getCookieManager().removeAllCookies(null);
                profileController.getCookieManager().flush();
                profileController.getWebStorage().deleteAllData();
                activeView.clearCache(true);
                activeView.clearHistory();
            }
            callback.onError(null);
        } catch (final Exception error) {
            callback.onError(error);
        }
    }

    private void loadProfileUrl() {
        if (activeView != null && session != null) {
            // Only the active tab loads the start URL. openProfile creates its first tab empty and
            // relies on this call.
            activeView.loadUrl(session.startUrl);
        }
    }

    private void markTabReady(final int tabId) {
        final Tab tab = findTabById(tabId);
        if (tab == null) {
            return;
        }

        // Also clears failed, so a tab that had errored and then reported readiness shows as
        // healthy in the next tab list.
        tab.ready = true;
        tab.loading = false;
        tab.failed = false;
        emitTabs();
        // Only the active tab is made visible. A background tab turns ready but stays hidden until
        // showTab selects it.
        if (tab.view == activeView && !hidden && visible) {
            tab.view.setVisibility(View.VISIBLE);
        }
    }

    private void probeRouteBridge(final int tabId) {
        final Tab tab = findTabById(tabId);
        if (tab == null) {
            return;
        }

        final WebView target = tab.view;
        // Checks for a global stored under a Symbol.for key. If it exists, the script dispatches
        // an in-page navigate event to "/" and returns true. evaluateJavascript passes the result
        // back JSON-encoded, so success arrives as the string "true".
        final String script = "(function(){"
            + "if(!window[Symbol.for('telnoro.android.routeBridge')])return false;"
            + "window.dispatchEvent(new CustomEvent('telnoro:navigate',{detail:'/'}));"
            + "return true;"
            + "})()";

        target.evaluateJavascript(script, value -> {
            // Falls back to a full load of the GPT_UPLOAD_TARGET_ORIGIN root when the hook is
            // missing or the script failed. The identity check skips this if the tab was closed or
            // the profile was reset while the script ran.
            if (!"true".equals(value) && findTabById(tabId) == tab) {
                target.loadUrl(GPT_UPLOAD_TARGET_ORIGIN + "/");
            }
        });
    }

    private void dispatchLibraryDelete(final String requestId, final String fileId) {
        final Tab tab = activeTab();
        // Only the ready active tab of a GPT session receives the event. Any other state drops the
        // request silently, with no reply.
        if (tab == null || session == null || !"GPT".equals(session.id) || !tab.ready) {
            return;
        }

        final JSONObject detail = new JSObject()
            .put("requestId", requestId)
            .put("libraryFileId", fileId);

        // detail.toString() is passed through JSONObject.quote, so the event's detail is a JSON
        // string literal rather than an object, and the page must parse it.
        final String script = "window.dispatchEvent(new CustomEvent('telnoro:android-library-delete',{detail:"
            + JSONObject.quote(detail.toString())
            + "}));";
        activeView.evaluateJavascript(script, null);
    }

    private void dispatchPrivacyResult(final int tabId, final JSONObject result) {
        final Tab tab = findTabById(tabId);
        // Unlike the library delete, this targets the given tab even when it is in the background
        // and does not require the tab to be ready.
        if (tab == null || session == null || !"GPT".equals(session.id)) {
            return;
        }

        final String script = "window.dispatchEvent(new CustomEvent('telnoro:android-privacy-result',{detail:"
            + JSONObject.quote(result.toString())
            + "}));";
        tab.view.evaluateJavascript(script, null);
    }

    private String buildBridgeScript() throws IOException {
        if (bridgeScript != null) {
            return bridgeScript;
        }

        final StringBuilder script = new StringBuilder();
        // The file bridge is placed first and the agent script second, separated by a newline.
        appendAsset(script, "public/provider/telnoro-file-bridge.js");
        script.append('\n');
        appendAsset(script, "public/provider/telnoro-provider-agent.js");
        bridgeScript = script.toString();
        return bridgeScript;
    }

    private void appendAsset(final StringBuilder script, final String assetPath) throws IOException {
        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(
            activity.getAssets().open(assetPath),
            StandardCharsets.UTF_8
        ))) {
            final char[] buffer = new char[8192];
            while (true) {
                // read counts UTF-16 chars, so the limit below is measured in characters of
                // decoded text.
                final int read = reader.read(buffer);
                if (read < 0) {
                    break;
                }
                // For example, a builder already holding 2,090,000 chars plus a full 8,192-char
                // read gives 2,098,192, which is over 2,097,152, so the read throws before
                // appending. onPageFinished catches the exception and marks the tab failed.
                if (script.length() + read > MAX_BRIDGE_ASSET_BYTES) {
                    throw new IllegalStateException("بستهٔ محافظ حریم خصوصی بیش از حد مجاز است.");
                }
                script.append(buffer, 0, read);
            }
        }
    }

    private WebView buildWebView(final String profileName, final int expectedGeneration, final int tabId) {
        final WebView nextView = new WebView(activity);
        // The profile is assigned first, before settings or the cookie manager are touched. Tabs
        // built with the same profileName share cookies and storage.
        WebViewCompat.setProfile(nextView, profileName);
        final WebSettings settings = nextView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }

        final CookieManager cookieManager = WebViewCompat.getProfile(nextView).getCookieManager();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled per view, so every tab built here accepts them.
        cookieManager.setAcceptThirdPartyCookies(nextView, true);
        // Every session gets telnoroAndroidHost, which downloads post through; only GPT requires it.
        if ("GPT".equals(session.id) || WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
            // For a GPT session without listener support, this throws out of createTab.
            // openProfile then resets everything, or openNewTab reports the error.
            if (!WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
                throw new IllegalStateException("Android System WebView از پیام‌رسان امن صفحه پشتیبانی نمی‌کند.");
            }
            // The listener is restricted to sessionOrigin(), so frames from other origins cannot
            // reach it. The lambda captures this view's generation and tab id, and
            // deliverBridgeFile uses both to drop late or stale messages.
            WebViewCompat.addWebMessageListener(
                nextView,
                "telnoroAndroidHost",
                Collections.singleton(sessionOrigin()),
                (view, message, source, isMainFrame, replyProxy) -> deliverBridgeFile(
                    expectedGeneration,
                    tabId,
                    view,
                    message,
                    source,
                    isMainFrame,
                    replyProxy
                )
            );
        }
        nextView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                // Events from a destroyed tab, or from a tab of an earlier generation, are ignored
                // here, as in every other callback of this client.
                if (!isLiveView(view, expectedGeneration)) {
                    return;
                }
                // A disallowed main-frame URL is stopped as soon as it starts and the tab is
                // marked failed. This catches loads that shouldOverrideUrlLoading does not see,
                // such as loadUrl calls.
                if (!isAllowedUrl(url)) {
                    view.stopLoading();
                    emitError(view, "مسیر خارج از دامنهٔ مجاز سرویس مسدود شد.");
                    return;
                }
                // Every page start hides the view. A GPT tab also loses ready and stays hidden
                // until markTabReady. A tab of any other session was created ready, so
                // onPageFinished shows it again.
                view.setVisibility(View.INVISIBLE);
                final Tab tab = findTabByView(view);
                if (tab != null) {
                    if (session != null && "GPT".equals(session.id)) {
                        tab.ready = false;
                    }
                    tab.loading = true;
                    tab.failed = false;
                    tabPaths.put(tab.id, pathOf(url));
                    emitTabs();
                }
                if (view == activeView) {
                    emitStatus("loading", pathOf(url), null);
                }
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                if (!isLiveView(view, expectedGeneration) || !isAllowedUrl(url)) {
                    return;
                }

                // Tabs of sessions other than GPT are shown as soon as the page finishes. GPT tabs
                // take the script path below and become visible only through markTabReady.
                if (session == null || !"GPT".equals(session.id)) {
                    final Tab tab = findTabByView(view);
                    // A load that failed keeps its failed state and error status.
                    if (tab != null && tab.failed) {
                        return;
                    }
                    if (tab != null) {
                        tab.loading = false;
                        emitTabs();
                    }

                    if (view == activeView) {
                        view.setVisibility(!hidden && visible ? View.VISIBLE : View.INVISIBLE);
                        emitStatus("ready", pathOf(url), null);
                        emitNavigation(view, url);
                    }
                    return;
                }

                // This marker tells whether the bridge scripts already ran in the current
                // document, so they are not injected twice.
                view.evaluateJavascript(
                    "Boolean(window[Symbol.for('telnoro.android.providerAgent')])",
                    marker -> {
                        if (!isLiveView(view, expectedGeneration)) {
                            return;
                        }
                        final Tab tab = findTabByView(view);
                        // A GPT tab is treated as set up only after markTabReady. Before that, the
                        // tab keeps its loading flag and no navigation event is emitted.
                        final boolean injected = tab != null && tab.ready;
                        if (injected && tab.loading) {
                            tab.loading = false;
                            emitTabs();
                        }
                        if ("true".equals(marker)) {
                            if (injected && view == activeView) {
                                emitNavigation(view, url);
                            }
                            return;
                        }

                        try {
                            // Injects both bundled assets into the finished page. The navigation
                            // event fires from the result callback only if the tab became ready
                            // and active in the meantime.
                            view.evaluateJavascript(buildBridgeScript(), result -> {
                                final Tab injectedTab = findTabByView(view);
                                if (isLiveView(view, expectedGeneration)
                                    && injectedTab != null
                                    && injectedTab.ready
                                    && view == activeView) {
                                    emitNavigation(view, url);
                                }
                            });
                        } catch (final Exception error) {
                            emitError(view, "راه‌اندازی محافظ حریم خصوصی ChatGPT ناموفق بود.");
                        }
                    }
                );
            }

            @Override
            public void onReceivedHttpAuthRequest(
                final WebView view,
                final HttpAuthHandler handler,
                final String host,
                final String realm
            ) {
                if (!isLiveView(view, expectedGeneration)) {
                    // A stale view gets its challenge cancelled rather than left pending.
                    handler.cancel();
                    return;
                }
                authDelegate.handleAuthChallenge(host, handler);
            }

            @Override
            public void onReceivedError(
                final WebView view,
                final WebResourceRequest request,
                final WebResourceError error
            ) {
                // Only a failure of the top-level document marks the tab failed. Errors on
                // subresources such as images or scripts are ignored.
                if (request.isForMainFrame() && isLiveView(view, expectedGeneration)) {
                    emitError(view, "بارگذاری سرویس ناموفق بود.");
                }
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                // Certificate errors are always cancelled, even for stale views. Only the error
                // event depends on whether the view is live.
                handler.cancel();
                if (isLiveView(view, expectedGeneration)) {
                    emitError(view, "اعتبار گواهی امنیتی سرویس تأیید نشد.");
                }
            }

            // Every branch returns true, which tells WebView that the app handled the crash so the
            // process is not killed. For a live view, the crashed tab is removed or, if it was the
            // only tab, the whole host is reset.
            @Override
            public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
                if (!isLiveView(view, expectedGeneration)) {
                    return true;
                }

                final Tab failed = findTabByView(view);
                // With one tab left there is nothing to switch to, so everything is torn down,
                // including the session, and the caller gets a "failed" status.
                if (failed == null || tabs.size() <= 1) {
                    resetTabs();
                    emitStatus("failed", null, "پردازش نمایش سرویس متوقف شد؛ دوباره تلاش کنید.");
                    return true;
                }

                final int failedIndex = tabs.indexOf(failed);
                if (failed.view == activeView) {
                    // Uses the same next-then-previous replacement rule as closeTab, and again
                    // switches before removing so the indexes stay valid.
                    final Tab replacement = tabs.get(failedIndex + 1 < tabs.size() ? failedIndex + 1 : failedIndex - 1);
                    showTab(replacement);
                }
                tabs.remove(failed);
                destroyTab(failed);
                emitTabs();
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                // The newer overload checks only top-level navigations, so iframes may load other
                // hosts. Returning true cancels the navigation.
                return request.isForMainFrame() && blockDisallowedNavigation(view, request.getUrl());
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // The deprecated overload checks every URL it receives.
                return blockDisallowedNavigation(view, Uri.parse(url));
            }
        });

        nextView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(final WebView view, final String pageTitle) {
                final Tab tab = findTabByView(view);
                if (tab == null || session == null) {
                    return;
                }

                // Titles pass through cleanTitle, and an event is emitted only when the cleaned
                // title differs from the stored one.
                final String cleanTitle = cleanTitle(pageTitle, session.defaultTitle);
                if (!cleanTitle.equals(tab.title)) {
                    tab.title = cleanTitle;
                    emitTabs();
                }
            }

            @Override
            public boolean onShowFileChooser(
                final WebView view,
                final ValueCallback<Uri[]> callback,
                final FileChooserParams params
            ) {
                // Returning true means this code owns the callback, so each path, including
                // refusal, must call onReceiveValue. Passing null cancels the page's file picker.
                if (findTabByView(view) == null || session == null || !isAllowedUrl(view.getUrl())) {
                    callback.onReceiveValue(null);
                    return true;
                }

                try {
                    final Intent picker = params.createIntent();
                    picker.addCategory(Intent.CATEGORY_OPENABLE);
                    // Multiple selection is allowed only when the page asked for it.
                    picker.putExtra(
                        Intent.EXTRA_ALLOW_MULTIPLE,
                        params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE
                    );
                    activity.pickFiles(picker, callback::onReceiveValue);
                } catch (final Exception error) {
                    callback.onReceiveValue(null);
                }
                return true;
            }

            @Override
            public boolean onCreateWindow(
                final WebView source,
                final boolean isDialog,
                final boolean isUserGesture,
                final Message resultMsg
            ) {
                // Returning false means no new window is created for window.open or target links.
                return false;
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                final Uri origin = request.getOrigin();
                final String[] resources = request.getResources();
                // Only a request for audio capture alone, from an origin the session allows, goes
                // on to the runtime permission prompt. Any other combination is denied at once.
                if (resources.length != 1
                    || !PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resources[0])
                    || origin == null
                    || session == null
                    || !session.allowsUrl(origin.toString())) {
                    request.deny();
                    return;
                }

                activity.requestAudioPermission(granted -> activity.runOnUiThread(() -> {
                    // The decision runs after an asynchronous permission prompt. If the profile
                    // was torn down in the meantime, the request is denied instead of granted.
                    if (tabs.isEmpty() || !granted) {
                        request.deny();
                        return;
                    }
                    request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
                }));
            }
        });

        // The view passed in is the tab where the download started. startDownload runs its fetch
        // in that page so the fetch carries that page's cookies.
        nextView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> startDownload(
            nextView,
            url,
            userAgent,
            contentDisposition,
            mimeType,
            contentLength
        ));

        return nextView;
    }

    private void showTab(final Tab tab) {
        // Only the previous active view is hidden here. applyLayout below decides whether the new
        // view is shown.
        if (activeView != null && activeView != tab.view) {
            activeView.setVisibility(View.INVISIBLE);
        }

        activeTabId = tab.id;
        activeView = tab.view;
        applyLayout();

        final String activePath = tabPaths.get(tab.id);
        // Prefers the last path recorded for the tab, then the view's current URL, then "/" for a
        // tab that has loaded nothing.
        final String currentPath = activePath != null
            ? activePath
            : tab.view.getUrl() == null ? "/" : pathOf(tab.view.getUrl());
        // The status follows the tab's flags in priority order: failed, then loading or not ready,
        // then a "ready" event that also carries the history flags.
        if (tab.failed) {
            emitStatus("failed", currentPath, "بارگذاری این صفحه ناموفق بود.");
        } else if (!tab.ready || tab.loading) {
            emitStatus("loading", currentPath, null);
        } else {
            final JSObject readyEvent = new JSObject();
            readyEvent.put("type", "ready");
            readyEvent.put("path", currentPath);
            readyEvent.put("canGoBack", tab.view.canGoBack());
            readyEvent.put("canGoForward", tab.view.canGoForward());
            eventSink.onEvent(readyEvent);
        }
        emitTabs();
    }

    private void destroyTab(final Tab tab) {
        // The steps run in order. Loading is stopped, the page is replaced with about:blank, and
        // the view is detached from the container before destroy is called.
        tabPaths.remove(tab.id);
        final WebView view = tab.view;
        view.stopLoading();
        view.loadUrl("about:blank");
        view.clearHistory();
        view.removeAllViews();
        container.removeView(view);
        view.destroy();
    }

    /**
     * Converts the stored dp bounds to pixels and places the active view relative to the anchor's
     * on-screen position inside the container.
     */
    private void applyLayout() {
        if (activeView == null || bounds == null) {
            return;
        }

        final int x = bounds[0];
        final int y = bounds[1];
        final int width = bounds[2];
        final int height = bounds[3];
        // A zero or negative width or height collapses the overlay, for example while a bottom
        // sheet covers the area. The view is hidden but keeps its last size.
        final boolean hideForSheet = width < 1 || height < 1;
        try {
            // hidden is only ever written here. setVisible, markTabReady, goBackIfPossible and
            // onPageFinished all honour it.
            hidden = hideForSheet;
            final Tab activeTab = activeTab();
            activeView.setVisibility(!hideForSheet && activeTab != null && activeTab.ready && visible
                ? View.VISIBLE
                : View.INVISIBLE);
            if (hideForSheet) {
                return;
            }

            final float density = activity.getResources().getDisplayMetrics().density;
            final int[] anchorLocation = new int[2];
            final int[] containerLocation = new int[2];
            anchorView.getLocationOnScreen(anchorLocation);
            container.getLocationOnScreen(containerLocation);

            // For example, with density 2.75, the anchor at screen y=200, the container at y=0
            // with no padding, and bounds y=56, the result is 200 + round(154) = 354 px.
            final int relativeX = anchorLocation[0] - containerLocation[0] - container.getPaddingLeft()
                + Math.round(x * density);
            final int relativeY = anchorLocation[1] - containerLocation[1] - container.getPaddingTop()
                + Math.round(y * density);
            final ViewGroup.LayoutParams layoutParams = activeView.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
                // Sizes have a floor of 1 px. Width 360 dp at density 2.75 gives 990 px.
                params.width = Math.max(1, Math.round(width * density));
                params.height = Math.max(1, Math.round(height * density));
                // Negative offsets are clamped to 0, so the view is never placed above or left of
                // the container's content area.
                params.setMargins(Math.max(0, relativeX), Math.max(0, relativeY), 0, 0);
                // Gravity is set to top-left so that CoordinatorLayout measures the margins from
                // the top-left corner.
                if (params instanceof CoordinatorLayout.LayoutParams) {
                    ((CoordinatorLayout.LayoutParams) params).gravity = Gravity.TOP | Gravity.LEFT;
                }
                activeView.setLayoutParams(params);
            }
        } catch (RuntimeException ignored) {
        }
    }

    private Tab createTab() {
        // Requires session to be set, because buildWebView and the Tab constructor both read
        // session.id.
        final int tabId = nextTabId++;
        final WebView nextView = buildWebView(profileId, generation, tabId);
        // New tabs start invisible at 1×1 px. They get real size and visibility only when showTab
        // calls applyLayout.
        nextView.setVisibility(View.INVISIBLE);
        container.addView(nextView, new ViewGroup.LayoutParams(1, 1));
        // Tabs of sessions other than GPT start ready. GPT tabs start unready and need
        // markTabReady.
        final Tab tab = new Tab(tabId, nextView, !"GPT".equals(session.id));
        tabs.add(tab);
        return tab;
    }

    private boolean blockDisallowedNavigation(final WebView view, final Uri uri) {
        // A null URI is checked as an empty string, which session.allowsUrl then decides on.
        final String target = uri == null ? "" : uri.toString();
        if (isAllowedUrl(target)) {
            return false;
        }

        view.stopLoading();
        emitError(view, "مسیر خارج از دامنهٔ مجاز سرویس مسدود شد.");
        // Returning true cancels the navigation, and the tab is marked failed as if the load had
        // errored.
        return true;
    }

    private boolean isAllowedUrl(final String url) {
        // With no session open, every URL is refused.
        return session != null && session.allowsUrl(url);
    }

    /** The origin of the session's start URL, such as "https://chatgpt.com". */
    private String sessionOrigin() {
        final Uri start = Uri.parse(session.startUrl);
        return start.getScheme() + "://" + start.getHost();
    }

    private void startDownload(
        final WebView view,
        final String url,
        final String userAgent,
        final String contentDisposition,
        final String mimeType,
        final long contentLength
    ) {
        // blob: URLs pass without the session check, because they are created by the page itself.
        // Other URLs must be allowed by the session.
        if (url == null || (!url.startsWith("blob:") && !isAllowedUrl(url))) {
            emitStatus("download-failed", null, "نشانی دانلود مجاز نیست.");
            return;
        }

        // The name is guessed from the URL, Content-Disposition and MIME type, then passed through
        // sanitizeFileName before being embedded in the script.
        final String suggested = sanitizeFileName(URLUtil.guessFileName(url, contentDisposition, mimeType));
        // The download runs inside the page with credentials:'include' so it carries the page's
        // session. url, name and mime are embedded through JSONObject.quote as JS string literals.
        // The result is posted through telnoroAndroidHost, the name passed to WebViewCompat.addWebMessageListener in
        // buildWebView.
        final String script = "(async()=>{"
            + "try{"
            + "const r=await fetch(" + JSONObject.quote(url) + ",{credentials:'include'});"
            + "if(!r.ok)throw new Error('HTTP '+r.status);"
            + "const b=await r.blob();"
            + "if(b.size>" + MAX_FILE_DOWNLOAD_BYTES + ")throw new Error('FILE_TOO_LARGE');"
            + "const d=await new Promise((ok,no)=>{"
            + "const f=new FileReader();"
            + "f.onload=()=>ok(String(f.result).split(',',2)[1]||'');"
            + "f.onerror=no;"
            + "f.readAsDataURL(b)"
            + "});"
            + "telnoroAndroidHost.postMessage(JSON.stringify({"
            + "type:'download-data',"
            + "name:" + JSONObject.quote(suggested) + ","
            + "mime:(b.type||" + JSONObject.quote(mimeType == null ? "application/octet-stream" : mimeType) + "),"
            + "data:d"
            + "}))"
            + "}catch(e){"
            + "telnoroAndroidHost.postMessage(JSON.stringify({"
            + "type:'download-error',"
            + "message:String(e&&e.message||'DOWNLOAD_FAILED').slice(0,200)"
            + "}))"
            + "}})();";
        // "download-started" is sent before the script runs. Success or failure comes back later
        // as a message to deliverBridgeFile, not through this method.
        emitStatus("download-started", null, null);
        view.evaluateJavascript(script, null);
    }

    private void deliverBridgeFile(
        final int expectedGeneration,
        final int tabId,
        final WebView view,
        final WebMessageCompat message,
        final Uri sourceOrigin,
        final boolean isMainFrame,
        final JavaScriptReplyProxy replyProxy
    ) {
        // Messages from subframes and from stale or closed tabs are dropped without any event.
        if (!isMainFrame || !isLiveView(view, expectedGeneration)) {
            return;
        }

        final String encoded = message.getData();
        // The size check counts chars of the encoded message. The origin must equal the session's
        // origin exactly as a string, so a trailing slash or an explicit port makes it fail.
        if (encoded == null
            || encoded.length() > MAX_BRIDGE_FILE_TRANSFER_BYTES
            || sourceOrigin == null
            || !sessionOrigin().equals(sourceOrigin.toString())) {
            return;
        }

        // The payload is passed on unparsed. Both download-data and download-error messages reach
        // the sink, which must tell them apart by their "type" field.
        downloadSink.onFileDownload(encoded, sourceOrigin.toString(), tabId);
    }

    private void resetOnFailure() {
        try {
            // Used when the caller gives up on the current profile. It leaves no tabs and no
            // session, exactly as a failed openProfile does.
            resetTabs();
        } catch (RuntimeException ignored) {
            activeView = null;
        }
    }

    private void resetTabs() {
        // The generation is bumped and the state cleared before any view is destroyed, so
        // callbacks fired during teardown see stale views and find no tab.
        generation += 1;
        // A copy is iterated because tabs is cleared first and destroyTab runs after that.
        final List<Tab> closing = new ArrayList<>(tabs);
        tabs.clear();
        tabPaths.clear();
        tabsJson = new JSONArray();
        activeView = null;
        activeTabId = 0;
        session = null;
        profileId = null;
        for (final Tab tab : closing) {
            destroyTab(tab);
        }
    }

    private void emitTabs() {
        final JSONArray nextTabs = new JSONArray();
        for (final Tab tab : tabs) {
            final JSObject entry = new JSObject();
            entry.put("id", tab.id);
            entry.put("title", tab.title);
            entry.put("active", tab.id == activeTabId);
            // A failed tab never shows as loading. Otherwise it is loading while a load is in
            // flight or until it is ready, so a GPT tab that finished loading but is still unready
            // shows as loading.
            entry.put("loading", !tab.failed && (tab.loading || !tab.ready));
            nextTabs.put(entry);
        }
        tabsJson = nextTabs;
        final JSObject event = new JSObject();
        event.put("type", "tabs");
        event.put("tabs", nextTabs);
        eventSink.onEvent(event);
    }

    private void emitStatus(final String type, final String path, final String message) {
        final JSObject event = new JSObject();
        event.put("type", type);
        // Null path or message fields are left out of the event rather than sent as null.
        if (path != null) {
            event.put("path", path);
        }
        if (message != null) {
            event.put("message", message);
        }
        eventSink.onEvent(event);
    }

    private void emitNavigation(final WebView view, final String url) {
        final JSObject event = new JSObject();
        event.put("type", "navigation");
        // The path comes from pathOf, so the query string is left out and only the path and
        // fragment are reported.
        event.put("path", pathOf(url));
        event.put("canGoBack", view.canGoBack());
        event.put("canGoForward", view.canGoForward());
        eventSink.onEvent(event);
    }

    // Reports a path set from the page, only for the ready active tab.
    private void emitTabNavigation(final int tabId, final String path) {
        final Tab tab = findTabById(tabId);
        // A path set for a background or unready tab is only stored. showTab later reports it from
        // tabPaths.
        if (tab == null || tab.view != activeView || !tab.ready) {
            return;
        }

        final JSObject event = new JSObject();
        event.put("type", "navigation");
        event.put("path", path);
        event.put("canGoBack", tab.view.canGoBack());
        event.put("canGoForward", tab.view.canGoForward());
        eventSink.onEvent(event);
    }

    private void emitError(final WebView view, final String message) {
        // The view is hidden whichever tab it belongs to. Only the active tab also produces a
        // "failed" status. A background tab shows its failure when the user switches to it.
        view.setVisibility(View.INVISIBLE);
        final Tab failed = findTabByView(view);
        if (failed != null) {
            failed.failed = true;
            failed.loading = false;
            emitTabs();
        }
        if (view == activeView) {
            emitStatus("failed", null, message);
        }
    }

    private Tab activeTab() {
        // Returns null when activeTabId is 0 or the tab was removed.
        return findTabById(activeTabId);
    }

    private Tab findTabById(final int tabId) {
        for (final Tab tab : tabs) {
            if (tab.id == tabId) {
                return tab;
            }
        }
        return null;
    }

    private Tab findTabByView(final WebView view) {
        for (final Tab tab : tabs) {
            if (tab.view == view) {
                return tab;
            }
        }
        return null;
    }

    private int indexOfTab(final int tabId) {
        for (int index = 0; index < tabs.size(); index += 1) {
            if (tabs.get(index).id == tabId) {
                return index;
            }
        }
        // -1 signals an unknown id, and closeTab then does nothing.
        return -1;
    }

    private boolean isLiveView(final WebView source, final int expectedGeneration) {
        // Both checks are needed. Generation catches views from a previous profile, and membership
        // catches tabs closed within the current one.
        return expectedGeneration == generation && findTabByView(source) != null;
    }

    private static String sanitizeFileName(final String value) {
        String safe = value == null ? "telnoro-download" : value;
        // Control characters and / \ : * ? " < > | become underscores. For example, "a/b:c?.pdf"
        // becomes "a_b_c_.pdf".
        safe = safe.replaceAll("[\\p{Cntrl}/\\\\:*?\"<>|]", "_").trim();
        // Names that end up empty, ".", or ".." fall back to the default name.
        if (safe.isEmpty() || ".".equals(safe) || "..".equals(safe)) {
            safe = "telnoro-download";
        }
        // The name is cut to its first 180 chars, which can drop the extension of a very long
        // name.
        return safe.substring(0, Math.min(safe.length(), 180));
    }

    /**
     * Hashes "serviceId:generation" with SHA-256 and keeps the first 12 bytes. For serviceId "GPT"
     * and generation 3, "GPT:3" is hashed, giving "telnoro_" plus 24 hex chars, 31 chars in all.
     */
    private static String computeProfileId(final String serviceId, final int nextGeneration) throws NoSuchAlgorithmException {
        final byte[] digest = MessageDigest
            .getInstance("SHA-256")
            .digest((serviceId + ":" + nextGeneration).getBytes(StandardCharsets.UTF_8));
        final StringBuilder result = new StringBuilder("telnoro_");
        for (int index = 0; index < 12; index += 1) {
            // %x formats a negative Byte as unsigned, so the byte -1 becomes "ff". Each byte
            // therefore adds exactly two hex digits.
            result.append(String.format(Locale.US, "%02x", digest[index]));
        }
        return result.toString();
    }

    static String cleanTitle(final String value, final String fallback) {
        // Control characters become spaces. A leading or trailing service name joined by |, an en
        // dash, an em dash or a hyphen is removed, whitespace is collapsed, and the result is cut
        // to 80 chars. For example, "  New\tchat  " becomes "New chat", and an empty result
        // returns fallback.
        String title = value == null ? "" : value.replaceAll("\\p{Cntrl}", " ");
        title = title.replaceAll("(?i)\\s*[|–—-]\\s*(ChatGPT|Claude|Grok|Midjourney)\\s*$", "");
        title = title.replaceAll("(?i)^\\s*(ChatGPT|Claude|Grok|Midjourney)\\s*[|–—-]\\s*", "");
        title = title.replaceAll("\\s+", " ").trim();
        if (title.length() > 80) {
            title = title.substring(0, 80);
        }
        return title.isEmpty() ? fallback : title;
    }

    private static String pathOf(final String url) {
        final Uri uri = Uri.parse(url);
        final String path = uri.getEncodedPath();
        final String fragment = uri.getEncodedFragment();
        final String value = (path == null || path.isEmpty() ? "/" : path)
            + (fragment == null ? "" : "#" + fragment);
        return value.substring(0, Math.min(value.length(), 2048));
    }

    static boolean isMultiProfileEnabled() {
        // openProfile checks this before building any view, because every tab is bound to a named
        // profile.
        return WebViewFeature.isFeatureSupported("MULTI_PROFILE");
    }

    interface EventSink {
        /**
         * Called on the UI thread with a fresh JSObject whose "type" names the event.
         */
        void onEvent(JSObject event);
    }

    interface FileDownloadSink {
        /**
         * jsonPayload is the raw message string from the page, still unparsed.
         */
        void onFileDownload(String jsonPayload, String sourceOrigin, int tabId);
    }

    interface ErrorCallback {
        /**
         * A null error means the operation succeeded.
         */
        void onError(Exception error);
    }

    interface BooleanCallback {
        void onBoolean(boolean value, Exception error);
    }

    interface BridgeCallback {
        /**
         * cookieCount is 0 whenever error is non-null.
         */
        void onResult(int cookieCount, Exception error);
    }

    interface BitmapCallback {
        /**
         * Exactly one of bitmap and error is non-null.
         */
        void onBitmap(Bitmap bitmap, Exception error);
    }

    /**
     * Holds one WebView and its page state. Only a ready tab may become visible, and failed
     * overrides loading in the tab list.
     */
    private static final class Tab {
        final int id;
        final WebView view;
        String title = "";
        boolean ready;
        /**
         * Starts true, so a new tab counts as loading until a page finishes or the tab is marked
         * ready.
         */
        boolean loading = true;
        boolean failed;

        Tab(final int id, final WebView view, final boolean ready) {
            this.id = id;
            this.view = view;
            this.ready = ready;
        }
    }
}
