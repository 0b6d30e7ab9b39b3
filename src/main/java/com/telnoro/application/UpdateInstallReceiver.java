package com.telnoro.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.lang.ref.WeakReference;

/**
 * Takes the status of the PackageInstaller session that UpdateManager commits. When the user has
 * to approve, the system's confirmation screen is started; a failure is shown with UpdateManager's
 * install-failed dialog; success, or an intent that carries no status, needs nothing, as the new
 * version replaces the app.
 */
public final class UpdateInstallReceiver extends BroadcastReceiver {
    /**
     * Weak, so the receiver never keeps a destroyed activity alive.
     */
    private static volatile WeakReference<MainActivity> activity = new WeakReference<>(null);

    static void prepare(MainActivity current) {
        activity = new WeakReference<>(current);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status counts as success, which needs nothing.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // NEW_TASK is needed to start an activity from a receiver's context.
            if (confirm != null) context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        MainActivity current = activity.get();
        // No dialog when the activity is gone or finishing.
        if (status != PackageInstaller.STATUS_SUCCESS && current != null && !current.isFinishing()) {
            current.updateManager.showInstallFailed();
        }
    }
}
