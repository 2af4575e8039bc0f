// Stand-in for the phone's package installer: a shadow of PackageInstaller.Session whose commit asks
// the user to confirm (STATUS_PENDING_USER_ACTION with the confirm screen's intent) and whose final
// status comes from the start's "installer ok|fail".
package com.weltezo.flasher;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class PhoneInstaller extends ShadowPackageInstaller.ShadowSession {
    static IntentSender committed;

    @Implementation @Override protected void commit(IntentSender statusReceiver) {
        committed = statusReceiver;
        new Handler(Looper.getMainLooper()).post(() -> send(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"))));
    }

    /** The installer's final answer for the committed session. */
    static void answer(boolean ok) {
        send(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, ok ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, ok ? "INSTALL_SUCCEEDED" : "INSTALL_FAILED_INVALID_APK"));
    }

    static void send(Intent status) {
        if (committed == null) throw new IllegalStateException("no install session was committed");
        try { committed.sendIntent(RuntimeEnvironment.getApplication(), 0, status, null, null); }
        catch (IntentSender.SendIntentException e) { throw new IllegalStateException(e); }
    }
}
