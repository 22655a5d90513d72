/*
 * Tests ObratixAndroid's APK install under Robolectric, with Harness.QuietSession keeping the
 * status IntentSender at commit so each test sends the installer's answers itself through
 * Harness.answer. A test starts installApk, waits for the install thread with Harness.joinInstall,
 * and reads the outcome through installState(context, hasFocus), expected to read 1 on the paths
 * that go on and 2 on those that fail. Time-based cases move Robolectric's system clock instead of
 * sleeping.
 */
package com.obratix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** Job 5: installing an APK, the installer answering through the manifest's ObratixInstallReceiver. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Harness.QuietSession.class)
public class InstallTest {
    /**
     * The action of the confirm intent sent back with PENDING_USER_ACTION; the tests check the
     * started activity carries exactly it.
     */
    private static final String CONFIRM = "android.content.pm.action.CONFIRM_INSTALL";
    private final Application app = RuntimeEnvironment.getApplication();
    private PackageInstaller installer;
    private String apk;

    @Before
    public void setUp() throws Exception {
        // ObratixAndroid's install state is static and outlives a test.
        ReflectionHelpers.setStaticField(ObratixAndroid.class, "installState", 0);
        ReflectionHelpers.setStaticField(ObratixAndroid.class, "installSession", -1);
        // The captured sender is static as well and is cleared so answer() cannot reach an earlier
        // test's session.
        Harness.QuietSession.committed = null;
        installer = app.getPackageManager().getPackageInstaller();
        File file = new File(app.getCacheDir(), "update.apk");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        apk = file.getPath();
        // Each test starts with unknown-source installs allowed; the grant test turns it off
        // itself.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /**
     * Meaningful only while a session is listed; it reads the first one from getAllSessions().
     */
    private int sessionId() {
        return installer.getAllSessions().get(0).getSessionId();
    }

    /**
     * The whole path: the session is made for this app's package, a PENDING_USER_ACTION answer
     * starts the carried CONFIRM intent, and installState stays 1 through SUCCESS.
     */
    @Test
    public void installsAndShowsTheInstallersConfirm() throws Exception {
        ObratixAndroid.installApk(app, apk);
        Harness.joinInstall();
        assertEquals(app.getPackageName(), installer.getAllSessions().get(0).getAppPackageName());
        assertEquals(1, ObratixAndroid.installState(app, true));
        Harness.answer(app, PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent(CONFIRM));
        assertEquals(CONFIRM, shadowOf(app).getNextStartedActivity().getAction());
        Harness.answer(app, PackageInstaller.STATUS_SUCCESS, null);
        assertEquals(1, ObratixAndroid.installState(app, true));
    }

    @Test
    public void withoutTheGrantSendsToSettingsThenCommitsOnceGrantedOrFails() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        ObratixAndroid.installApk(app, apk);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(1, ObratixAndroid.installState(app, false));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ObratixAndroid.installState(app, true);
        assertEquals(1, ObratixAndroid.installState(app, true));
        Harness.joinInstall();
        assertNotNull(Harness.QuietSession.committed);

        // No grant within the grace after focus returns: the install fails.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        ObratixAndroid.installApk(app, apk);
        ObratixAndroid.installState(app, true);
        // Timing from the call with focus back: at 1400 ms the state is still 1, at 1600 ms it is
        // 2, so the grace ends between 1.4 and 1.6 seconds.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1400));
        assertEquals(1, ObratixAndroid.installState(app, true));
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        assertEquals(2, ObratixAndroid.installState(app, true));
        // The one session is the first install's; the refused install left no second one.
        assertEquals(1, installer.getAllSessions().size());
    }

    @Test
    public void aConfirmStalledWithFlatProgressIsAbandoned() throws Exception {
        ObratixAndroid.installApk(app, apk);
        Harness.joinInstall();
        Harness.answer(app, PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent(CONFIRM));
        ObratixAndroid.installState(app, true);
        ShadowSystemClock.advanceBy(Duration.ofMillis(6000));
        shadowOf(installer).setSessionProgress(sessionId(), 0.5f);
        assertEquals(1, ObratixAndroid.installState(app, true));
        ShadowSystemClock.advanceBy(Duration.ofMillis(6000));
        assertEquals(1, ObratixAndroid.installState(app, true));
        ShadowSystemClock.advanceBy(Duration.ofMillis(2100));
        // The id is read before the call that abandons the session, because sessionId() needs it
        // still listed.
        int session = sessionId();
        assertEquals(2, ObratixAndroid.installState(app, true));
        assertNull(installer.getSessionInfo(session));
    }

    @Test
    public void failsOnAStatusWithoutExtrasOrAConfirmWithoutIntent() throws Exception {
        ObratixAndroid.installApk(app, apk);
        Harness.joinInstall();
        Harness.answer(app, null, null);
        assertEquals(2, ObratixAndroid.installState(app, true));

        ObratixAndroid.installApk(app, apk);
        Harness.joinInstall();
        Harness.answer(app, PackageInstaller.STATUS_PENDING_USER_ACTION, null);
        assertEquals(2, ObratixAndroid.installState(app, true));
        assertNull(shadowOf(app).getNextStartedActivity());

        ObratixAndroid.installApk(app, "");
        assertEquals(2, ObratixAndroid.installState(app, true));
    }
}
