/*
 * Downloads an app update APK on a background thread and checks its length and SHA-256 against the
 * manifest entry. It then streams the file into a PackageInstaller session, whose result comes
 * back as a broadcast. The static busy flag blocks a second update until the receiver gets a final
 * status or the download path fails. All status text goes through say, which posts to the
 * activity's handler. After a download or verification failure, and after any install failure
 * other than a user abort, the entry's URL is opened instead.
 */
package com.weltezo.flasher;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;

import com.weltezo.flasher.core.Manifest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/** Download the app update APK (SHA-256 verify) and install it via
 *  PackageInstaller; result arrives on the UPD_RESULT action. */
public final class Upd {
    static final String ACTION_RESULT = "com.weltezo.flasher.UPD_RESULT";
    /**
     * Volatile because it is set by the caller, cleared on the download thread, and cleared again
     * in the result receiver.
     */
    static volatile boolean busy;
    static final int GREEN = 0xFF15803D, RED = 0xFFB91C1C, BLUE = 0xFF1D4ED8;

    /**
     * Both the posting and the setStatus call are wrapped, so no error from the UI side ever
     * propagates to the worker thread.
     */
    static void say(final MainActivity a, final String t, final int col) {
        try { a.ui.post(new Runnable() { public void run() { try { a.setStatus(t, col); } catch (Throwable ig) {} } }); }
        catch (Throwable ig) {}
    }

    public static void start(final MainActivity a, final Manifest.Entry e) {
        // A call made while a download or an install result is still pending simply returns.
        if (busy) return;
        busy = true;
        say(a, "Downloading app v" + e.version + " ...", BLUE);
        new Thread(new Runnable() { public void run() {
            try {
                File dir = new File(a.getCacheDir(), "upd");
                dir.mkdirs();
                // The version is part of the file name, and FileOutputStream truncates, so
                // retrying the same version overwrites the earlier download.
                File out = new File(dir, "VendoHub-Flasher-" + e.version + ".apk");
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                HttpURLConnection c = (HttpURLConnection) new URL(e.url).openConnection();
                c.setConnectTimeout(20000); c.setReadTimeout(60000);
                c.setRequestProperty("User-Agent", "VendoHub-Flasher/" + BuildInfo.VER);
                byte[] b = new byte[16384]; int n; long tot = 0;
                try {
                    if (c.getResponseCode() != 200) throw new Exception("HTTP " + c.getResponseCode());
                    try (InputStream in = c.getInputStream(); OutputStream fos = new FileOutputStream(out)) {
                        // The digest and the byte count are fed from the same buffer as the file
                        // write, so the file is hashed in one pass without being read back.
                        while ((n = in.read(b)) > 0) { fos.write(b, 0, n); md.update(b, 0, n); tot += n; }
                    }
                } finally { c.disconnect(); }
                // A manifest size of 0 or less skips this length check, but the hash check below
                // still applies.
                if (e.size > 0 && tot != e.size) throw new Exception("Download incomplete (" + tot + " of " + e.size + " bytes)");
                StringBuilder hx = new StringBuilder();
                // Masking with 0xff turns each signed byte into 0..255, so it formats as exactly
                // two hex digits. For example, byte -1 becomes ff, and the 32 digest bytes give 64
                // characters.
                for (byte x : md.digest()) hx.append(String.format("%02x", x & 0xff));
                // A null or wrongly sized expected hash rejects the file instead of installing it
                // unchecked. Lowercasing lets an uppercase manifest hash match the lowercase
                // digits built above.
                String want = e.sha256 == null ? "" : e.sha256.toLowerCase();
                if (want.length() != 64)
                    throw new Exception("SHA-256 missing from manifest - file rejected");
                if (!want.equals(hx.toString()))
                    throw new Exception("SHA-256 mismatch - file rejected");
                say(a, "App v" + e.version + " downloaded & SHA-256 verified. Confirm the install...", GREEN);
                install(a, out, e);
            } catch (Throwable ex) {
                // Clearing busy lets the user retry. Exceptions from install() also end up here,
                // including ones rethrown after the session was abandoned.
                busy = false;
                say(a, "App update failed (" + ex.getMessage() + "). Opening the download link instead.", RED);
                try { a.ui.post(new Runnable() { public void run() { a.open(e.url); } }); } catch (Throwable ig) {}
            }
        } }).start();
    }

