/*
 * Keeps an in-memory view of each account's conversations and projects, fetched through the
 * injected RequestSender, and answers the app's JSON commands against it. handleRequest passes
 * each command to handleCommand. handleCommand loads state on first use or on refresh/ready, then
 * hands off to a per-action method. Mutating actions post to the server, reload both lists and
 * replace the cached SyncState. Pins live in SharedPreferences under a key built from a token hash
 * and the account id, and loadState merges them into the ordering. isAllowed checks request paths
 * against the cached state, and the four instance entry points are synchronized so they never
 * touch stateCache concurrently.
 */
package com.telnoro.application;

import android.content.SharedPreferences;

import com.getcapacitor.JSObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ConversationSyncHandler {
    /**
     * Transport for server calls; fetchArray and postAction both treat any result that is not a
     * JSONObject with success true as a failure.
     */
    interface RequestSender {
        Object send(String path, String token, JSONObject body);
    }

    /**
     * Ids are 1 to 200 letters, digits or hyphens in either case; for projects the check applies
     * to the prefix parseProjectId extracts, not to the raw input.
     */
    private static final Pattern VALID_ID_PATTERN =
        Pattern.compile("^[a-z0-9-]{1,200}$", Pattern.CASE_INSENSITIVE);
    /**
     * Captures "g-p-" plus the run of characters up to the next hyphen, so for "g-p-abc-slug"
     * group 1 is "g-p-abc" and the rest is dropped.
     */
    private static final Pattern GPT_PROJECT_PATTERN =
        Pattern.compile("^(g-p-[^-]+)", Pattern.CASE_INSENSITIVE);

    private final SharedPreferences prefs;
    private final RequestSender sender;
    /**
     * Cached SyncState per accountKey; reloads replace it, while touch and sync-titles edit the
     * cached maps in place.
     */
    private final Map<String, SyncState> stateCache = new HashMap<>();

    ConversationSyncHandler(SharedPreferences store, RequestSender requestSender) {
        prefs = store;
        sender = requestSender;
    }

    /**
     * The requestId is echoed only when it is exactly 36 hex digits or hyphens, the shape of a
     * UUID string, so the caller can pair responses with requests; any other id is dropped without
     * error.
     */
    synchronized JSONObject handleRequest(JSONObject input, String token, int accountId) {
        JSONObject response = handleCommand(input, token, accountId);
        JSONObject command = input.optJSONObject("command");
        String requestId = command == null ? "" : command.optString("requestId", "");
        if (requestId.matches("[a-fA-F0-9-]{36}")) {
            try {
                response.put("requestId", requestId);
            } catch (JSONException ignored) {}
        }
        return response;
    }

    // Paths that do not point at a chat or project are always allowed; others must belong to the cached account state.
    synchronized boolean isAllowed(String token, int accountId, String requestPath) {
        // Null means the path matched none of the three route shapes that RouteTarget.parse knows.
        RouteTarget target = RouteTarget.parse(requestPath);
        if (target == null) return true;
        SyncState state = stateCache.get(accountKey(token, accountId));
        // Only loadState results are ever cached, so a route is refused until some command or
        // refreshState has loaded this token and account.
        if (state == null || !state.ready) return false;
        if (target.isProject) return state.projects.containsKey(target.id);
        ChatEntry entry = state.conversations.get(target.id);
        // A project chat route must name the project the conversation is filed under, while a
        // plain /c/ route matches the conversation whatever its project.
        return entry != null && (target.projectId == null || target.projectId.equals(entry.projectId));
    }

    /**
     * Unlike handleCommand, failures from loadState reach the caller as exceptions instead of
     * becoming an error response.
     */
    synchronized JSONObject refreshState(String token, int accountId) throws JSONException {
        SyncState state = loadState(token, accountId);
        stateCache.put(accountKey(token, accountId), state);
        return buildResponse(true, state, "چت‌ها و پروژه‌ها همگام شدند.", null, null);
    }

    /**
     * Pins in SharedPreferences survive this; afterwards isAllowed refuses chat and project paths
     * until state is loaded again.
     */
    synchronized void clear() { stateCache.clear(); }

    /**
     * Every exception, whether a validation IllegalArgumentException or a server rejection, is
     * caught and turned into a success false response that carries the message.
     */
    private JSONObject handleCommand(JSONObject input, String token, int accountId) {
        try {
            JSONObject command = input.optJSONObject("command");
            if (command == null) throw new IllegalArgumentException("درخواست حریم خصوصی معتبر نیست.");
            // The action is cut to 40 characters before matching, so a longer name can never equal
            // a known action.
            String action = truncate(command.optString("command", ""), 40);
            SyncState state = stateCache.get(accountKey(token, accountId));
            // State is fetched when nothing is cached, and always for refresh and ready, so those
            // two actions return freshly loaded lists.
            if (state == null || "refresh".equals(action) || "ready".equals(action)) {
                state = loadState(token, accountId);
                stateCache.put(accountKey(token, accountId), state);
            }
            if ("refresh".equals(action) || "ready".equals(action)) {
                return buildResponse(true, state, "چت‌ها و پروژه‌ها همگام شدند.", null, null);
            }
            if ("pin".equals(action)) return togglePin(command, token, accountId, state);
            if ("touch".equals(action)) return touchConversation(command, token, accountId, state);
            if ("discover-conversation".equals(action)) {
                return discoverConversation(command, token, accountId);
            }
            if ("discover-project".equals(action)) {
                return discoverProject(command, token, accountId);
            }
            // Reports the title the provider read for an item the account owns; nothing is stored.
            // Success needs a trimmed, non-empty title of at most 200 characters, otherwise the
            // effect carries a null title.
            if ("read-title".equals(action)) {
                String kind = validateKind(command.optString("kind", ""));
                String id = validateId(command.optString("id", ""), "projects".equals(kind));
                LinkedHashMap<String, ChatEntry> target = "projects".equals(kind)
                    ? state.projects
                    : state.conversations;
                if (!target.containsKey(id)) {
                    throw new IllegalArgumentException("این مورد متعلق به حساب فعال نیست.");
                }
                JSONObject providerAction = input.optJSONObject("providerAction");
                String title = providerAction != null && providerAction.optBoolean("success", false)
                    ? providerAction.optString("title", "").trim()
                    : "";
                boolean success = !title.isEmpty() && title.length() <= 200;
                return buildResponse(
                    success,
                    state,
                    "",
                    null,
                    new JSONObject().put("type", "title-read").put("kind", kind).put("id", id)
                        .put("title", success ? title : JSONObject.NULL)
                );
            }
            if ("sync-titles".equals(action)) return syncTitles(command, token, accountId, state);
            if ("conversation-action".equals(action)) {
                return conversationAction(input, command, token, accountId, state);
            }
            if ("project-action".equals(action)) {
                return projectAction(input, command, token, accountId, state);
            }
            throw new IllegalArgumentException("دستور حریم خصوصی پشتیبانی نمی‌شود.");
        } catch (Exception error) {
            // The error goes onto a copy whose toJson status becomes "error"; the cached state
            // itself stays unchanged and keeps ready true.
            SyncState state = stateCache.get(accountKey(token, accountId));
            if (state == null) state = SyncState.emptyState();
            return buildResponse(false, state.withError(errorMessage(error)), errorMessage(error), null, null);
        }
    }

    /**
     * Fetches conversations, then projects; if either request fails the exception propagates and
     * no partial state is built. The result is always marked ready.
     */
    private SyncState loadState(String token, int accountId) throws JSONException {
        JSONArray conversations = fetchArray("conversations", token, accountId);
        JSONArray projects = fetchArray("projects", token, accountId);
        return new SyncState(
            buildEntries(conversations, false, readPins(token, accountId, "conversations")),
            buildEntries(projects, true, readPins(token, accountId, "projects")),
            true,
            null
        );
    }

    /**
     * A non-object reply, a false or missing success flag, a missing data array or more than 10000
     * items all fail with the same message.
     */
    private JSONArray fetchArray(String kind, String token, int accountId) throws JSONException {
        Object response = sender.send(
            "/api/v1/application/" + kind + "/get",
            token,
            new JSONObject().put("token", token).put("accountId", accountId)
        );
        if (!(response instanceof JSONObject)) throw new IllegalStateException("پاسخ فهرست امن معتبر نیست.");
        JSONObject result = (JSONObject) response;
        JSONArray data = result.optJSONArray("data");
        if (!result.optBoolean("success", false) || data == null || data.length() > 10000) {
            throw new IllegalStateException("پاسخ فهرست امن معتبر نیست.");
        }
        return data;
    }

    /**
     * Body keys are copied over a request that already holds token and accountId, so a body key
     * with either name would replace it.
     */
    private void postAction(String path, String token, int accountId, JSONObject body) throws JSONException {
        JSONObject request = new JSONObject().put("token", token).put("accountId", accountId);
        Iterator<String> keys = body.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            request.put(key, body.get(key));
        }
        Object response = sender.send(path, token, request);
        if (!(response instanceof JSONObject) || !((JSONObject) response).optBoolean("success", false)) {
            throw new IllegalStateException("سرور تغییر را تأیید نکرد.");
        }
    }

    // Pinned ids come first in pin order, then the remaining entries in server order.
    private LinkedHashMap<String, ChatEntry> buildEntries(
        JSONArray source,
        boolean project,
        List<String> pins
    ) {
        // Non-object items are wrapped as an object holding only that value as id, so a bare id
        // string still yields an entry, just with no title.
        LinkedHashMap<String, ChatEntry> records = new LinkedHashMap<>();
        for (int index = 0; index < source.length(); index++) {
            Object raw = source.opt(index);
            JSONObject item = raw instanceof JSONObject ? (JSONObject) raw : new JSObject().put("id", raw);
            // Items with an invalid id are skipped through the caught exception. A missing or null
            // projectId, or one parseProjectId cannot read, leaves the chat outside any project. A
            // repeated id keeps its first position but takes the later item's fields.
            try {
                String id = validateId(item.optString("id", ""), project);
                String projectId = item.isNull("projectId") ? null : parseProjectId(item.optString("projectId", ""));
                records.put(
                    id,
                    new ChatEntry(
                        id,
                        trimTitle(item.optString("title", "")),
                        projectId,
                        truncateOrNull(item.optString("workspaceId", ""), 200),
                        project ? "/g/" + id + "/project" : canonicalPath(id, projectId),
                        truncateOrNull(item.optString("updatedAt", ""), 100),
                        pins.contains(id)
                    )
                );
            } catch (IllegalArgumentException ignored) {}
        }
        // Example: records a, b, c with pins [c, x] give the order c, a, b; a pin the server no
        // longer lists, like x, is skipped.
        LinkedHashMap<String, ChatEntry> ordered = new LinkedHashMap<>();
        for (String id : pins) {
            if (records.containsKey(id)) ordered.put(id, records.get(id));
        }
        for (Map.Entry<String, ChatEntry> entry : records.entrySet()) {
            ordered.putIfAbsent(entry.getKey(), entry.getValue());
        }
        return ordered;
    }

    /**
     * Toggles by removal: a pinned id is removed, an unpinned one is inserted at the front, so the
     * newest pin sorts first. Pins are saved before the reload, so a reload that throws still
     * leaves the change stored.
     */
    private JSONObject togglePin(JSONObject command, String token, int accountId, SyncState state)
        throws JSONException {
        String kind = validateKind(command.optString("kind", ""));
        String id = validateId(command.optString("id", ""), "projects".equals(kind));
        LinkedHashMap<String, ChatEntry> target = "projects".equals(kind) ? state.projects : state.conversations;
        if (!target.containsKey(id)) throw new IllegalArgumentException("این مورد متعلق به حساب فعال نیست.");
        List<String> pins = readPins(token, accountId, kind);
        boolean pinned = !pins.remove(id);
        if (pinned) pins.add(0, id);
        savePins(token, accountId, kind, pins);
        SyncState changed = loadState(token, accountId);
        stateCache.put(accountKey(token, accountId), changed);
        return buildResponse(true, changed, pinned ? "مورد سنجاق شد." : "سنجاق برداشته شد.", null, null);
    }

    private JSONObject syncTitles(
        JSONObject command,
        String token,
        int accountId,
        SyncState state
    ) throws JSONException {
        String kind = validateKind(command.optString("kind", ""));
        JSONObject titles = command.optJSONObject("titles");
        // Between 1 and 100 titles are accepted per call.
        if (titles == null || titles.length() == 0 || titles.length() > 100) {
            throw new IllegalArgumentException("فهرست عنوان‌ها معتبر نیست.");
        }
        LinkedHashMap<String, ChatEntry> target = "projects".equals(kind)
            ? state.projects
            : state.conversations;
        JSONObject changes = new JSONObject();
        Iterator<String> keys = titles.keys();
        // Every key and title is validated before any server call, so one bad entry fails the
        // whole batch; ids missing from the cache and unchanged titles are left out of changes.
        while (keys.hasNext()) {
            String rawId = keys.next();
            String id = validateId(rawId, "projects".equals(kind));
            String title = requireTitle(titles.optString(rawId, ""));
            ChatEntry current = target.get(id);
            if (current != null && !title.equals(current.title)) changes.put(id, title);
        }

        // The event echoes the full submitted titles, not only the ones that changed.
        JSONObject event = new JSONObject()
            .put("type", "titles-synced")
            .put("kind", kind)
            .put("titles", titles);
        // A server rejection gives success false with the unchanged state and no error message;
        // with no changes nothing is posted.
        try {
            if (changes.length() > 0) {
                postAction(
                    "/api/v1/application/" + kind + "/update-titles",
                    token,
                    accountId,
                    new JSONObject().put(kind, changes)
                );
            }
        } catch (Exception error) {
            return buildResponse(false, state, "", null, event);
        }

        // After the server accepts, cached entries get the new titles in place without a reload,
        // keeping their position and pin flag.
        Iterator<String> changedKeys = changes.keys();
        while (changedKeys.hasNext()) {
            String id = changedKeys.next();
            ChatEntry current = target.get(id);
            if (current != null) target.put(id, current.withTitle(changes.optString(id)));
        }
        return buildResponse(true, state, "", null, event);
    }

    /**
     * Registers a conversation the app came across; the id need not be in the cached state, and
     * the reload afterwards lists it. A missing or null projectId means no project.
     */
    private JSONObject discoverConversation(JSONObject command, String token, int accountId)
        throws JSONException {
        String id = validateId(command.optString("id", ""), false);
        String projectId = command.isNull("projectId")
            ? null
            : validateId(command.optString("projectId", ""), true);
        JSONObject body = new JSONObject()
            .put("id", id)
            .put("canonicalPath", canonicalPath(id, projectId));
        if (projectId != null) body.put("projectId", projectId);
        postAction("/api/v1/application/conversations/add", token, accountId, body);
        SyncState state = loadState(token, accountId);
        stateCache.put(accountKey(token, accountId), state);
        return buildResponse(true, state, "گفتگوی جدید اضافه شد.", null, null);
    }

    private JSONObject discoverProject(JSONObject command, String token, int accountId)
        throws JSONException {
        // Like discoverConversation, ownership is not checked against the cache; the server add
        // and the reload decide whether the project appears.
        String id = validateId(command.optString("id", ""), true);
        postAction(
            "/api/v1/application/projects/add",
            token,
            accountId,
            new JSONObject().put("id", id).put("canonicalPath", "/g/" + id + "/project")
        );
        SyncState state = loadState(token, accountId);
        stateCache.put(accountKey(token, accountId), state);
        return buildResponse(true, state, "پروژهٔ جدید اضافه شد.", null, null);
    }

    /**
     * Mirrors a change the app has already made with the provider, posting to the server only once
     * providerAction confirms it.
     */
    private JSONObject conversationAction(
        JSONObject input,
        JSONObject command,
        String token,
        int accountId,
        SyncState state
    ) throws JSONException {
        String id = validateId(command.optString("id", ""), false);
        if (!state.conversations.containsKey(id)) {
            throw new IllegalArgumentException("این گفتگو متعلق به حساب فعال نیست.");
        }
        String action = command.optString("action", "");
        JSONObject providerAction = input.optJSONObject("providerAction");
        // A delete that the provider reports as 404/410 is treated as already done.
        boolean missingAfterDelete = "delete".equals(action)
            && providerAction != null
            && (providerAction.optInt("status", 0) == 404
                || providerAction.optInt("status", 0) == 410);
        // Every other case needs provider success, and share also needs a non-empty shareUrl.
        if (!missingAfterDelete) {
            providerAction = requireProviderSuccess(input, "share".equals(action));
        }
        if ("share".equals(action)) {
            String shareUrl = providerAction.optString("shareUrl", "");
            // Only an https URL on chatgpt.com or a lowercase subdomain of it is returned; share
            // makes no server call and leaves the state untouched.
            if (!shareUrl.matches("^https://([a-z0-9-]+\\.)*chatgpt\\.com(?:/.*)?$")) {
                throw new IllegalArgumentException("لینک اشتراک‌گذاری ChatGPT معتبر نبود.");
            }
            return buildResponse(true, state, "لینک اشتراک‌گذاری آماده است.", shareUrl, null);
        }

        // Archive and delete send only the id; rename replaces this body and move extends it.
        JSONObject body = new JSONObject().put("id", id);
        String path;
        String message;
        if ("rename".equals(action)) {
            String title = validateRename(providerAction, command, 200);
            body = new JSONObject().put("conversations", new JSONObject().put(id, title));
            path = "/api/v1/application/conversations/update-titles";
            message = "نام گفتگو تغییر کرد.";
        } else if ("move".equals(action)) {
            // Move reuses the add endpoint with the new projectId and a canonical path under that
            // project; the target project must be in the cached state.
            String projectId = validateId(command.optString("projectId", ""), true);
            if (!state.projects.containsKey(projectId)) {
                throw new IllegalArgumentException("پروژهٔ مقصد متعلق به حساب فعال نیست.");
            }
            body.put("projectId", projectId).put("canonicalPath", canonicalPath(id, projectId));
            path = "/api/v1/application/conversations/add";
            message = "گفتگو به پروژه منتقل شد.";
        } else if ("archive".equals(action) || "delete".equals(action)) {
            path = "/api/v1/application/conversations/" + action;
            message = "delete".equals(action) ? "گفتگو حذف شد." : "گفتگو آرشیو شد.";
        } else {
            throw new IllegalArgumentException("عملیات گفتگو معتبر نیست.");
        }

        postAction(path, token, accountId, body);
        // Pins are removed only after the server accepts, so a rejected archive or delete keeps
        // them.
        if ("archive".equals(action) || "delete".equals(action)) removePin(token, accountId, "conversations", id);
        SyncState changed = loadState(token, accountId);
        stateCache.put(accountKey(token, accountId), changed);
        return buildResponse(true, changed, message, null, null);
    }

    private JSONObject projectAction(
        JSONObject input,
        JSONObject command,
        String token,
        int accountId,
        SyncState state
    ) throws JSONException {
        String id = validateId(command.optString("id", ""), true);
        if (!state.projects.containsKey(id)) {
            throw new IllegalArgumentException("این پروژه متعلق به حساب فعال نیست.");
        }
        JSONObject providerAction = input.optJSONObject("providerAction");
        String action = command.optString("action", "");
        boolean missingAfterDelete = "delete".equals(action)
            && providerAction != null
            && (providerAction.optInt("status", 0) == 404
                || providerAction.optInt("status", 0) == 410);
        // The checked object is not kept; rename reads the same providerAction taken from input
        // above, with titles capped at 50 characters.
        if (!missingAfterDelete) requireProviderSuccess(input, false);
        JSONObject body;
        String path;
        if ("rename".equals(action)) {
            String title = validateRename(providerAction, command, 50);
            body = new JSONObject().put("projects", new JSONObject().put(id, title));
            path = "/api/v1/application/projects/update-titles";
        } else if ("delete".equals(action)) {
            body = new JSONObject().put("id", id);
            path = "/api/v1/application/projects/delete";
        } else {
            throw new IllegalArgumentException("عملیات پروژه معتبر نیست.");
        }

        postAction(path, token, accountId, body);
        // Deleting a project also unpins every cached conversation filed under it, using the
        // pre-delete state because the reload comes afterwards.
        if ("delete".equals(action)) {
            removePin(token, accountId, "projects", id);
            for (ChatEntry conversation : state.conversations.values()) {
                if (id.equals(conversation.projectId)) {
                    removePin(token, accountId, "conversations", conversation.id);
                }
            }
        }
        SyncState changed = loadState(token, accountId);
        stateCache.put(accountKey(token, accountId), changed);
        return buildResponse(
            true,
            changed,
            "rename".equals(action) ? "نام پروژه تغییر کرد." : "پروژه حذف شد.",
            null,
            null
        );
    }

    // Moves the conversation to the front locally; the server notification is best effort.
    private JSONObject touchConversation(
        JSONObject command,
        String token,
        int accountId,
        SyncState state
    ) {
        String id = validateId(command.optString("id", ""), false);
        JSObject event = new JSObject().put("type", "conversation-touched").put("id", id);
        // An unknown id yields success false with no server call and an empty message.
        if (!state.conversations.containsKey(id)) {
            return buildResponse(false, state, "", null, event);
        }
        // The map is rebuilt with the touched entry first and updatedAt set to now; because state
        // is the cached object, the cached order changes and pinned entries no longer lead until
        // the next reload.
        ChatEntry current = state.conversations.remove(id);
        if (current != null) {
            LinkedHashMap<String, ChatEntry> reordered = new LinkedHashMap<>();
            reordered.put(id, current.touched());
            reordered.putAll(state.conversations);
            state.conversations.clear();
            state.conversations.putAll(reordered);
        }
        // Server errors are swallowed, so the response reports success even if the touch never
        // reached the server.
        try {
            postAction("/api/v1/application/conversations/touch", token, accountId, new JSONObject().put("id", id));
        } catch (Exception ignored) {}
        return buildResponse(true, state, "", null, event);
    }

    private void removePin(String token, int accountId, String kind, String id) {
        List<String> pins = readPins(token, accountId, kind);
        // Writes only when the id was actually pinned.
        if (pins.remove(id)) savePins(token, accountId, kind, pins);
    }

    /**
     * Drops duplicates and stops at 1000 ids; unreadable JSON gives an empty list, and an invalid
     * stored id ends reading while keeping the ids read so far. Project ids are cut to their
     * prefix through validateId.
     */
    private List<String> readPins(String token, int accountId, String kind) {
        List<String> result = new ArrayList<>();
        try {
            JSONArray source = new JSONArray(
                prefs.getString(pinsKey(token, accountId, kind), "[]")
            );
            Set<String> added = new HashSet<>();
            for (int index = 0; index < source.length() && result.size() < 1000; index++) {
                String id = validateId(source.optString(index, ""), "projects".equals(kind));
                if (added.add(id)) result.add(id);
            }
        } catch (Exception ignored) {}
        return result;
    }

    private void savePins(String token, int accountId, String kind, List<String> ids) {
        JSONArray values = new JSONArray();
        for (String id : ids) values.put(id);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString(pinsKey(token, accountId, kind), values.toString()).apply();
    }

    private static JSONObject buildResponse(
        boolean success,
        SyncState state,
        String message,
        String shareUrl,
        JSONObject effect
    ) {
        // Every response has this shape; absent shareUrl and effect become JSON null so the keys
        // are always present.
        return new JSObject()
            .put("success", success)
            .put("state", state.toJson())
            .put("message", message)
            .put("shareUrl", shareUrl == null ? JSONObject.NULL : shareUrl)
            .put("effect", effect == null ? JSONObject.NULL : effect);
    }

    /**
     * When the provider sent its own error text, that text, cut to 500 characters, becomes the
     * failure message.
     */
    private JSONObject requireProviderSuccess(JSONObject input, boolean shareRequired) {
        JSONObject action = input.optJSONObject("providerAction");
        if (action == null || !action.optBoolean("success", false)) {
            throw new IllegalArgumentException(
                action == null
                    ? "عملیات در ChatGPT انجام نشد."
                    : truncate(action.optString("error", "عملیات در ChatGPT انجام نشد."), 500)
            );
        }
        if (shareRequired && action.optString("shareUrl", "").isEmpty()) {
            throw new IllegalArgumentException("ChatGPT لینک اشتراک‌گذاری برنگرداند.");
        }
        return action;
    }

    private static String requireTitle(String raw) {
        // Truncation comes before the empty check, so an over-long title is shortened rather than
        // rejected.
        String title = truncate(raw.trim(), 200);
        if (title.isEmpty()) throw new IllegalArgumentException("عنوان الزامی است.");
        return title;
    }

    // The requested title must match the one the provider reports after renaming.
    private String validateRename(
        JSONObject providerAction,
        JSONObject command,
        int maxLength
    ) {
        // Both sides are NFC-normalized, so composed and decomposed forms of the same text compare
        // equal. The cap is checked after requireTitle's 200-character cut, so for projects a
        // 60-character title fails.
        String requested = Normalizer.normalize(
            requireTitle(command.optString("title", "")),
            Normalizer.Form.NFC
        );
        String actual = providerAction == null
            ? ""
            : Normalizer.normalize(
                providerAction.optString("title", "").trim(),
                Normalizer.Form.NFC
            );
        if (requested.length() > maxLength || !requested.equals(actual)) {
            throw new IllegalArgumentException("ChatGPT تغییر نام را تأیید نکرد.");
        }
        return actual;
    }

    private static String validateId(String raw, boolean project) {
        // Conversation ids are only trimmed. Project ids are cut to their prefix first, so
        // "g-p-abc-name" validates as "g-p-abc" and input without the prefix fails.
        String id = project ? parseProjectId(raw) : raw.trim();
        if (id == null || !VALID_ID_PATTERN.matcher(id).matches()) {
            throw new IllegalArgumentException("شناسه معتبر نیست.");
        }
        return id;
    }

    private static String parseProjectId(String raw) {
        // The pattern is anchored, so the prefix must start the trimmed string; no match returns
        // null.
        Matcher matcher = GPT_PROJECT_PATTERN.matcher(raw.trim());
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String validateKind(String kind) {
        // Only these two kinds exist; they double as the server path segment and the pin list
        // suffix.
        if (!"conversations".equals(kind) && !"projects".equals(kind)) {
            throw new IllegalArgumentException("نوع فهرست معتبر نیست.");
        }
        return kind;
    }

    // Key built from the first 10 bytes of the token's SHA-256 digest plus the account id.
    private static String accountKey(String token, int accountId) {
        // Lookup and digest failures, including a NullPointerException from a null token, are
        // rethrown as IllegalStateException.
        try {
            byte[] digest = MessageDigest
                .getInstance("SHA-256")
                .digest(token.getBytes(StandardCharsets.UTF_8));
            StringBuilder value = new StringBuilder();
            // Ten bytes give 20 hex characters, and %02x prints a negative byte unsigned, so the
            // key is 20 hex characters, an underscore and the id, ending "_7" for account 7.
            for (int index = 0; index < 10; index++) {
                value.append(String.format(Locale.US, "%02x", digest[index]));
            }
            return value + "_" + accountId;
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private String pinsKey(String token, int accountId, String kind) {
        // Each account has separate pin lists for conversations and projects.
        return "privacy_pins_" + accountKey(token, accountId) + "_" + kind;
    }

    private static String canonicalPath(String id, String projectId) {
        // Example: id 123 gives "/c/123", or "/g/g-p-abc/c/123" inside project g-p-abc;
        // RouteTarget.parse recognizes both shapes.
        return projectId == null ? "/c/" + id : "/g/" + projectId + "/c/" + id;
    }

    static String extractProjectId(String value) {
        // Package-visible access to parseProjectId; RouteTarget uses it to cut a route's project
        // segment to its prefix.
        return parseProjectId(value);
    }

    private static String truncate(String value, int maximum) {
        // Counts UTF-16 chars, and strings at or under the limit come back whole.
        return value.substring(0, Math.min(value.length(), maximum));
    }

    private static String truncateOrNull(String value, int maximum) {
        String result = truncate(value, maximum);
        // Empty becomes null so missing fields serialize as JSON null instead of "".
        return result.isEmpty() ? null : result;
    }

    private static String trimTitle(String value) {
        String result = truncate(value.trim(), 200);
        return result.isEmpty() ? null : result;
    }

    /**
     * A null or empty exception message falls back to a fixed text; others are capped at 500
     * characters.
     */
    private static String errorMessage(Exception error) {
        String message = error.getMessage();
        return message == null || message.isEmpty()
            ? "همگام‌سازی فهرست امن کامل نشد."
            : truncate(message, 500);
    }

    /**
     * Both lists in display order plus a status. withError copies share the same maps, and the
     * cached instance's maps are edited in place by some actions.
     */
    private static final class SyncState {
        final LinkedHashMap<String, ChatEntry> conversations;
        final LinkedHashMap<String, ChatEntry> projects;
        final boolean ready;
        final String error;

        SyncState(
            LinkedHashMap<String, ChatEntry> chats,
            LinkedHashMap<String, ChatEntry> projectEntries,
            boolean isReady,
            String syncError
        ) {
            conversations = chats;
            projects = projectEntries;
            ready = isReady;
            error = syncError;
        }

        static SyncState emptyState() {
            return new SyncState(new LinkedHashMap<>(), new LinkedHashMap<>(), false, null);
        }

        SyncState withError(String message) {
            return new SyncState(conversations, projects, false, message);
        }

        /**
         * Status is "ready" when ready, else "error" if an error is set, else "loading";
         * emptyState without an error therefore reports loading.
         */
        JSONObject toJson() {
            JSONArray chats = new JSONArray();
            for (ChatEntry entry : conversations.values()) chats.put(entry.toJson());
            JSONArray spaces = new JSONArray();
            for (ChatEntry entry : projects.values()) spaces.put(entry.toJson());
            return new JSObject()
                .put("status", ready ? "ready" : error == null ? "loading" : "error")
                .put("conversations", chats)
                .put("projects", spaces)
                .put("error", error == null ? JSONObject.NULL : error);
        }
    }

    private static final class RouteTarget {
        final boolean isProject;
        final String id;
        final String projectId;

        RouteTarget(boolean project, String value, String parentProjectId) {
            isProject = project;
            id = value;
            projectId = parentProjectId;
        }

        /**
         * Shapes are tried in order: "/g/g-p-abc-name/c/123" gives chat 123 in project g-p-abc,
         * then "/c/123", then "/g/g-p-abc/project". Each pattern is anchored only at the start, so
         * anything after the matched part is ignored.
         */
        static RouteTarget parse(String path) {
            Matcher projectChat = Pattern
                .compile("^/g/(g-p-[^/]+)/c/([^/?#]+)", Pattern.CASE_INSENSITIVE)
                .matcher(path);
            if (projectChat.find()) {
                return new RouteTarget(
                    false,
                    projectChat.group(2),
                    extractProjectId(projectChat.group(1))
                );
            }
            Matcher chat = Pattern
                .compile("^/c/([^/?#]+)", Pattern.CASE_INSENSITIVE)
                .matcher(path);
            if (chat.find()) return new RouteTarget(false, chat.group(1), null);
            Matcher project = Pattern
                .compile("^/g/(g-p-[^/]+)/project", Pattern.CASE_INSENSITIVE)
                .matcher(path);
            return project.find()
                ? new RouteTarget(true, extractProjectId(project.group(1)), null)
                : null;
        }
    }

    /**
     * Immutable entry; the copy methods return changed copies and callers put them back into the
     * owning map.
     */
    private static final class ChatEntry {
        final String id;
        final String title;
        final String projectId;
        final String workspaceId;
        final String canonicalPath;
        final String updatedAt;
        final boolean pinned;

        ChatEntry(
            String itemId,
            String itemTitle,
            String itemProjectId,
            String itemWorkspaceId,
            String path,
            String updated,
            boolean isPinned
        ) {
            id = itemId;
            title = itemTitle;
            projectId = itemProjectId;
            workspaceId = itemWorkspaceId;
            canonicalPath = path;
            updatedAt = updated;
            pinned = isPinned;
        }

        JSONObject toJson() {
            return new JSObject()
                .put("id", id)
                .put("title", title == null ? JSONObject.NULL : title)
                .put("projectId", projectId == null ? JSONObject.NULL : projectId)
                .put("workspaceId", workspaceId == null ? JSONObject.NULL : workspaceId)
                .put("canonicalPath", canonicalPath)
                .put("updatedAt", updatedAt == null ? JSONObject.NULL : updatedAt)
                .put("pinned", pinned);
        }

        /**
         * Copy with only the title replaced, used after the server accepts new titles.
         */
        ChatEntry withTitle(String nextTitle) {
            return new ChatEntry(
                id,
                nextTitle,
                projectId,
                workspaceId,
                canonicalPath,
                updatedAt,
                pinned
            );
        }

        /**
         * Copy whose updatedAt becomes the current time as decimal epoch milliseconds; everything
         * else is kept.
         */
        ChatEntry touched() {
            return new ChatEntry(
                id,
                title,
                projectId,
                workspaceId,
                canonicalPath,
                Long.toString(System.currentTimeMillis()),
                pinned
            );
        }
    }
}
