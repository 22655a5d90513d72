package com.obratix.game;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Android platform helpers: reading and copying APK assets, storage queries and
 * installing an APK through PackageInstaller.
 */
public final class ObratixAndroid {

    private ObratixAndroid() {}

    // Largest text readAssetText() will return.
    private static final int MAX_TEXT_BYTES = 1 << 20;

    /**
     * Reads an entire file out of the APK's assets/ directory as UTF-8.
     * Returns null if the asset doesn't exist, can't be read or is larger than
     * MAX_TEXT_BYTES.
     */
    public static String readAssetText(Context context, String path) {
        if (context == null || path == null || path.isEmpty()) return null;
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                // The check runs before the write, so an asset of exactly 1,048,576 bytes is still
                // returned and one byte more gives null.
                if (out.size() + n > MAX_TEXT_BYTES) return null;
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * True if the APK's assets/ directory contains a file at `path`, checked by
     * opening it.
     */
    public static boolean hasAsset(Context context, String path) {
        if (context == null || path == null || path.isEmpty()) return false;
        try {
            InputStream in = context.getAssets().open(path);
            if (in != null) in.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The app's private, not backed-up files directory --
     * `context.getNoBackupFilesDir()`; null if there is none.
     */
    public static String privateFilesDir(Context context) {
        if (context == null) return null;
        File dir = context.getNoBackupFilesDir();
        return dir != null ? dir.getAbsolutePath() : null;
    }

    /**
     * Usable bytes on the volume holding `path`, measured at its nearest existing
     * ancestor; -1 if the path is empty or no ancestor exists.
     */
    public static long usableBytes(String path) {
        if (path == null || path.isEmpty()) return -1L;
        File dir = new File(path);
        while (dir != null && !dir.exists()) dir = dir.getParentFile();
        return dir != null ? dir.getUsableSpace() : -1L;
    }

    /**
     * Copies recursively from the APK's assets/ tree (`srcAssetDir`) into
     * `dstDir`. Existing files are overwritten; nothing is deleted.
     *
     * Returns true once at least one file was copied.
     */
    public static boolean copyAssetTree(Context context, String srcAssetDir, String dstDir) {
        if (context == null || srcAssetDir == null || srcAssetDir.isEmpty()
                || dstDir == null || dstDir.isEmpty()) return false;
        try {
            int copied = copyAssets(context, srcAssetDir, new File(dstDir));
            // A tree with no files gives false even though no error occurred. On an IOException,
            // files already copied stay in place.
            return copied > 0;
        } catch (IOException e) {
            return false;
        }
    }

    /** Recursively copies one asset-tree node to `dst`; returns the file count. */
    private static int copyAssets(Context context, String srcPath, File dst) throws IOException {
        String[] kids = context.getAssets().list(srcPath);
        // An empty asset directory also lists nothing. Opening it as a file then throws, and the
        // whole copy returns false.
        if (kids == null || kids.length == 0) {
            // Nothing listed: treat the path as a file.
            File parent = dst.getParentFile();
            // Parents are created on demand, so dstDir itself need not exist beforehand.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("no folder");
            }
            try (InputStream in = context.getAssets().open(srcPath);
                 OutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            return 1;
        }
        int copied = 0;
        for (String kid : kids) {
            // Asset paths always use "/" as the separator, while the destination goes through
            // File.
            copied += copyAssets(context, srcPath + "/" + kid, new File(dst, kid));
        }
        return copied;
    }

    // Install states.
    private static final int INSTALL_IDLE = 0;
    private static final int INSTALL_WORKING = 1;
    private static final int INSTALL_FAILED = 2;

    // Written from the install thread and the receiver, polled by the caller --
    // hence volatile.
    private static volatile int installState = INSTALL_IDLE;

    // askingPermission: the user was sent to the "Install unknown apps" screen.
    // waitingUser: the installer's confirm dialog was started.
    private static volatile boolean askingPermission, waitingUser;
    /**
     * The APK path is kept here so that installState() can commit it once the unknown-sources
     * grant appears.
     */
    private static volatile String installPath;
    private static volatile int installSession = -1;
    /**
     * A value of 0 means the focus clock is not running. Losing focus and installAsked() both
     * reset it.
     */
    private static long focusedSince;       // uptimeMillis() at the last focus gain or progress change
    private static float progressAtFocus;   // session progress then; -1 if n/a

    // How long to wait, after focus returns, for the unknown-sources grant to
    // show in canRequestPackageInstalls().
    private static final long PERMISSION_GRACE_MS = 1500L;
    // How long session progress may stay flat, with focus, while waiting on the
    // user before the install counts as abandoned.
    private static final long QUESTION_LOST_MS = 8000L;

    /** 0 none, 1 working, 2 failed. A polling read.
     *  {@code hasFocus} is whether the app's window currently has focus; while
     *  waiting on the user, focus return starts the grace and stall clocks
     *  checked here. */
    public static int installState(Context context, boolean hasFocus) {
        // The clocks run only while the install is working and waiting on the settings screen or
        // the confirm dialog. Otherwise the state is returned unchanged.
        if (installState != INSTALL_WORKING || context == null || (!askingPermission && !waitingUser)) return installState;
        long now = SystemClock.uptimeMillis();
        if (!hasFocus) { focusedSince = 0; return installState; }
        // The first focused poll only starts the clock and records progress, so the timeouts count
        // from the first poll after focus returns.
        if (focusedSince == 0) { focusedSince = now; progressAtFocus = sessionProgress(context); return installState; }
        if (askingPermission) {
            // The grant may reach canRequestPackageInstalls() a little after focus returns.
            if (mayInstall(context)) { askingPermission = false; focusedSince = 0; commit(context.getApplicationContext(), installPath); }
            else if (now - focusedSince > PERMISSION_GRACE_MS) { askingPermission = false; installState = INSTALL_FAILED; }
        } else {
            // A progress change restarts the clock; progress flat for too long means
            // the user left the confirm dialog, so the session is abandoned.
            float progress = sessionProgress(context);
            // Exact float comparison is intended: any change in progress counts as the user still
            // acting.
            if (progress != progressAtFocus) { progressAtFocus = progress; focusedSince = now; }
            else if (now - focusedSince > QUESTION_LOST_MS) {
                waitingUser = false;
                // Abandoning the session stops a later confirm from installing after the state
                // already reads failed.
                abandon(context, installSession);
                installState = INSTALL_FAILED;
            }
        }
        return installState;
    }

    /** The installer reported its final status. */
    static void installEnded(boolean success) {
        waitingUser = false;
        installState = success ? INSTALL_WORKING : INSTALL_FAILED;
    }

    /** The installer's confirm dialog was started. */
    static void installAsked() {
        focusedSince = 0;
        waitingUser = true;
    }

    /** A PackageInstaller session's reported progress;
     *  -1 if there's no session, or getSessionInfo() itself throws. */
    private static float sessionProgress(Context context) {
        int sessionId = installSession;
        // A value of -1 before a session exists keeps progress flat, so the stall clock can still
        // expire.
        if (sessionId < 0) return -1f;
        try {
            PackageInstaller.SessionInfo info = context.getPackageManager().getPackageInstaller().getSessionInfo(sessionId);
            return info == null ? -1f : info.getProgress();
        } catch (RuntimeException ex) { return -1f; }
    }

    /** Abandons the install session, if there is one. */
    private static void abandon(Context context, int sessionId) {
        // Being called with -1 is a no-op, so commit() can abandon before createSession() has
        // succeeded.
        if (sessionId < 0) return;
        try { context.getPackageManager().getPackageInstaller().abandonSession(sessionId); }
        catch (RuntimeException ignored) {}
    }

    /** Starts a new install: resets state, sends the user to grant unknown-sources
     *  if needed, otherwise commits. */
    public static void installApk(Context context, String path) {
        if (context == null || path == null || path.isEmpty()) { installState = INSTALL_FAILED; return; }
        final Context app = context.getApplicationContext();
        // All flags and the clock are reset before any work starts, so a poll never sees leftovers
        // from an earlier install.
        installPath = path; askingPermission = false; waitingUser = false; focusedSince = 0; installState = INSTALL_WORKING;
        if (!mayInstall(app)) {
            try {
                Intent gate = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + app.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(gate);
                // This is set only after startActivity() succeeds. If it throws, the code commits
                // without the grant.
                askingPermission = true;    // resumed by installState() when focus returns
                return;
            } catch (RuntimeException ex) {
                // No settings activity: fall through and commit anyway.
            }
        }
        commit(app, path);
    }

    /** Whether the user has granted this app unknown-sources installs. */
    private static boolean mayInstall(Context app) {
        return app.getPackageManager().canRequestPackageInstalls();
    }

    /** Copies the APK into a new install session and commits it, on a worker thread. */
    private static void commit(final Context app, final String path) {
        new Thread(new Runnable() {
            @Override public void run() {
                PackageInstaller installer = app.getPackageManager().getPackageInstaller();
                int session_id = -1;
                try {
                    File apk = new File(path);
                    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    params.setAppPackageName(app.getPackageName());
                    // Declaring the size up front lets the installer check space before the copy.
                    params.setSize(apk.length());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
                    session_id = installer.createSession(params);
                    // This is published before the copy so that installState() can read progress
                    // and abandon the session.
                    installSession = session_id;
                    try (PackageInstaller.Session session = installer.openSession(session_id)) {
                        try (InputStream in = new FileInputStream(apk);
                             OutputStream out = session.openWrite("obratix.apk", 0, apk.length())) {
                            byte[] buf = new byte[1 << 20];
                            int n;
                            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                            // The data is flushed to disk before commit.
                            session.fsync(out);
                        }
                        Intent note = new Intent(app, ObratixInstallReceiver.class).setAction(ObratixInstallReceiver.ACTION);
                        // From API 31 the PendingIntent must be mutable so the installer can
                        // add its status extras.
                        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                        // The session id serves as the request code, so each session gets its own
                        // PendingIntent and FLAG_UPDATE_CURRENT cannot merge two installs.
                        PendingIntent target = PendingIntent.getBroadcast(app, session_id, note, flags);
                        session.commit(target.getIntentSender());
                    }
                } catch (IOException | RuntimeException ex) {
                    // Abandoning also covers a failure between createSession() and commit(). With
                    // -1, nothing was created.
                    abandon(app, session_id);
                    installState = INSTALL_FAILED;
                }
            }
        }, "obratix-install").start();
    }

    /** Whether this build can install an APK by itself. */
    public static boolean canSelfInstall() {
        return true;
    }
}
