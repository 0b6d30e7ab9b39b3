package com.telnoro.application;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;

/** Plays the web UI's part: starts MainActivity and drives the objects it made. */
final class AppHarness {
    private AppHarness() {}

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Lets the main looper run while background work goes on, until the condition holds. */
    static void idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Runs the tasks posted to the main looper, so results from background threads are
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The short sleep gives background threads time to run.
            Thread.sleep(20);
        }
    }

    /** Opens the service in a new profile and returns its first tab. */
    static WebView open(MainActivity activity, AgentType service, int generation) {
        // Starts non-null, so the assertion fails if the callback never runs. Null means the tab
        // opened without error.
        Exception[] result = { new Exception("no answer") };
        // The callback must run before postOpenProfile returns for the assertion to see it.
        activity.tabHost.postOpenProfile(service, generation, error -> result[0] = error);
        assertNull(result[0]);
        return activity.tabHost.currentView();
    }

    /** The last event that reached the anchor page. */
    static JSONObject lastEvent(MainActivity activity) throws Exception {
        return detail(shadowOf(activity.anchor).getLastEvaluatedJavascript());
    }

    /** The detail of the CustomEvent that a script dispatches. */
    static JSONObject detail(String script) throws Exception {
        // 8 is the length of "{detail:". The slice is the quoted string that onEvent built.
        String quoted = script.substring(script.indexOf("{detail:") + 8, script.lastIndexOf("}));"));
        // nextValue unquotes the string literal, and the text inside is then parsed as JSON.
        return new JSONObject((String) new JSONTokener(quoted).nextValue());
    }

    /** One field of each item, as "[x, y]". */
    static String values(JSONArray items, String key) throws Exception {
        StringBuilder text = new StringBuilder("[");
        for (int index = 0; index < items.length(); index++) {
            text.append(index > 0 ? ", " : "").append(items.getJSONObject(index).getString(key));
        }
        return text.append("]").toString();
    }

    static int activeTabId(MainActivity activity) throws Exception {
        for (int index = 0; index < activity.tabHost.getTabsJson().length(); index++) {
            JSONObject tab = activity.tabHost.getTabsJson().getJSONObject(index);
            if (tab.getBoolean("active")) return tab.getInt("id");
        }
        // 0 when no tab is active.
        return 0;
    }
}
