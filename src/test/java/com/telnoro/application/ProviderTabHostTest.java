package com.telnoro.application;

import static com.telnoro.application.AppHarness.activeTabId;
import static com.telnoro.application.AppHarness.idleUntil;
import static com.telnoro.application.AppHarness.lastEvent;
import static com.telnoro.application.AppHarness.launch;
import static com.telnoro.application.AppHarness.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.telnoro.application.stubs.ShadowWebViewCompat;
import com.telnoro.application.stubs.ShadowWebViewFeature;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProviderTabHostTest {
    @Test
    public void opensAServiceInItsOwnProfileAndRefusesWithoutMultiProfile() throws Exception {
        MainActivity activity = launch();
        WebView tab = open(activity, AgentType.CLAUDE, 3);
        assertSame(activity.anchor.getParent(), tab.getParent());
        assertEquals(activity.tabHost.getProfileId(), WebViewCompat.getProfile(tab).getName());
        assertEquals("loading", lastEvent(activity).getString("type"));
        activity.tabHost.postLoadProfile();
        assertEquals("https://claude.ai/", shadowOf(tab).getLastLoadedUrl());

        ShadowWebViewFeature.SUPPORTED.remove(WebViewFeature.MULTI_PROFILE);
        Exception[] result = { null };
        try {
            activity.tabHost.postOpenProfile(AgentType.GROK, 4, error -> result[0] = error);
        } finally {
            ShadowWebViewFeature.SUPPORTED.add(WebViewFeature.MULTI_PROFILE);
        }
        assertTrue(result[0] instanceof UnsupportedOperationException);
        assertNull(activity.tabHost.currentView());
        assertTrue(shadowOf(tab).wasDestroyCalled());
    }

    @Test
    public void tabsOpenSwitchCloseReloadAndTakeCleanTitles() throws Exception {
        MainActivity activity = launch();
        WebView first = open(activity, AgentType.CLAUDE, 1);
        int firstId = activeTabId(activity);
        List<Exception> errors = new ArrayList<>();
        for (int count = 1; count < 9; count++) activity.tabHost.postOpenNewTab(errors::add);
        assertEquals(8, activity.tabHost.getTabsJson().length());
        assertNull(errors.get(6));
        assertTrue(errors.get(7).getMessage().contains("۸"));

        activity.tabHost.postSwitchToTab(firstId);
        assertSame(first, activity.tabHost.currentView());
        activity.tabHost.postCloseTab(firstId);
        assertEquals(firstId + 1, activeTabId(activity));
        assertEquals(7, activity.tabHost.getTabsJson().length());
        for (int id = firstId + 1; id <= firstId + 7; id++) activity.tabHost.postCloseTab(id);
        assertEquals(1, activity.tabHost.getTabsJson().length());

        WebView last = activity.tabHost.currentView();
        activity.tabHost.postReloadActive();
        assertEquals(1, shadowOf(last).getReloadInvocations());
        assertEquals(View.INVISIBLE, last.getVisibility());
        shadowOf(last).getWebChromeClient().onReceivedTitle(last, "  Plan   trip - Claude");
        assertEquals("Plan trip", activity.tabHost.getTabsJson().getJSONObject(0).getString("title"));
        activity.tabHost.postSetTabPath(activeTabId(activity), "/chat/1");
        assertEquals("/chat/1", lastEvent(activity).getString("path"));
    }

    @Test
    public void cleanTitleStripsTheServiceNameAndFallsBack() {
        assertEquals("Plan trip", ProviderTabHost.cleanTitle("ChatGPT | Plan trip", "x"));
        assertEquals("Grok", ProviderTabHost.cleanTitle(" \u0007 ", "Grok"));
        assertEquals(80, ProviderTabHost.cleanTitle("a".repeat(100), "x").length());
    }

    @Test
    public void navigationGuardLoadsOnlyTheServiceDomainsOverTls() throws Exception {
        MainActivity activity = launch();
        WebView tab = open(activity, AgentType.GPT, 1);
        WebViewClient client = shadowOf(tab).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(tab, "https://auth.openai.com/log-in"));
        assertTrue(client.shouldOverrideUrlLoading(tab, "https://chatgpt.com.evil.example/"));
        assertEquals("failed", lastEvent(activity).getString("type"));

        client.onPageStarted(tab, "http://chatgpt.com/", null);
        assertEquals("failed", lastEvent(activity).getString("type"));
        boolean[] cancelled = { false };
        client.onReceivedSslError(tab, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
        assertFalse(shadowOf(tab).getWebChromeClient().onCreateWindow(tab, false, true, null));
    }

    @Test
    public void allowsUrlTakesOnlyHttpsOnTheServiceDomains() {
        assertTrue(AgentType.GPT.allowsUrl("https://files.oaiusercontent.com/x"));
        assertFalse(AgentType.GPT.allowsUrl("https://evilchatgpt.com/"));
        assertFalse(AgentType.GPT.allowsUrl("http://chatgpt.com/"));
        assertFalse(AgentType.CLAUDE.allowsUrl(null));
    }

    @Test
    public void aChatGptPageGetsBothScriptsInjectedWithoutAnError() throws Exception {
        MainActivity activity = launch();
        WebView tab = open(activity, AgentType.GPT, 1);
        shadowOf(tab).getWebViewClient().onPageFinished(tab, "https://chatgpt.com/");
        shadowOf(tab).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        String script = shadowOf(tab).getLastEvaluatedJavascript();
        assertTrue(script.contains("telnoroAndroidHost.postMessage"));
        assertTrue(script.contains("Symbol.for('telnoro.android.routeBridge')"));
        assertNotEquals("failed", lastEvent(activity).getString("type"));
    }

    @Test
    public void sessionCookiesAreCheckedSetAndClearedInTheServiceProfile() throws Exception {
        MainActivity activity = launch();
        open(activity, AgentType.GPT, 5);
        JSONArray cookies = new JSONArray()
            .put(new JSONObject().put("name", "__Secure-next-auth.session-token.0").put("value", "abc").put("domain", ".chatgpt.com")
                .put("expirationDate", System.currentTimeMillis() / 1000 + 3600))
            .put(new JSONObject().put("name", "gone").put("value", "0").put("expirationDate", 1))
            .put(new JSONObject().put("name", "other").put("value", "1").put("domain", "evil.example"));
        Object[] result = new Object[2];
        activity.tabHost.postCallBridgeSet(cookies, 5, (count, error) -> { result[0] = count; result[1] = error; });
        assertEquals(2, result[0]);
        assertEquals("__Secure-next-auth.session-token.0=abc",
            WebViewCompat.getProfile(activity.tabHost.currentView()).getCookieManager().getCookie("https://chatgpt.com/"));
        activity.tabHost.postCheckCookies((value, error) -> result[0] = value);
        assertEquals(true, result[0]);

        activity.tabHost.postCallBridgeSet(cookies, 6, (count, error) -> { result[0] = count; result[1] = error; });
        assertEquals(0, result[0]);
        assertTrue(result[1] instanceof IllegalStateException);

        JSONArray plain = new JSONArray().put(new JSONObject().put("name", "oai-did").put("value", "2"));
        activity.tabHost.postCallBridgeGet(plain, 5, (count, error) -> result[0] = count);
        assertEquals(1, result[0]);
        activity.tabHost.postCheckCookies((value, error) -> result[0] = value);
        assertEquals(false, result[0]);
        activity.tabHost.postClearProfileData(error -> result[1] = error);
        assertNull(result[1]);
        assertNull(WebViewCompat.getProfile(activity.tabHost.currentView()).getCookieManager().getCookie("https://chatgpt.com/"));
    }

    @Test
    public void aDownloadFromTheChatGptPageIsSavedToDownloads() throws Exception {
        MainActivity activity = launch();
        WebView tab = open(activity, AgentType.GPT, 1);
        shadowOf(tab).getDownloadListener().onDownloadStart("https://chatgpt.com/backend-api/files/f1/download", "ua",
            "attachment; filename=\"re:port.pdf\"", "application/pdf", 3);
        String script = shadowOf(tab).getLastEvaluatedJavascript();
        assertTrue(script.contains("fetch(\"https:\\/\\/chatgpt.com\\/backend-api\\/files\\/f1\\/download\""));
        assertTrue(script.contains("name:\"re_port.pdf\""));

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), saved);
        String data = Base64.encodeToString("%PDF".getBytes("UTF-8"), Base64.NO_WRAP);
        String message = new JSONObject().put("type", "download-data").put("name", "re_port.pdf").put("mime", "application/pdf").put("data", data).toString();
        ShadowWebViewCompat.postMessage(tab, "https://chatgpt.com/", message);
        ShadowWebViewCompat.postMessage(tab, "https://chatgpt.com", message);
        idleUntil(() -> saved.size() > 0, 10_000);
        idleUntil(() -> shadowOf(activity.anchor).getLastEvaluatedJavascript().contains("download-saved"), 10_000);
        assertEquals("%PDF", saved.toString("UTF-8"));
        assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
        assertEquals(0, shadowOf(activity.getContentResolver()).getUpdateStatements().get(0).getContentValues()
            .getAsInteger(MediaStore.MediaColumns.IS_PENDING).intValue());

        ShadowWebViewCompat.postMessage(tab, "https://chatgpt.com", "{\"type\":\"download-error\",\"message\":\"HTTP 404\"}");
        assertEquals("HTTP 404", lastEvent(activity).getString("message"));
    }

    @Test
    public void aDownloadFromAnotherServiceReachesTheAppToo() throws Exception {
        MainActivity activity = launch();
        WebView tab = open(activity, AgentType.CLAUDE, 1);
        shadowOf(tab).getDownloadListener().onDownloadStart("https://claude.ai/files/f1", "ua", null, "text/plain", 1);
        assertTrue(shadowOf(tab).getLastEvaluatedJavascript().contains("telnoroAndroidHost.postMessage"));
        ShadowWebViewCompat.postMessage(tab, "https://claude.ai", "{\"type\":\"download-error\",\"message\":\"HTTP 403\"}");
        assertEquals("HTTP 403", lastEvent(activity).getString("message"));
    }

    @Test
    public void aFailedOrHiddenLoadOfAnotherServiceStaysHidden() throws Exception {
        MainActivity activity = launch();
        WebView tab = open(activity, AgentType.CLAUDE, 1);
        activity.tabHost.postSetBounds(0, 0, 120, 80);
        WebViewClient client = shadowOf(tab).getWebViewClient();
        client.onPageStarted(tab, "https://claude.ai/", null);
        client.onReceivedError(tab, mainFrame("https://claude.ai/"), null);
        client.onPageFinished(tab, "https://claude.ai/");
        assertEquals("failed", lastEvent(activity).getString("type"));
        assertEquals(View.INVISIBLE, tab.getVisibility());

        activity.tabHost.postSetBounds(0, 0, 0, 0);
        client.onPageStarted(tab, "https://claude.ai/", null);
        client.onPageFinished(tab, "https://claude.ai/");
        assertEquals(View.INVISIBLE, tab.getVisibility());
    }

    @Test
    public void aSnapshotOfTheActiveTabIsSavedAsPng() throws Exception {
        MainActivity activity = launch();
        WebView tab = open(activity, AgentType.CLAUDE, 1);
        Object[] result = new Object[2];
        activity.tabHost.postCapture((bitmap, error) -> result[1] = error);
        assertTrue(result[1] instanceof IllegalStateException);

        activity.tabHost.postSetBounds(0, 0, 120, 80);
        idleUntil(() -> tab.getWidth() == 120, 5_000);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), saved);
        activity.tabHost.postCapture((bitmap, error) -> {
            try {
                result[0] = MediaSaver.savePng(activity, bitmap, "snapshot.png");
            } catch (Exception failure) {
                result[1] = failure;
            }
        });
        assertEquals("snapshot.png", result[0]);
        assertEquals("PNG", saved.toString("ISO-8859-1").substring(1, 4));
        assertEquals(View.VISIBLE, tab.getVisibility());
    }

    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
