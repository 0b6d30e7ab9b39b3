/*
 * Runs four LibraryCleanupWorkers at once, each on its own stub account holding a single
 * library.cleanup.v1 job. The activity's worker deletes through the ChatGPT tab, whose page is
 * played by the polling loop; the other three get deleters that either fail the test if called or
 * return fixed results. Once every account has one report, each job's outcome, file statuses and
 * error codes are checked.
 */
package com.telnoro.application;

import static com.telnoro.application.AppHarness.activeTabId;
import static com.telnoro.application.AppHarness.detail;
import static com.telnoro.application.AppHarness.idleUntil;
import static com.telnoro.application.AppHarness.launch;
import static com.telnoro.application.AppHarness.open;
import static com.telnoro.application.AppHarness.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.telnoro.application.stubs.ApiServerStub;
import com.telnoro.application.stubs.ShadowWebViewCompat;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryCleanupWorkerTest {
    /** The first run comes a minute after start, so every case runs at once, each on its own account. */
    @Test
    public void cleanupJobsDeleteThroughThePageAndReportEachOutcome() throws Exception {
        ApiServerStub api = ApiServerStub.start();
        MainActivity activity = launch();
        WebView tab = open(activity, AgentType.GPT, 1);
        // The tab is marked ready before the worker starts, so it is ready when deletes are
        // dispatched into it.
        activity.tabHost.postMarkTabReady(activeTabId(activity));
        // Four candidates, one with the id ../file; the report lists files only for the three
        // plain ids.
        ApiServerStub.Account page = account(api, "page", "delete", true,
            candidate(1, "file-1", 10), candidate(2, "file-2", 20), candidate(3, "file-3", 30), candidate(4, "../file", 40));
        // This deleter throws if called, so the dry-run job may only select files.
        ApiServerStub.Account dryRun = account(api, "dry-run", "dry-run", false, candidate(1, "file-1", 10));
        // Delete mode without allowDelete must be refused before any delete happens.
        ApiServerStub.Account unconfirmed = account(api, "unconfirmed", "delete", false, candidate(1, "file-1", 10));
        // Its deleter reports file-1 deleted and file-2 not deleted with status 500.
        ApiServerStub.Account failing = account(api, "failing", "delete", true, candidate(1, "file-1", 10), candidate(2, "file-2", 20));
        // Arguments are the account token, the number the account was created with, and a worker
        // id.
        activity.cleanupWorker.start("page", 1, "worker-page");
        LibraryCleanupWorker[] workers = {
            new LibraryCleanupWorker(activity.api, fileId -> { throw new AssertionError("dry run deleted " + fileId); }),
            new LibraryCleanupWorker(activity.api, fileId -> { throw new AssertionError("unconfirmed delete of " + fileId); }),
            new LibraryCleanupWorker(activity.api, fileId -> new LibraryCleanupWorker.DeleteResult("file-1".equals(fileId), 500)),
        };
        workers[0].start("dry-run", 1, "worker-dry");
        workers[1].start("unconfirmed", 1, "worker-unconfirmed");
        workers[2].start("failing", 1, "worker-failing");

        // Plays the page: each delete that reaches the tab is answered through telnoroAndroidHost.
        Set<String> answered = new HashSet<>();
        // Each new script that reached the tab with the library-delete event is answered once; the
        // set, keyed by script text, stops a second answer while the same script is still the last
        // one evaluated.
        idleUntil(() -> {
            String script = shadowOf(tab).getLastEvaluatedJavascript();
            try {
                if (script != null && script.contains("telnoro:android-library-delete") && answered.add(script)) {
                    JSONObject request = detail(script);
                    // file-2 gets 404 so it is reported as already-deleted; every other file gets
                    // 204.
                    int status = "file-2".equals(request.getString("libraryFileId")) ? 404 : 204;
                    ShadowWebViewCompat.postMessage(tab, "https://chatgpt.com", new JSONObject().put("type", "library-delete-result")
                        .put("requestId", request.getString("requestId")).put("deleted", status == 204).put("status", status).toString());
                }
            } catch (Exception error) {
                throw new AssertionError(error);
            }
            // Done once the four accounts hold one report each; the long limit leaves room for the
            // delayed first run.
            return page.reports.size() + dryRun.reports.size() + unconfirmed.reports.size() + failing.reports.size() == 4;
        }, 90_000);
        for (LibraryCleanupWorker worker : workers) worker.stop();

        JSONObject report = page.reports.get("job-page").getJSONObject("result");
        assertEquals("complete", page.reports.get("job-page").getString("outcome"));
        assertEquals("[deleted, already-deleted, deleted]", values(report.getJSONArray("files"), "status"));
        // candidateCount counts all four, while freedBytes is 10 + 30 = 40: only file-1 and file-3
        // were deleted, and the already-deleted file-2 frees nothing.
        assertEquals(4, report.getInt("candidateCount"));
        assertEquals(40, report.getLong("freedBytes"));
        // A completed job is gone from the account's queue.
        assertTrue(page.jobs.isEmpty());

        assertEquals("complete", dryRun.reports.get("job-dry-run").getString("outcome"));
        assertEquals("[selected]", values(dryRun.reports.get("job-dry-run").getJSONObject("result").getJSONArray("files"), "status"));

        JSONObject refused = unconfirmed.reports.get("job-unconfirmed");
        assertEquals("CLEANUP_NOT_CONFIRMED", refused.getString("errorCode"));
        assertFalse(refused.getBoolean("retryable"));

        JSONObject failed = failing.reports.get("job-failing");
        assertEquals("CHATGPT_LIBRARY_DELETE_FAILED", failed.getString("errorCode"));
        // A failed delete is retryable, unlike the missing confirmation above.
        assertTrue(failed.getBoolean("retryable"));
        assertEquals("[deleted, failed]", values(failed.getJSONObject("result").getJSONArray("files"), "status"));
        // The failed job stays queued but without its lease token.
        assertFalse(failing.jobs.get(0).has("leaseToken"));
    }

    private static ApiServerStub.Account account(ApiServerStub api, String token, String mode, boolean allowDelete,
            JSONObject... candidates) throws Exception {
        ApiServerStub.Account account = api.account(token, 1);
        // Every policy carries confirmationVersion 1; mode and allowDelete decide which path each
        // worker takes.
        JSONObject policy = new JSONObject().put("mode", mode).put("allowDelete", allowDelete).put("confirmationVersion", 1);
        account.jobs.add(new JSONObject().put("id", "job-" + token).put("type", "library.cleanup.v1").put("payload",
            new JSONObject().put("schemaVersion", 1).put("policy", policy).put("candidates", new JSONArray(candidates))));
        return account;
    }

    private static JSONObject candidate(int recordId, String fileId, long size) throws Exception {
        return new JSONObject().put("recordId", recordId).put("libraryFileId", fileId).put("name", fileId + ".png")
            .put("sizeBytes", size);
    }

}
