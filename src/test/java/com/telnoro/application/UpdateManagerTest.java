/*
 * Robolectric tests for the update flow against ApiServerStub. A release on the stub is offered in
 * a dialog when MainActivity launches. Accepting it downloads the file into the cache, checks it
 * and hands it to PackageInstaller, whose result broadcasts go to UpdateInstallReceiver. Dialogs
 * are tracked through ShadowDialog, and nextDialog waits for one that is a different object from
 * the last seen, so each step is found by identity.
 */
package com.telnoro.application;

import static com.telnoro.application.AppHarness.idleUntil;
import static com.telnoro.application.AppHarness.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.telnoro.application.stubs.ApiServerStub;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private ApiServerStub api;

    /**
     * Before each test: a fresh stub server, and the app marked as allowed to request package
     * installs so the flow can reach PackageInstaller.
     */
    @Before
    public void startApi() throws Exception {
        api = ApiServerStub.start();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @Test
    public void anUpdateIsOfferedDownloadedVerifiedAndInstalled() throws Exception {
        byte[] apk = "PK new version".getBytes("UTF-8");
        api.release("1.4.0", "OPTIONAL", "  notes  ", apk);
        MainActivity activity = launch();
        AlertDialog offer = nextDialog(null);
        assertTrue(shadowOf(offer).isCancelable());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        idleUntil(() -> !installer.getAllSessions().isEmpty(), 20_000);
        // The download must land byte for byte in updates/telnoro-1.4.0.apk under the cache
        // directory, named after the released version.
        assertArrayEquals(apk, Files.readAllBytes(new File(activity.getCacheDir(), "updates/telnoro-1.4.0.apk").toPath()));
        assertEquals(activity.getPackageName(), installer.getAllSessions().get(0).getAppPackageName());

        // The session's commit answers without a status; then the installer reports a failure.
        idleUntil(() -> !shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty(), 20_000);
        // Kept so the failure dialog can be told apart from the progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        activity.sendBroadcast(new Intent(activity, UpdateInstallReceiver.class)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
        AlertDialog failed = nextDialog(progress);
        // The failure dialog, like the forced offer below, has an empty negative button label.
        assertEquals(0, failed.getButton(DialogInterface.BUTTON_NEGATIVE).getText().length());

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        activity.sendBroadcast(new Intent(activity, UpdateInstallReceiver.class)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm));
        // Idles the main looper so the receiver's posted work runs; the confirm intent carried in
        // EXTRA_INTENT must then be the one started.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(confirm.getAction(), shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void aForcedUpdateCannotBeDismissed() throws Exception {
        api.release("2.0.0", "FORCED", "", new byte[] { 1 });
        launch();
        AlertDialog offer = nextDialog(null);
        assertFalse(shadowOf(offer).isCancelable());
        assertEquals(0, offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText().length());
    }

    @Test
    public void theCheckReportsTheInstalledVersionSoItIsNotOfferedAgain() throws Exception {
        api.release("1.4.0", "FORCED", "", new byte[] { 1 });
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // Sets 1.4.0 as the installed version before launch and expects the check request to carry
        // it to the stub.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(packageName).versionName = "1.4.0";
        launch();
        idleUntil(() -> api.checkedVersion != null, 20_000);
        assertEquals("1.4.0", api.checkedVersion);
    }

    @Test
    public void aChecksumMismatchOrAnOversizedUpdateFailsAndACancelEndsSilently() throws Exception {
        // A 4 MiB release whose array has its first byte changed after release is expected to fail
        // after download.
        byte[] apk = new byte[4 * 1024 * 1024];
        api.release("1.5.0", "OPTIONAL", "", apk);
        apk[0] = 1;
        assertFailsAfterDownload();
        // One byte past 300 MiB, which is also expected to fail after download.
        api.release("1.6.0", "OPTIONAL", "", new byte[300 * 1024 * 1024 + 1]);
        assertFailsAfterDownload();

        api.release("1.7.0", "OPTIONAL", "", new byte[64 * 1024 * 1024]);
        Dialog before = ShadowDialog.getLatestDialog();
        MainActivity activity = launch();
        nextDialog(before).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After the dialog closes, the sleep and idle let late work finish; the cancel must leave
        // no installer session and show no new dialog.
        idleUntil(() -> !progress.isShowing(), 20_000);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    /**
     * Launches, accepts the offer, expects a failure dialog and an empty updates cache directory,
     * then finishes the activity.
     */
    private static void assertFailsAfterDownload() throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        MainActivity activity = launch();
        nextDialog(before).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Passes the latest dialog so the wait skips any dialog already showing after the click.
        AlertDialog failed = nextDialog(ShadowDialog.getLatestDialog());
        assertEquals(0, failed.getButton(DialogInterface.BUTTON_NEGATIVE).getText().length());
        assertEquals(0, new File(activity.getCacheDir(), "updates").list().length);
        activity.finish();
    }

    /** Waits for a dialog other than the one given to show, and returns it. */
    private static AlertDialog nextDialog(Dialog previous) throws Exception {
        // Needs some dialog that is a different object from previous and is showing, with a wait
        // limit of 30_000.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != previous
            && ShadowDialog.getLatestDialog().isShowing(), 30_000);
        // If the wait ended with previous still the latest dialog, the test fails here instead of
        // returning it.
        assertNotSame(previous, ShadowDialog.getLatestDialog());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
