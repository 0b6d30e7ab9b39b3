/*
 * Builds every native part in onCreate and routes their traffic. Tabs post messages into
 * onFileDownload, which saves downloads on the background executor, completes waiting library
 * deletes, or forwards the rest to the anchor page through onEvent. The file chooser and
 * microphone permission keep one pending WebView callback each, answered from the registered
 * result launchers. deleteLibraryFile and onFileDownload share pendingDeletes: the first registers
 * a future under a fresh request id and blocks, and the second completes it when the tab's page
 * answers.
 */
package com.telnoro.application;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's one screen: the anchor WebView, which holds the web UI, inside a CoordinatorLayout that
 * ProviderTabHost lays the provider tabs into. Creates every native part and joins them; the web UI
 * drives them and hears back through the events dispatched into the anchor page.
 */
public class MainActivity extends AppCompatActivity implements ProviderTabHost.EventSink,
    ProviderTabHost.FileDownloadSink, LibraryCleanupWorker.LibraryFileDeleter {
    /**
     * How long deleteLibraryFile waits for the page's answer before a TimeoutException reaches its
     * caller.
     */
    private static final long LIBRARY_DELETE_TIMEOUT_SECONDS = 60;

    /**
     * One thread, so proxy confirmations and download saves run one at a time in submission order;
     * shutdownNow in onDestroy drops whatever is still queued.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    /**
     * Holds an entry only while deleteLibraryFile is waiting; a result that arrives after the
     * timeout, or with an unknown id, finds nothing and is dropped.
     */
    private final Map<String, CompletableFuture<LibraryCleanupWorker.DeleteResult>> pendingDeletes = new ConcurrentHashMap<>();
    private ValueCallback<Uri[]> fileCallback;
    private ValueCallback<Boolean> audioCallback;
    /**
     * Registered as a field initializer, since result launchers must be registered before the
     * activity starts; deliverFiles answers the saved callback.
     */
    private final ActivityResultLauncher<Intent> filePicker = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> deliverFiles(result.getResultCode(), result.getData())
    );
    private final ActivityResultLauncher<String> audioPermission = registerForActivityResult(
        new ActivityResultContracts.RequestPermission(),
        granted -> {
            // Cleared before the call, so a new request made from inside the callback is not wiped
            // out afterwards.
            ValueCallback<Boolean> callback = audioCallback;
            audioCallback = null;
            if (callback != null) callback.onReceiveValue(granted);
        }
    );

    WebView anchor;
    ProxyManager proxyManager;
    ProviderTabHost tabHost;
    UpdateManager updateManager;
    HttpApiClient api;
    ConversationSyncHandler conversations;
    LibraryCleanupWorker cleanupWorker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        anchor = findViewById(R.id.anchor);
        // Needed by onEvent, which reaches the page by evaluating a script in it.
        anchor.getSettings().setJavaScriptEnabled(true);
        // ProxyController confirms on this executor while the caller waits for it.
        proxyManager = new ProxyManager(background);
        // Built after proxyManager, which it is given; the activity is passed as both its event
        // sink and its message sink, so tab events and posts come back here.
        tabHost = new ProviderTabHost(this, anchor, this, proxyManager, this);
        updateManager = new UpdateManager(this);
        api = new HttpApiClient();
        // Conversation requests go out through the same HTTP client, with their state kept in a
        // private preferences file.
        conversations = new ConversationSyncHandler(getSharedPreferences("telnoro_privacy", MODE_PRIVATE), api::post);
        // Passing this as the deleter routes every library delete through deleteLibraryFile and
        // the ChatGPT tab.
        cleanupWorker = new LibraryCleanupWorker(api, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateManager.onResume();
    }

    @Override
    protected void onDestroy() {
        // The updater and cleanup worker are stopped before the executor is shut down; shutdownNow
        // also interrupts a save that is running.
        updateManager.shutdown();
        cleanupWorker.stop();
        background.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the current tab's history; the default handling runs only when the tab
        // has nowhere to go back to.
        if (!tabHost.goBackIfPossible()) super.onBackPressed();
    }

    /**
     * The callback gets the chosen files, or null when the picker is cancelled or replaced.
     */
    void pickFiles(Intent picker, ValueCallback<Uri[]> callback) {
        // The replaced chooser's callback is answered with null so it is not left without an
        // answer.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = callback;
        filePicker.launch(picker);
    }

    void requestAudioPermission(ValueCallback<Boolean> callback) {
        audioCallback = callback;
        audioPermission.launch(Manifest.permission.RECORD_AUDIO);
    }

    private void deliverFiles(int resultCode, Intent data) {
        ValueCallback<Uri[]> callback = fileCallback;
        fileCallback = null;
        if (callback == null) return;
        Uri[] files = null;
        // Several picked files arrive as ClipData and are checked first, so three files give an
        // array of three Uris. A single file comes through getData, and a cancel or empty result
        // leaves files null.
        if (resultCode == Activity.RESULT_OK && data != null && data.getClipData() != null) {
            files = new Uri[data.getClipData().getItemCount()];
            for (int index = 0; index < files.length; index++) files[index] = data.getClipData().getItemAt(index).getUri();
        } else if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            files = new Uri[] { data.getData() };
        }
        callback.onReceiveValue(files);
    }

    /**
     * Hands the event to the anchor page as the detail (JSON text) of a DOM CustomEvent.
     */
    @Override
    public void onEvent(JSObject event) {
        // JSONObject.quote turns the event's JSON text into a JavaScript string literal, so detail
        // is a string the page must parse; AppHarness.detail undoes this same wrapping.
        String script = "window.dispatchEvent(new CustomEvent('telnoro:android-provider-event',{detail:"
            + JSONObject.quote(event.toString())
            + "}));";
        // evaluateJavascript must run on the UI thread, and saveDownload calls onEvent from the
        // background executor.
        runOnUiThread(() -> anchor.evaluateJavascript(script, null));
    }

    /**
     * A message that a tab posted through telnoroAndroidHost: a download's data or error,
     * a library delete's result, or anything else for the web UI, which answers it.
     */
    @Override
    public void onFileDownload(String jsonPayload, String sourceOrigin, int tabId) {
        JSONObject message;
        try {
            message = new JSONObject(jsonPayload);
        } catch (JSONException error) {
            // A payload that is not a JSON object is dropped without any event.
            return;
        }
        String type = message.optString("type", "");
        if ("download-data".equals(type)) {
            // Decoding and saving run off the UI thread; the outcome comes back as a
            // download-saved or download-failed event.
            background.execute(() -> saveDownload(message));
        } else if ("download-error".equals(type)) {
            onEvent(new JSObject().put("type", "download-failed").put("message", message.optString("message", "")));
        } else if ("library-delete-result".equals(type)) {
            // A missing requestId looks up the empty string, which deleteLibraryFile never uses,
            // so such a result is ignored.
            CompletableFuture<LibraryCleanupWorker.DeleteResult> pending = pendingDeletes.get(message.optString("requestId", ""));
            if (pending != null) {
                // Missing fields read as not deleted with status 0.
                pending.complete(new LibraryCleanupWorker.DeleteResult(message.optBoolean("deleted", false), message.optInt("status", 0)));
            }
        } else {
            // Any other type reaches the web UI together with the id of the tab that posted it.
            onEvent(new JSObject().put("type", "provider-message").put("tabId", tabId).put("message", message));
        }
    }

    private void saveDownload(JSONObject message) {
        try {
            // Name and MIME type have defaults; the event reports the name MediaSaver returns
            // rather than the requested one.
            byte[] data = Base64.decode(message.optString("data", ""), Base64.DEFAULT);
            String name = MediaSaver.saveFile(this, data, message.optString("name", "telnoro-download"),
                message.optString("mime", "application/octet-stream"));
            onEvent(new JSObject().put("type", "download-saved").put("name", name));
        } catch (Exception error) {
            onEvent(new JSObject().put("type", "download-failed").put("message", "ذخیره فایل ممکن نشد."));
        }
    }

    /**
     * Sends the delete into the active ChatGPT tab, whose page deletes the file with its own
     * session, and waits for the page's "library-delete-result".
     */
    @Override
    public LibraryCleanupWorker.DeleteResult deleteLibraryFile(String libraryFileId)
        throws InterruptedException, ExecutionException, TimeoutException {
        String requestId = UUID.randomUUID().toString();
        CompletableFuture<LibraryCleanupWorker.DeleteResult> result = new CompletableFuture<>();
        // Registered before the tab is told, so an answer that comes back quickly still finds its
        // future.
        pendingDeletes.put(requestId, result);
        try {
            tabHost.postDispatchLibraryDelete(requestId, libraryFileId);
            // Blocks the calling thread up to the timeout; TimeoutException, ExecutionException
            // and InterruptedException pass to the caller.
            return result.get(LIBRARY_DELETE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } finally {
            // Removed on every exit, whether success, timeout or interrupt, so the map never keeps
            // an abandoned future.
            pendingDeletes.remove(requestId);
        }
    }
}
