/*
 * Robolectric tests that launch MainActivity through AppHarness and check back presses, file
 * choosing and microphone requests from a web tab. They also check how an error reply from the
 * conversation handler reaches the user, and which URLs ApiEndpoint accepts. Each test launches
 * its own activity and reads outcomes back through shadows of the tab, activity and application.
 */
package com.telnoro.application;

import static com.telnoro.application.AppHarness.idleUntil;
import static com.telnoro.application.AppHarness.launch;
import static com.telnoro.application.AppHarness.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.telnoro.application.stubs.ApiServerStub;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Back must first go back inside the tab while it has history, and finish the activity only
     * once the tabs are reset.
     */
    @Test
    public void startsWithTheAnchorInItsCoordinatorLayoutAndBackGoesBackInTheTabFirst() {
        MainActivity activity = launch();
        assertTrue(activity.anchor.getParent() instanceof CoordinatorLayout);
        WebView tab = open(activity, AgentType.CLAUDE, 1);
        activity.tabHost.postSetBounds(0, 0, 100, 100);
        shadowOf(tab).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(tab).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // With no tabs left, the next press falls through and finishes the activity.
        activity.tabHost.postResetTabs();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void filePickerAndMicrophoneGoThroughTheActivity() throws Exception {
        MainActivity activity = launch();
        WebView tab = open(activity, AgentType.GPT, 1);
        activity.tabHost.postLoadProfile();
        WebChromeClient chrome = shadowOf(tab).getWebChromeClient();
        // A one-element array lets the chooser callback store its result, since a captured local
        // must be effectively final.
        Uri[][] picked = { null };
        // The params ask for MODE_OPEN_MULTIPLE, which the next check expects to show up as
        // EXTRA_ALLOW_MULTIPLE on the started picker intent.
        assertTrue(chrome.onShowFileChooser(tab, uris -> picked[0] = uris, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        }));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri file = Uri.parse("content://docs/1");
        // A result with one data Uri must reach the page as an array holding just that Uri.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] { file }, picked[0]);

        // Expected answers, in order: video from the service origin is denied, and audio from
        // another origin is denied. Audio from the service origin is denied while the runtime
        // RECORD_AUDIO request is refused, and granted once the app holds it.
        List<String> answers = new ArrayList<>();
        chrome.onPermissionRequest(request(answers, "https://chatgpt.com", PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        chrome.onPermissionRequest(request(answers, "https://evil.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        chrome.onPermissionRequest(request(answers, "https://chatgpt.com", PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        // Answers the runtime request raised by the third call, reusing the request code the
        // activity asked with.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_DENIED });
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        chrome.onPermissionRequest(request(answers, "https://chatgpt.com", PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        // Answers may arrive through posted work, so the test idles until all four are recorded,
        // with a 5_000 limit.
        idleUntil(() -> answers.size() == 4, 5_000);
        assertEquals(List.of("deny", "deny", "deny", "grant"), answers);
    }

    @Test
    public void serverErrorCodesReachTheUserAsPersianText() throws Exception {
        ApiServerStub.start();
        MainActivity activity = launch();
        // The command is nested as {"command":{"command":"ready"}} and sent with a token the stub
        // rejects. The reply must fail, carry the translated "invalid-token" text and set
        // state.status to "error".
        JSONObject reply = activity.conversations.handleRequest(
            new JSONObject().put("command", new JSONObject().put("command", "ready")), "unknown-token", 1);
        assertFalse(reply.getBoolean("success"));
        assertEquals(ErrorMessages.translate("invalid-token"), reply.getString("message"));
        assertEquals("error", reply.getJSONObject("state").getString("status"));
    }

    @Test
    public void onlyTheApiOriginOverHttpsIsTrusted() throws Exception {
        // Host matching ignores case and an explicit 443 passes, while plain http, another port
        // and the parent domain are rejected.
        assertTrue(ApiEndpoint.isTrustedUrl(new URL("https://API.updates.example:443/api/v1/x")));
        assertFalse(ApiEndpoint.isTrustedUrl(new URL("http://api.updates.example/api/v1/x")));
        assertFalse(ApiEndpoint.isTrustedUrl(new URL("https://api.updates.example:8443/api/v1/x")));
        assertFalse(ApiEndpoint.isTrustedUrl(new URL("https://updates.example/api/v1/x")));
    }

    /**
     * Fake request for one resource; grant and deny append to answers so the order of replies can
     * be checked.
     */
    private static PermissionRequest request(List<String> answers, String origin, String resource) {
        return new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return new String[] { resource }; }
            @Override public void grant(String[] resources) { answers.add("grant"); }
            @Override public void deny() { answers.add("deny"); }
        };
    }
}