    /**
     * Copies the APK into a new full-install session, registers the result receiver, then commits
     * with a PendingIntent that sends the result action back to this package. The receiver is
     * registered before commit so it is already listening when the first status arrives.
     */
    static void install(final MainActivity a, File apk, Manifest.Entry e) throws Exception {
        PackageInstaller pi = a.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams sp =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        int sid = pi.createSession(sp);
        PackageInstaller.Session ses = pi.openSession(sid);
        // The declared length equals the file size, and fsync flushes the written bytes before
        // commit. Any write failure abandons the session and rethrows to start(), which clears
        // busy.
        try (OutputStream so = ses.openWrite("update.apk", 0, apk.length()); InputStream in = new FileInputStream(apk)) {
            byte[] b = new byte[16384]; int n;
            while ((n = in.read(b)) > 0) so.write(b, 0, n);
            ses.fsync(so);
        } catch (Exception ex) { try { ses.abandon(); } catch (Throwable ig) {} throw ex; }
        // The receiver is registered on the application context, so its lifetime is not tied to
        // the activity.
        final Context app = a.getApplicationContext();
        final BroadcastReceiver rx = new BroadcastReceiver() {  // dynamic only
            public void onReceive(Context ctx, Intent it) {
                int st = it.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
                // Pending user action is not a final status. The installer supplies a confirmation
                // intent to launch, and the receiver stays registered for the real outcome, so
                // busy stays set.
                if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    try {
                        Intent ci = it.getParcelableExtra(Intent.EXTRA_INTENT);
                        if (ci != null) a.startActivity(ci);
                    } catch (Throwable t) {
                        say(a, "Cannot open the installer: " + t.getMessage(), RED);
                    }
                    return;
                }
                busy = false;
                try { app.unregisterReceiver(this); } catch (Throwable ig) {}
                if (st == PackageInstaller.STATUS_SUCCESS)
                    say(a, "App updated.", GREEN);
                else {
                    String msg = it.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                    say(a, "Install not completed (" + (msg != null ? msg : "status " + st)
                            + "). You can try again from the update prompt.", RED);
                    // A user abort only reports the result. Other failures also fall back to
                    // opening the download link.
                    if (st != PackageInstaller.STATUS_FAILURE_ABORTED)
                        try { a.ui.post(new Runnable() {
                            public void run() { a.open(e.url); } }); } catch (Throwable ig) {}
                }
            }
        };
        // From API 33 the not-exported flag is passed, so only this app's broadcasts reach the
        // receiver.
        if (Build.VERSION.SDK_INT >= 33)
            app.registerReceiver(rx, new IntentFilter(ACTION_RESULT), Context.RECEIVER_NOT_EXPORTED);
        else app.registerReceiver(rx, new IntentFilter(ACTION_RESULT));
        // From API 31 the mutable flag is required, because the installer fills the status extras
        // into this intent. Using the session id as the request code keeps each session's
        // PendingIntent distinct.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        PendingIntent pen = PendingIntent.getBroadcast(a, sid,
                new Intent(ACTION_RESULT).setPackage(a.getPackageName()), flags);
        try { ses.commit(pen.getIntentSender()); }
        catch (RuntimeException ex) {
            // If commit throws, the receiver and the session are released before the exception
            // reaches start().
            try { app.unregisterReceiver(rx); ses.abandon(); } catch (Throwable ig) {}
            throw ex;
        }
    }
}
