/*
 * Robolectric tests for ProxyManager.selectProxy and reselectProxy on JSON proxy lists, with
 * PingPortStub ports deciding which proxy answers first. They check which proxy wins and what the
 * override in ShadowProxyController holds. They also check which entries parsing rejects, and that
 * a tab answers a proxy auth challenge only for the selected proxy's host.
 */
package com.telnoro.application;

import static com.telnoro.application.AppHarness.launch;
import static com.telnoro.application.AppHarness.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.telnoro.application.stubs.PingPortStub;
import com.telnoro.application.stubs.ShadowProxyController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxyManagerTest {
    @Test
    public void selectsTheFastestProxyAndAnswersOnlyItsAuthChallenge() throws Exception {
        MainActivity activity = launch();
        // The stubs answer with delays of 500 and 0, so proxy 2 should win the ping race;
        // try-with-resources closes both ports.
        try (PingPortStub slow = new PingPortStub(500); PingPortStub fast = new PingPortStub(0)) {
            JSONArray list = new JSONArray()
                .put(proxy(1, "proxy-a.example:8080", slow.port()).put("PROXY_USERNAME", "user").put("PROXY_PASSWORD", "secret"))
                .put(proxy(2, "proxy-b.example:8080", fast.port()));
            ProxyManager.ProxySelection selection = activity.proxyManager.selectProxy(list, AgentType.GPT, 0);
            assertEquals(2, selection.server.id);
            assertEquals("http://proxy-b.example:8080", ShadowProxyController.override.getProxyRules().get(0).getUrl());

            // Passing 1 as the third argument pins proxy 1 although it is slower.
            selection = activity.proxyManager.selectProxy(list, AgentType.GPT, 1);
            assertTrue(selection.pinned);
            assertEquals(1, selection.server.id);
            WebView tab = open(activity, AgentType.GPT, 1);
            // Host matching ignores case; only proxy 1 has credentials, so proxy-b's challenge is
            // cancelled.
            assertEquals("proceed user:secret", challenge(tab, "Proxy-A.example"));
            assertEquals("cancel", challenge(tab, "proxy-b.example"));

            assertEquals(2, activity.proxyManager.reselectProxy(2).server.id);
            // Once proxy 2 is reselected, proxy 1's credentials are no longer given, even for its
            // own host.
            assertEquals("cancel", challenge(tab, "proxy-a.example"));
            activity.proxyManager.clearProxies();
            assertNull(ShadowProxyController.override);
            assertThrows(IllegalStateException.class, () -> activity.proxyManager.reselectProxy(0));
        }
    }

    @Test
    public void onlyCompatiblePublicProxiesAreParsedAndSilenceFallsBackToTheFirst() throws Exception {
        MainActivity activity = launch();
        // Rejected for one reason each: a private IP, user info in the URL, a path, a socks5
        // scheme, and TARGET_DOMAINS not covering the GPT service. With none left, selectProxy
        // throws IllegalArgumentException.
        JSONArray rejected = new JSONArray()
            .put(proxy(1, "10.1.2.3:8080", 1))
            .put(proxy(2, "http://user:pw@proxy-a.example", 1))
            .put(proxy(3, "https://proxy-a.example/path", 1))
            .put(proxy(4, "socks5://proxy-a.example", 1))
            .put(proxy(5, "proxy-a.example", 1).put("TARGET_DOMAINS", "[\"*.claude.ai\"]"));
        assertThrows(IllegalArgumentException.class, () -> activity.proxyManager.selectProxy(rejected, AgentType.GPT, 0));

        // Copies the rejected list through its JSON text. It adds proxy 6, which has https, no
        // port, no PING_PORT and a comma list naming chatgpt.com. It also adds proxy 7, whose ping
        // port gets no answer.
        JSONArray silent = new JSONArray(rejected.toString())
            .put(new JSONObject().put("PROXY_ID", 6).put("PROXY_SERVER", "https://proxy-b.example").put("TARGET_DOMAINS", "chatgpt.com,x"))
            .put(proxy(7, "proxy-a.example", 1));
        // Only 6 and 7 survive parsing; with no ping answer the first is chosen, unpinned and
        // without a ping time, although 7 was asked for.
        ProxyManager.ProxySelection selection = activity.proxyManager.selectProxy(silent, AgentType.GPT, 7);
        assertEquals(2, selection.results.size());
        assertEquals(6, selection.server.id);
        // An https server without a port gets 443.
        assertEquals(443, selection.server.port);
        assertEquals("https://proxy-b.example:443", ShadowProxyController.override.getProxyRules().get(0).getUrl());
        assertNull(selection.pingMillis);
        assertFalse(selection.pinned);
        assertThrows(IllegalStateException.class, () -> activity.proxyManager.reselectProxy(7));
    }

    private static JSONObject proxy(int id, String server, int pingPort) throws Exception {
        return new JSONObject().put("PROXY_ID", id).put("PROXY_SERVER", server).put("PING_PORT", pingPort);
    }

    /**
     * Returns "proceed user:password" or "cancel" depending on what the tab's client calls for
     * that host, or null if it calls neither.
     */
    private static String challenge(WebView tab, String host) {
        String[] answer = { null };
        shadowOf(tab).getWebViewClient().onReceivedHttpAuthRequest(tab, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answer[0] = "proceed " + username + ":" + password;
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        }, host, "proxy");
        return answer[0];
    }
}
