/*
 * Turns PackageInstaller status broadcasts for ObratixAndroid's session into its install state: a
 * pending confirmation opens the installer's dialog, and any other status ends the install.
 */
package com.obratix.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/**
 * Status callback for ObratixAndroid's PackageInstaller session.
 */
public final class ObratixInstallReceiver extends BroadcastReceiver {

    static final String ACTION = "com.obratix.game.INSTALL_STATUS";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())) return;
        // A missing status extra counts as failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The user must confirm the install; show the installer's dialog.
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm == null) { ObratixAndroid.installEnded(false); return; }
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(confirm);
                // Runs only if the dialog actually started, so installState() watches for focus
                // and a progress stall only then.
                ObratixAndroid.installAsked();
            } catch (RuntimeException ex) { ObratixAndroid.installEnded(false); }
        } else {
            // Every status other than success, including abort, ends as failed.
            ObratixAndroid.installEnded(status == PackageInstaller.STATUS_SUCCESS);
        }
    }
}
