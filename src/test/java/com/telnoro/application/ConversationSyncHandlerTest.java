/*
 * Tests ConversationSyncHandler through the activity's own instance against a stub API server
 * holding one account for TOKEN and 7. Each test seeds three chats, a, b and c, with b inside
 * project g-p-p1 titled Plans, then launches MainActivity. Requests go through command, which
 * wraps a command and an optional providerAction, the provider's answer to an action, and passes
 * them to handleRequest with the same token and number.
 */
package com.telnoro.application;

import static com.telnoro.application.AppHarness.activeTabId;
import static com.telnoro.application.AppHarness.launch;
import static com.telnoro.application.AppHarness.open;
import static com.telnoro.application.AppHarness.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.telnoro.application.stubs.ApiServerStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConversationSyncHandlerTest {
    private static final String TOKEN = "token-1";
    private ApiServerStub.Account account;
    private MainActivity activity;

    @Before
    public void seedAccount() throws Exception {
        account = ApiServerStub.start().account(TOKEN, 7);
        account.conversations.add(new JSONObject().put("id", "a").put("title", "Alpha"));
        account.conversations.add(new JSONObject().put("id", "b").put("title", "Beta").put("projectId", "g-p-p1"));
        account.conversations.add(new JSONObject().put("id", "c").put("title", "Gamma"));
        account.projects.add(new JSONObject().put("id", "g-p-p1").put("title", "Plans"));
        activity = launch();
    }

    @Test
    public void theAccountsListIsLoadedGuardsRoutesAndReachesTheTab() throws Exception {
        String requestId = "123e4567-e89b-12d3-a456-426614174000";
        JSONObject reply = command(new JSONObject().put("command", "ready").put("requestId", requestId), null);
        assertTrue(reply.getBoolean("success"));
        assertEquals(requestId, reply.getString("requestId"));
        assertEquals("ready", reply.getJSONObject("state").getString("status"));
        // Index 1 is b, whose canonical path places it under its project: /g/g-p-p1/c/b.
        assertEquals("/g/g-p-p1/c/b", reply.getJSONObject("state").getJSONArray("conversations").getJSONObject(1).getString("canonicalPath"));

        WebView tab = open(activity, AgentType.GPT, 1);
        // The test checks that the script the tab ran names the privacy-result event and carries
        // the same request id as the reply.
        activity.tabHost.postPrivacyResult(activeTabId(activity), reply);
        assertTrue(shadowOf(tab).getLastEvaluatedJavascript().contains("telnoro:android-privacy-result"));
        assertTrue(shadowOf(tab).getLastEvaluatedJavascript().contains(requestId));
    }

    @Test
    public void isAllowedKnowsEachRouteForm() throws Exception {
        // Before refreshState has loaded the account's list, even a known chat is refused.
        assertFalse(activity.conversations.isAllowed(TOKEN, 7, "/c/a"));
        activity.conversations.refreshState(TOKEN, 7);
        assertTrue(activity.conversations.isAllowed(TOKEN, 7, "/"));
        // The query string is ignored when matching, so /c/a?model=x counts as chat a.
        assertTrue(activity.conversations.isAllowed(TOKEN, 7, "/c/a?model=x"));
        assertFalse(activity.conversations.isAllowed(TOKEN, 7, "/c/z"));
        // A project segment may carry a title slug after the id, here -plans, and still matches
        // for b; chat a under that project is refused because a has no project.
        assertTrue(activity.conversations.isAllowed(TOKEN, 7, "/g/g-p-p1-plans/c/b"));
        assertFalse(activity.conversations.isAllowed(TOKEN, 7, "/g/g-p-p1/c/a"));
        assertTrue(activity.conversations.isAllowed(TOKEN, 7, "/c/b"));
        // The project page itself is allowed only for a project the account owns.
        assertTrue(activity.conversations.isAllowed(TOKEN, 7, "/g/g-p-p1-plans/project"));
        assertFalse(activity.conversations.isAllowed(TOKEN, 7, "/g/g-p-other/project"));
        // The same token with 8 instead of 7 is refused.
        assertFalse(activity.conversations.isAllowed(TOKEN, 8, "/c/a"));
    }

    @Test
    public void pinsComeFirstAndOnlyTheAccountsOwnItemsChange() throws Exception {
        // Pinned items lead and the latest pin comes first: pinning c gives [c, a, b], then b
        // gives [b, c, a]; pinning c a second time unpins it, so it falls back after a, giving [b,
        // a, c].
        JSONObject reply = command(pin("conversations", "c"), null);
        assertEquals("[c, a, b]", values(reply.getJSONObject("state").getJSONArray("conversations"), "id"));
        assertTrue(reply.getJSONObject("state").getJSONArray("conversations").getJSONObject(0).getBoolean("pinned"));
        reply = command(pin("conversations", "b"), null);
        assertEquals("[b, c, a]", values(reply.getJSONObject("state").getJSONArray("conversations"), "id"));
        reply = command(pin("conversations", "c"), null);
        assertEquals("[b, a, c]", values(reply.getJSONObject("state").getJSONArray("conversations"), "id"));

        // An id the account does not own fails, and the returned state reports status error.
        reply = command(pin("conversations", "someone-elses"), null);
        assertFalse(reply.getBoolean("success"));
        assertEquals("error", reply.getJSONObject("state").getString("status"));
        // Reading the title of a project that is not the account's also fails.
        reply = command(new JSONObject().put("command", "read-title").put("kind", "projects").put("id", "g-p-p2"), null);
        assertFalse(reply.getBoolean("success"));
    }

    @Test
    public void titlesAndRenamesFollowTheProvider() throws Exception {
        JSONObject titles = new JSONObject().put("a", "Alpha").put("c", " New ");
        // Titles are trimmed before they are stored, so " New " lands on the server as New.
        JSONObject reply = command(new JSONObject().put("command", "sync-titles").put("kind", "conversations").put("titles", titles), null);
        assertTrue(reply.getBoolean("success"));
        assertEquals("New", account.conversations.get(2).getString("title"));
        // One blank title makes the whole sync fail.
        titles.put("b", "  ");
        assertFalse(command(new JSONObject().put("command", "sync-titles").put("kind", "conversations").put("titles", titles), null)
            .getBoolean("success"));

        JSONObject rename = new JSONObject().put("command", "conversation-action").put("action", "rename").put("id", "a")
            .put("title", "Cafe\u0301");
        // A rename succeeds only when the title the provider reports matches the requested one.
        assertFalse(command(rename, new JSONObject().put("success", true).put("title", "Other")).getBoolean("success"));
        // The requested title uses a combining accent and the provider's a precomposed é; they
        // count as equal, and the provider's form is what gets stored.
        assertTrue(command(rename, new JSONObject().put("success", true).put("title", "Caf\u00e9")).getBoolean("success"));
        assertEquals("Caf\u00e9", account.conversations.get(0).getString("title"));

        JSONObject projectRename = new JSONObject().put("command", "project-action").put("action", "rename").put("id", "g-p-p1")
            .put("title", "p".repeat(51));
        // A 51-character project title is refused even when the provider reports the same title.
        assertFalse(command(projectRename, new JSONObject().put("success", true).put("title", "p".repeat(51))).getBoolean("success"));
    }

    @Test
    public void aChatAlreadyMissingAtTheProviderIsStillDeleted() throws Exception {
        // Pinning c first shows the delete also works on a pinned chat.
        command(pin("conversations", "c"), null);
        JSONObject delete = new JSONObject().put("command", "conversation-action").put("action", "delete").put("id", "c");
        // A provider failure with status 500 keeps the chat.
        assertFalse(command(delete, new JSONObject().put("success", false).put("status", 500)).getBoolean("success"));
        // A 404 means the chat is already gone at the provider, so it is removed both from the
        // returned state and from the server's list.
        JSONObject reply = command(delete, new JSONObject().put("success", false).put("status", 404));
        assertTrue(reply.getBoolean("success"));
        assertEquals("[a, b]", values(reply.getJSONObject("state").getJSONArray("conversations"), "id"));
        assertEquals("[a, b]", values(new JSONArray(account.conversations), "id"));
    }

    /**
     * The token and 7 match the seeded account, so every command acts on it.
     */
    private JSONObject command(JSONObject command, JSONObject providerAction) throws Exception {
        JSONObject input = new JSONObject().put("command", command);
        if (providerAction != null) input.put("providerAction", providerAction);
        return activity.conversations.handleRequest(input, TOKEN, 7);
    }

    private static JSONObject pin(String kind, String id) throws Exception {
        return new JSONObject().put("command", "pin").put("kind", kind).put("id", id);
    }

}
