/*
 * Polls a server for "library.cleanup.v1" jobs, checks each job's payload, and either lists or
 * deletes the candidate library files before reporting back. start schedules tick on a
 * single-thread executor: the first run comes after 60 seconds, and each later run comes 900
 * seconds after the previous one ends. leaseJob asks for a job, processJob validates it and works
 * through the candidates, and isLeaseRunning sends a heartbeat before any file is touched and
 * again before completing. A volatile generation counter, shared by the caller's thread and the
 * executor thread, lets a run from an earlier schedule stop at its next check.
 */
package com.telnoro.application;

import com.getcapacitor.JSObject;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryCleanupWorker {
    /**
     * Job ids and lease tokens must be 8 to 191 letters, digits, underscores or hyphens after
     * trimming. For example "job_1234" matches but "abc" does not.
     */
    private static final Pattern idPattern = Pattern.compile("^[a-z0-9_-]{8,191}$", Pattern.CASE_INSENSITIVE);
    /**
     * Library file ids have a letter or digit first, followed by up to 190 letters, digits, '.',
     * '_', ':' or '-', so they are 1 to 191 characters in all.
     */
    private static final Pattern libraryFileIdPattern = Pattern.compile("^[a-z0-9][a-z0-9._:-]{0,190}$", Pattern.CASE_INSENSITIVE);

    interface ApiClient {
        Object post(String path, String token, JSONObject body);
    }

    interface LibraryFileDeleter {
        /**
         * ExecutionException and TimeoutException are turned into a failed file by processJob.
         * InterruptedException propagates out and ends the run inside leaseJob's catch.
         */
        DeleteResult deleteLibraryFile(String libraryFileId) throws InterruptedException, ExecutionException, TimeoutException;
    }

    /**
     * Either deleted is true, or statusCode 404 or 410 marks the file as already deleted. Any
     * other code, including the 0 used when the delete throws, counts as failed.
     */
    static final class DeleteResult {
        final boolean deleted;
        final int statusCode;

        DeleteResult(boolean deleted, int statusCode) {
            this.deleted = deleted;
            this.statusCode = statusCode;
        }
    }

    private final ApiClient apiClient;
    private final LibraryFileDeleter fileDeleter;
    /**
     * With a single thread and fixed-delay scheduling, two ticks never run at the same time.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> scheduledTask;
    // Bumped on every start/cancel so that runs from an older schedule stop early.
    private volatile int generation;

    LibraryCleanupWorker(ApiClient apiClient, LibraryFileDeleter fileDeleter) {
        this.apiClient = apiClient;
        this.fileDeleter = fileDeleter;
    }

    void stop() {
        cancelTask();
        // After shutdownNow the executor cannot accept new tasks, so calling start after stop is
        // rejected by the executor.
        executor.shutdownNow();
    }

    void cancelTask() {
        generation++;
        // cancel(false) lets a tick that is already running carry on. The generation bump makes
        // that tick stop at its next generation check instead.
        if (scheduledTask != null) scheduledTask.cancel(false);
        scheduledTask = null;
    }

    void start(String token, int accountId, String workerId) {
        cancelTask();
        // cancelTask has already bumped generation, and this second increment gives the new
        // schedule its own number for the lambda to capture. For example, 3 becomes 4 in
        // cancelTask and this schedule gets 5.
        final int currentGeneration = ++generation;
        scheduledTask = executor.scheduleWithFixedDelay(
            () -> tick(currentGeneration, token, accountId, workerId),
            60L,
            900L,
            TimeUnit.SECONDS
        );
    }

    private void tick(int currentGeneration, String token, int accountId, String workerId) {
        leaseJob(currentGeneration, token, accountId, workerId);
    }

    private void leaseJob(int currentGeneration, String token, int accountId, String workerId) {
        if (currentGeneration != generation) return;
        // Every exception from leasing or processing is swallowed here. An exception escaping a
        // scheduleWithFixedDelay task would cancel all later runs.
        try {
            Object response = apiClient.post(
                "/api/v1/application/jobs/lease",
                token,
                new JSObject()
                    .put("token", token)
                    .put("accountId", accountId)
                    .put("workerId", workerId)
                    .put("capabilities", new JSONArray().put("library.cleanup.v1"))
            );
            // A null response or one that is not a JSONObject is treated the same as having no
            // job.
            JSONObject json = response instanceof JSONObject ? (JSONObject) response : null;
            JSONObject job = json == null ? null : json.optJSONObject("job");
            if (json == null || !json.optBoolean("success", false) || job == null) return;
            processJob(currentGeneration, token, accountId, job);
        } catch (Exception ignored) {}
    }

    private void processJob(int currentGeneration, String token, int accountId, JSONObject job) throws InterruptedException, ExecutionException, TimeoutException {
        String jobId = matchOrNull(job.optString("id", ""), idPattern);
        String leaseToken = matchOrNull(job.optString("leaseToken", ""), idPattern);
        if (!"library.cleanup.v1".equals(job.optString("type", "")) || jobId == null || leaseToken == null) return;

        JSONObject payload = job.optJSONObject("payload");
        JSONObject policy = payload == null ? null : payload.optJSONObject("policy");
        JSONArray candidates = payload == null ? null : payload.optJSONArray("candidates");
        // A payload with the wrong schemaVersion, a missing policy or candidates, or more than 20
        // candidates is dropped without any fail call.
        if (payload == null || payload.optInt("schemaVersion", 0) != 1 || policy == null || candidates == null || candidates.length() > 20) return;

        String mode = policy.optString("mode", "");
        boolean delete = "delete".equals(mode);
        if (!("dry-run".equals(mode) || delete)) return;
        // Delete mode needs both allowDelete true and confirmationVersion 1. Otherwise the job
        // fails as non-retryable with an empty report, and no heartbeat is sent first.
        if (delete && (!policy.optBoolean("allowDelete", false) || policy.optInt("confirmationVersion", 0) != 1)) {
            failJob(token, accountId, jobId, leaseToken, "CLEANUP_NOT_CONFIRMED", false, newReport(mode, candidates));
            return;
        }
        if (!isLeaseRunning(currentGeneration, token, accountId, jobId, leaseToken)) return;

        JSONArray results = new JSONArray();
        int attempted = 0;
        int deleted = 0;
        int alreadyDeleted = 0;
        int failed = 0;
        long freedBytes = 0;
        for (int index = 0; index < candidates.length(); index += 1) {
            // A stale run returns without reporting anything, and files it has already deleted
            // stay deleted.
            if (currentGeneration != generation) return;
            JSONObject candidate = candidates.optJSONObject(index);
            if (candidate == null) continue;
            int recordId = candidate.optInt("recordId", 0);
            String fileId = matchOrNull(candidate.optString("libraryFileId", ""), libraryFileIdPattern);
            String name = candidate.optString("name", "").trim();
            long sizeBytes = candidate.optLong("sizeBytes", -1);
            // Invalid candidates are left out of results but still count in candidateCount. Sizes
            // must lie between 0 and 536870912 bytes, which is 512 MiB.
            if (recordId <= 0 || fileId == null || name.isEmpty() || name.length() > 512 || sizeBytes < 0 || sizeBytes > 512L * 1024 * 1024) continue;
            // In dry-run mode every valid file stays "selected" and all the counters stay at zero.
            String status = "selected";
            if (delete) {
                attempted += 1;
                DeleteResult result;
                // A delete that fails or times out counts as failed, so the job still reports.
                try {
                    result = fileDeleter.deleteLibraryFile(fileId);
                } catch (ExecutionException | TimeoutException error) {
                    result = new DeleteResult(false, 0);
                }
                // For example, a deleted file with sizeBytes 1000 adds 1000 to freedBytes. A
                // result of false with code 410 becomes already-deleted, and a TimeoutException
                // (code 0) becomes failed.
                if (result.deleted) {
                    status = "deleted";
                    deleted += 1;
                    freedBytes += sizeBytes;
                } else if (result.statusCode == 404 || result.statusCode == 410) {
                    status = "already-deleted";
                    alreadyDeleted += 1;
                } else {
                    status = "failed";
                    failed += 1;
                }
            }
            // referenced is true when conversationId or projectId is present and not JSON null,
            // because isNull is true for a missing key.
            results.put(new JSObject()
                .put("recordId", recordId)
                .put("status", status)
                .put("name", name)
                .put("sizeBytes", sizeBytes)
                .put("remoteCreatedAt", limitedText(candidate.optString("remoteCreatedAt", ""), 100))
                .put("referenced", !candidate.isNull("conversationId") || !candidate.isNull("projectId"))
            );
        }

        // selectedBytes is copied from the payload and clamped at zero, not added up from the
        // processed files.
        JSObject report = new JSObject()
            .put("mode", mode)
            .put("files", results)
            .put("candidateCount", candidates.length())
            .put("selectedBytes", Math.max(0L, payload.optLong("selectedBytes", 0)))
            .put("attemptedCount", attempted)
            .put("deletedCount", deleted)
            .put("alreadyDeletedCount", alreadyDeleted)
            .put("failedCount", failed)
            .put("freedBytes", freedBytes);
        // A single failed file makes the whole job fail as retryable with the full report, so
        // completion is never sent.
        if (failed > 0) {
            failJob(token, accountId, jobId, leaseToken, "CHATGPT_LIBRARY_DELETE_FAILED", true, report);
            return;
        }
        // If the lease is no longer running at this point, the run ends with neither a complete
        // nor a fail call.
        if (!isLeaseRunning(currentGeneration, token, accountId, jobId, leaseToken)) return;
        // The completion response is ignored, and any exception thrown here reaches leaseJob's
        // catch.
        apiClient.post(
            "/api/v1/application/jobs/" + jobId + "/complete",
            token,
            new JSObject().put("token", token).put("accountId", accountId).put("leaseToken", leaseToken).put("result", report)
        );
    }

    private boolean isLeaseRunning(int currentGeneration, String token, int accountId, String jobId, String leaseToken) {
        if (currentGeneration != generation) return false;
        Object response = apiClient.post(
            "/api/v1/application/jobs/" + jobId + "/heartbeat",
            token,
            new JSObject().put("token", token).put("accountId", accountId).put("leaseToken", leaseToken)
        );
        JSONObject json = response instanceof JSONObject ? (JSONObject) response : null;
        // Generation is checked again because it may have changed during the network call.
        return currentGeneration == generation && json != null && "running".equals(json.optString("status", ""));
    }

    /**
     * This report has all counts at zero and no files, and it is used when a job is rejected
     * before any work is done.
     */
    private JSONObject newReport(String mode, JSONArray candidates) {
        return new JSObject()
            .put("mode", mode)
            .put("files", new JSONArray())
            .put("candidateCount", candidates.length())
            .put("selectedBytes", 0)
            .put("attemptedCount", 0)
            .put("deletedCount", 0)
            .put("alreadyDeletedCount", 0)
            .put("failedCount", 0)
            .put("freedBytes", 0);
    }

    /**
     * Exceptions are swallowed so that a failed report cannot break the surrounding run, and every
     * call sends the same fixed errorMessage.
     */
    private void failJob(String token, int accountId, String jobId, String leaseToken, String errorCode, boolean retryable, JSONObject result) {
        try {
            apiClient.post(
                "/api/v1/application/jobs/" + jobId + "/fail",
                token,
                new JSObject()
                    .put("token", token)
                    .put("accountId", accountId)
                    .put("leaseToken", leaseToken)
                    .put("retryable", retryable)
                    .put("errorCode", errorCode)
                    .put("errorMessage", "Android library cleanup did not complete")
                    .put("result", result)
            );
        } catch (Exception ignored) {}
    }

    /**
     * The trimmed text is returned on a match, so "  abcdefgh " gives "abcdefgh".
     */
    private static String matchOrNull(String value, Pattern pattern) {
        String text = value.trim();
        return pattern.matcher(text).matches() ? text : null;
    }

    /**
     * Empty or overlong text is sent as JSON null rather than being cut short.
     */
    private static Object limitedText(String value, int max) {
        String text = value.trim();
        return text.isEmpty() || text.length() > max ? JSONObject.NULL : text;
    }
}
