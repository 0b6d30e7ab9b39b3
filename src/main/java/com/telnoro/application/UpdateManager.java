/*
 * Checks a server for a newer build of the app, offers it in a dialog, then downloads the APK,
 * verifies it and installs it through a PackageInstaller session. Network and disk work runs on
 * one single-thread executor, and UI steps are posted back with runOnUiThread. Control passes from
 * startCheck to checkForUpdate, showUpdateDialog, startDownload, downloadApk, promptInstall and
 * finally installViaSession. The volatile flags downloading and cancelled are shared between the
 * UI thread and the worker. pendingApk holds a verified file while the user visits the
 * install-permission settings, until onResume picks it up again.
 */
package com.telnoro.application;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class UpdateManager {
    /**
     * Because there is a single worker thread, a queued check, download or install runs one after
     * another and never in parallel.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * skippedVersions exists only in memory, so a deferred version is offered again once this
     * object is recreated. lastCheckTime throttles the checks that onResume starts.
     */
    private final MainActivity activity; private final Set<String> skippedVersions = new HashSet<>(); private volatile long lastCheckTime; private volatile boolean cancelled; private volatile boolean downloading; private File pendingApk;
    UpdateManager(MainActivity activity) { this.activity = activity; }
    /**
     * When the user returns and permission is now granted, a waiting APK is installed first.
     * Otherwise a check starts once at least six hours (21,600,000 ms) have passed. lastCheckTime
     * starts at 0, so the first onResume calls startCheck. pendingApk is cleared before
     * promptInstall, which sets it again if permission is still missing.
     */
    void onResume() { if (pendingApk != null && canInstallPackages()) { File f = pendingApk; pendingApk = null; promptInstall(f); } else if (System.currentTimeMillis() - lastCheckTime >= 6L * 60L * 60L * 1000L) startCheck(); }
    /**
     * Posting on the decor view runs the delayed check on the UI thread, four seconds after
     * scheduling.
     */
    void scheduleStartCheck() { activity.getWindow().getDecorView().postDelayed(this::startCheck, 4_000); }
    /**
     * The running task is interrupted, and any later execute call is rejected by the executor.
     */
    void shutdown() { executor.shutdownNow(); }
    /**
     * The timestamp is set before the request runs, so a failed check still waits out the six-hour
     * window in onResume.
     */
    private void startCheck() { if (downloading) return; lastCheckTime = System.currentTimeMillis(); executor.execute(this::checkForUpdate); }
    private void checkForUpdate() {
        // A failure, a null result or a deferred version ends quietly. Only a usable update
        // reaches the UI thread.
        try { UpdateInfo update = fetchUpdateInfo(); if (update == null || skippedVersions.contains(update.version)) return; activity.runOnUiThread(()->notifyUpdate(update)); }
        catch (Exception ignored) {}
    }
    private void notifyUpdate(UpdateInfo update) {
        showUpdateDialog(update);
    }
    private void showUpdateDialog(UpdateInfo update) {
        // The check can finish after a download has started or while the activity is finishing,
        // and in that case the dialog is dropped.
        if (downloading || activity.isFinishing()) return;
        // Release notes are appended after a blank line only when they are non-empty.
        String notes = update.releaseNotes.isEmpty() ? "" : "\n\n" + update.releaseNotes;
        // A forced update cannot be dismissed with back or an outside touch.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("\u0646\u0633\u062e\u0647\u0654 \u062c\u062f\u06cc\u062f \u062c\u06cc\u067e\u06cc\u062a\u06cc \u06cc\u0627\u0631").setMessage("\u0646\u0633\u062e\u0647\u0654 " + update.version + " \u0622\u0645\u0627\u062f\u0647 \u0627\u0633\u062a. \u0628\u0631\u0627\u06cc \u062f\u0631\u06cc\u0627\u0641\u062a \u0648 \u0646\u0635\u0628\u060c \u00ab\u062f\u0627\u0646\u0644\u0648\u062f \u0648 \u0646\u0635\u0628\u00bb \u0631\u0627 \u0628\u0632\u0646\u06cc\u062f." + notes).setPositiveButton("\u062f\u0627\u0646\u0644\u0648\u062f \u0648 \u0646\u0635\u0628", (d, w) -> onUpdateConfirmed(update, d, w)).setCancelable(!update.forced);
        // Only optional updates get the negative button, so a forced update can only be confirmed.
        if (!update.forced) builder.setNegativeButton("\u0628\u0639\u062f\u0627\u064b", (d, w) -> onLaterClicked(update, d, w));
        showDialog(builder.create());
    }
    private void onUpdateConfirmed(UpdateInfo update, DialogInterface dialogInterface, int n) {
        startDownload(update);
    }
    private void onLaterClicked(UpdateInfo update, DialogInterface dialogInterface, int n) {
        // Only this exact version string is skipped. Any other version the server returns is still
        // offered.
        skippedVersions.add(update.version);
    }
    private void startDownload(UpdateInfo update) {
        // downloading blocks new checks and update dialogs until success or failure clears it.
        // cancelled is reset so that an earlier cancel cannot abort this download.
        downloading = true; cancelled = false; TextView status = new TextView(activity); status.setText("\u062f\u0631 \u062d\u0627\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u0633\u062e\u0647\u0654 " + update.version + "\u2026"); ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(100);
        // Padding is 20 dp converted to pixels. At density 2.0 this gives 40 px on three sides and
        // 20 px at the bottom.
        LinearLayout content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL); int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density); content.setPadding(pad, pad, pad, pad / 2); content.setGravity(Gravity.CENTER_HORIZONTAL); content.addView(status); content.addView(progress);
        // The dialog is not cancelable, so the negative button is the only way to stop the
        // download. That button just sets a flag for the worker to read.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("\u062f\u0631\u06cc\u0627\u0641\u062a \u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc").setView(content).setCancelable(false).setNegativeButton("\u0644\u063a\u0648", (d,w)->cancelDownload(d,w)).create(); showDialog(dialog);
        // These views are passed to the worker, which touches them only through runOnUiThread.
        executor.execute(()->downloadInBackground(update, progress, status, dialog));
    }
    private void cancelDownload(DialogInterface dialogInterface, int n) {
        // The download loop reads this flag once per chunk and then throws. onDownloadFailed then
        // skips the error dialog.
        cancelled = true;
    }
    private void downloadInBackground(UpdateInfo update, ProgressBar progress, TextView status, AlertDialog dialog) {
        // Progress callbacks arrive on the worker thread, so updateProgress reposts them to the
        // UI. Any exception, including cancellation, leads to onDownloadFailed.
        try { File apk = downloadApk(update, p -> updateProgress(progress, status, update, p)); activity.runOnUiThread(()->onDownloadSuccess(dialog, apk)); }
        catch (Exception ignored) { activity.runOnUiThread(()->onDownloadFailed(dialog)); }
    }
    private void updateProgress(ProgressBar progress, TextView status, UpdateInfo update, int p) {
        // The percent is formatted with the fa locale, which decides which digits are shown.
        activity.runOnUiThread(()->{progress.setProgress(p); status.setText("\u062f\u0631 \u062d\u0627\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u0633\u062e\u0647\u0654 " + update.version + "\u2026 " + String.format(new Locale("fa"), "%d", p) + "\u066a");});
    }
    private void onDownloadSuccess(AlertDialog dialog, File apk) {
        // downloading is cleared before promptInstall, so checks can run again while the install
        // is pending.
        dialog.dismiss(); downloading = false; promptInstall(apk);
    }
    private void onDownloadFailed(AlertDialog dialog) {
        // A cancelled download closes without a message. Every other failure, including a checksum
        // mismatch, shows an error dialog.
        dialog.dismiss(); downloading = false; if (!cancelled) showDialog(new AlertDialog.Builder(activity).setTitle("\u062f\u0631\u06cc\u0627\u0641\u062a \u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0646\u0627\u0645\u0648\u0641\u0642 \u0628\u0648\u062f").setMessage("\u0641\u0627\u06cc\u0644 \u0646\u0633\u062e\u0647\u0654 \u062c\u062f\u06cc\u062f \u062f\u0631\u06cc\u0627\u0641\u062a \u06cc\u0627 \u062a\u0623\u06cc\u06cc\u062f \u0646\u0634\u062f. \u0628\u0639\u062f\u0627\u064b \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f.").setPositiveButton("\u0628\u0627\u0634\u0647", null).create());
    }
    private void promptInstall(File apk) {
        // Without install permission the file is kept in pendingApk and the user is offered the
        // settings screen, and onResume retries afterwards. The negative button drops the stored
        // file.
        if (!canInstallPackages()) { pendingApk = apk; showDialog(new AlertDialog.Builder(activity).setTitle("\u0627\u062c\u0627\u0632\u0647\u0654 \u0646\u0635\u0628 \u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc").setMessage("\u0628\u0631\u0627\u06cc \u0646\u0635\u0628 \u0646\u0633\u062e\u0647\u0654 \u062c\u062f\u06cc\u062f\u060c \u062f\u0631 \u0635\u0641\u062d\u0647\u0654 \u0628\u0639\u062f \u00ab\u0627\u062c\u0627\u0632\u0647 \u0627\u0632 \u0627\u06cc\u0646 \u0645\u0646\u0628\u0639\u00bb \u0631\u0627 \u0628\u0631\u0627\u06cc \u062c\u06cc\u067e\u06cc\u062a\u06cc \u06cc\u0627\u0631 \u0631\u0648\u0634\u0646 \u06a9\u0646\u06cc\u062f \u0648 \u0628\u0631\u06af\u0631\u062f\u06cc\u062f.").setPositiveButton("\u062a\u0646\u0638\u06cc\u0645\u0627\u062a", (d,w)->openUnknownSourcesSettings(d,w)).setNegativeButton("\u0628\u0639\u062f\u0627\u064b", (d,w)->clearPendingApk(d,w)).create()); return; }
        // Copying the APK into the session is disk I/O, so it runs on the worker.
        executor.execute(()->installOrFail(apk));
    }
    private void openUnknownSourcesSettings(DialogInterface dialogInterface, int n) {
        // This path is reached only when canInstallPackages is false, which happens only on
        // Android 8.0 and later, where this per-app settings action exists.
        activity.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
    }
    private void clearPendingApk(DialogInterface dialogInterface, int n) {
        pendingApk = null;
    }
    private void installOrFail(File apk) {
        // Only failures up to commit are caught here. The install outcome arrives later through
        // the committed PendingIntent.
        try { installViaSession(apk); }
        catch (Exception ignored) { activity.runOnUiThread(this::showInstallFailed); }
    }
    void showInstallFailed() {
        showDialog(new AlertDialog.Builder(activity).setTitle("\u0646\u0635\u0628 \u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0646\u0627\u0645\u0648\u0641\u0642 \u0628\u0648\u062f").setMessage("\u0646\u0635\u0628 \u0646\u0633\u062e\u0647\u0654 \u062c\u062f\u06cc\u062f \u0634\u0631\u0648\u0639 \u0646\u0634\u062f. \u0628\u0639\u062f\u0627\u064b \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f.").setPositiveButton("\u0628\u0627\u0634\u0647", null).create());
    }
    private void installViaSession(File apk) throws IOException {
        // The session is a full install tied to this app's own package name.
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller(); PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL); params.setAppPackageName(activity.getPackageName());
        // From Android 12 the session asks to skip the user confirmation step. The system still
        // decides whether it can.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        // The APK streams are closed before the session is committed. A failed write abandons it.
        int sessionId = installer.createSession(params); try (PackageInstaller.Session session = installer.openSession(sessionId)) { try (InputStream input = new FileInputStream(apk); OutputStream output = session.openWrite("base.apk", 0, apk.length())) { byte[] buffer = new byte[65536]; int bytes; while ((bytes = input.read(buffer)) >= 0) output.write(buffer, 0, bytes); session.fsync(output); } catch (IOException e) { session.abandon(); throw e; } Intent callback = new Intent(activity, UpdateInstallReceiver.class); int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0); PendingIntent pi = PendingIntent.getBroadcast(activity, sessionId, callback, flags); UpdateInstallReceiver.prepare(activity); session.commit(pi.getIntentSender()); }
    }
    private static String getAbiName() {
        // Only the first, preferred ABI is read. For example, arm64-v8a gives ARM64 and x86_64
        // gives X64, while armeabi-v7a, x86 or an empty list give UNIVERSAL.
        String abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0].toLowerCase(Locale.US) : ""; if (abi.contains("arm64")) return "ARM64"; if (abi.contains("x86_64")) return "X64"; return "UNIVERSAL";
    }
    private boolean canInstallPackages() {
        // Before Android 8.0 there is no per-app install permission, so this returns true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls();
    }
    private void showDialog(AlertDialog dialog) {
        // Every dialog opened by this class is switched to right-to-left layout when it is shown,
        // once its window exists.
        dialog.setOnShowListener(d -> { if (dialog.getWindow() != null) dialog.getWindow().getDecorView().setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);});dialog.show();
    }
    private UpdateInfo fetchUpdateInfo() throws IOException, JSONException, PackageManager.NameNotFoundException {
        // The request sends fixed product, channel and platform values, the ABI bucket and the
        // installed versionName as UTF-8 JSON, with its exact byte count as the fixed length. An
        // untrusted URL or any non-200 status, including an unfollowed 3xx redirect, gives null.
        // The body is limited to 65,536 bytes, and invalid JSON throws, which checkForUpdate
        // swallows.
        JSONObject request = new JSONObject(); request.put("product", "ANDROID"); request.put("channel", "STABLE"); request.put("platform", "ANDROID"); request.put("architecture", getAbiName()); request.put("currentVersion", activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName); URL url = new URL(ApiEndpoint.getBaseUrl() + "/api/v1/application/updates/check"); if (!ApiEndpoint.isTrustedUrl(url)) return null; HttpURLConnection connection = (HttpURLConnection) url.openConnection(); try { connection.setRequestMethod("POST"); connection.setConnectTimeout(20_000); connection.setReadTimeout(20_000); connection.setInstanceFollowRedirects(false); connection.setRequestProperty("Accept","application/json"); connection.setRequestProperty("Content-Type","application/json"); byte[] bytes=request.toString().getBytes(StandardCharsets.UTF_8); connection.setDoOutput(true); connection.setFixedLengthStreamingMode(bytes.length); try(OutputStream out=connection.getOutputStream()){out.write(bytes);} if (connection.getResponseCode()!=200) return null; return UpdateInfo.parse(new JSONObject(readLimited(connection.getInputStream(),65_536))); } finally { connection.disconnect(); }
    }
    /**
     * Old files in the updates directory are deleted first. Characters other than letters, digits
     * and . + _ - become underscores, so version 1.2.3 gives telnoro-1.2.3.apk. The cap is 300 MiB
     * (314,572,800 bytes). It is checked once against the declared size and again on the running
     * count of every chunk. A positive downloadSizeBytes overrides Content-Length. If neither
     * value is positive, no progress is reported. The listener fires only when the percent
     * changes, for example 150 MiB of 300 MiB gives 50. The file is returned only if its SHA-256
     * matches, and every failure deletes it.
     */
    private File downloadApk(UpdateInfo update, ProgressListener listener) throws IOException, InterruptedException, NoSuchAlgorithmException { long max=300L*1024L*1024L; URL url=new URL(update.downloadUrl); if(!ApiEndpoint.isTrustedUrl(url)) throw new SecurityException("Untrusted update origin"); File dir=new File(activity.getCacheDir(),"updates"); if(!dir.isDirectory()&&!dir.mkdirs()) throw new IllegalStateException("No update directory"); File[] old=dir.listFiles(); if(old!=null) for(File f:old)f.delete(); File target=new File(dir,"telnoro-"+update.version.replaceAll("[^0-9A-Za-z.+_-]","_")+".apk"); HttpURLConnection connection=(HttpURLConnection) url.openConnection(); try { connection.setConnectTimeout(20_000); connection.setReadTimeout(20_000); connection.setInstanceFollowRedirects(false); if(connection.getResponseCode()!=200) throw new IllegalStateException("Download failed"); long total=connection.getContentLengthLong(); if(update.sizeBytes>0)total=update.sizeBytes; if(total>max) throw new IllegalStateException("Update too large"); MessageDigest digest=MessageDigest.getInstance("SHA-256"); try(InputStream in=connection.getInputStream(); OutputStream out=new FileOutputStream(target)){ byte[] buffer=new byte[65536]; int read; long done=0; int last=-1; while((read=in.read(buffer))>=0){ if(cancelled) throw new InterruptedException("Cancelled"); done+=read; if(done>max) throw new IllegalStateException("Update too large"); digest.update(buffer,0,read); out.write(buffer,0,read); if(total>0){int p=(int)Math.min(100L,done*100L/total); if(p!=last){listener.onProgress(p);last=p;} }} } if(!toHex(digest.digest()).equalsIgnoreCase(update.sha256)){target.delete(); throw new SecurityException("Update checksum mismatch");} return target; } catch(Exception e){target.delete();throw e;} finally { connection.disconnect(); } }
    /**
     * Receives whole percents from 0 to 100 on the download thread.
     */
    private interface ProgressListener { void onProgress(int percent); }
    /**
     * The size is checked before each write, so a body of exactly max bytes is accepted and one
     * byte more throws. The result is decoded as UTF-8.
     */
    private static String readLimited(InputStream in,int max) throws IOException { ByteArrayOutputStream out=new ByteArrayOutputStream(); byte[] buffer=new byte[8192]; int read; while((read=in.read(buffer))>=0){if(out.size()+read>max) throw new IllegalStateException("Response too large"); out.write(buffer,0,read);} return out.toString("UTF-8"); }
    /**
     * Each byte becomes two lowercase hex digits, so a SHA-256 digest gives 64 characters, which
     * are compared with the server hash ignoring case.
     */
    private static String toHex(byte[] data){StringBuilder s=new StringBuilder(data.length*2); for(byte b:data) s.append(String.format(Locale.US,"%02x",b)); return s.toString();}
    /**
     * parse returns null unless state is UPDATE_AVAILABLE, updateMode is present and not NONE, the
     * version looks like 1.2.3, the URL is non-empty and the hash is 64 hex digits. Only FORCED
     * makes an update mandatory. Notes are trimmed and cut to 2,000 characters, and a missing size
     * becomes 0, so downloadApk falls back to Content-Length.
     */
    private static final class UpdateInfo { final String version; final boolean forced; final String downloadUrl; final String sha256; final long sizeBytes; final String releaseNotes; private UpdateInfo(String v,boolean f,String u,String h,long s,String n){version=v;forced=f;downloadUrl=u;sha256=h;sizeBytes=s;releaseNotes=n;} static UpdateInfo parse(JSONObject o){String mode=o.optString("updateMode","NONE"),v=o.optString("targetVersion",""),url=o.optString("downloadUrl",""),hash=o.optString("downloadSha256",""); if(!"UPDATE_AVAILABLE".equals(o.optString("state"))||"NONE".equals(mode)||!v.matches("^\\d+\\.\\d+\\.\\d+$")||url.isEmpty()||!hash.matches("^[a-fA-F0-9]{64}$")) return null; String n=o.isNull("releaseNotesFa")?"":o.optString("releaseNotesFa","").trim(); if(n.length()>2_000)n=n.substring(0,2_000); return new UpdateInfo(v,"FORCED".equals(mode),url,hash,o.optLong("downloadSizeBytes",0),n);}}
}
