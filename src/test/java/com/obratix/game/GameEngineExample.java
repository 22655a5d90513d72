/*
 * Runs one Robolectric test that drives ObratixAndroid and ObratixWebHost the way a game engine
 * would, from a plain Activity, and prints each result with say() instead of asserting it. The
 * single test, play(), goes through assets and storage first. It then runs an APK install whose
 * installer answers are sent by hand through Harness. Last comes the web host: touches and text
 * are written into the out buffer and flushed, page calls go through the ObratixNative interface,
 * and lines come back through the in buffer by poll(), followed by opacity, the overlay, a
 * microphone request, pause, resume and destroy. Steps that post to the main looper are followed
 * by Harness.idle(), so their effects exist before they are printed.
 */
package com.obratix.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The example: plays the game engine's part against the Android side, with a plain Activity as
 * the engine's activity, and prints what comes back. Robolectric stands in for the device.
 * Run with: mvn test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Harness.QuietSession.class)
public class GameEngineExample {
    /**
     * The asset page the host loads; the same URL is handed to the page-load callbacks below so
     * they match what was loaded.
     */
    private static final String PAGE = "file:///android_asset/page.html";

    /**
     * Runs the test class through JUnitCore, so it works as a program as well as under a test
     * runner; the exit status is 0 only when every test passed and 1 otherwise.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(GameEngineExample.class);
        for (Failure f : result.getFailures()) System.out.println("FAILED: " + f.getTrace());
        // Robolectric leaves a non-daemon thread behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Prints one result as "label: value"; the value goes through string concatenation, so a null
     * prints as null.
     */
    private static void say(String what, Object value) {
        System.out.println(what + ": " + value);
    }

    @Test
    public void play() throws Exception {
        // setup() takes the Activity through create, start and resume, so it has a content view
        // for the host to add to and is resumed, as the pause and resume steps at the end expect.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity game = controller.get();
        Application app = RuntimeEnvironment.getApplication();
        say("app", app.getString(R.string.app_name) + " (" + app.getPackageName() + ")");

        System.out.println("== assets and storage");
        say("readAssetText(hello.txt)", ObratixAndroid.readAssetText(game, "hello.txt").trim());
        say("hasAsset(hello.txt)", ObratixAndroid.hasAsset(game, "hello.txt"));
        say("hasAsset(missing.txt)", ObratixAndroid.hasAsset(game, "missing.txt"));
        String files = ObratixAndroid.privateFilesDir(game);
        say("privateFilesDir", files);
        // The path under the files dir does not exist yet; ObratixAndroidTest expects usableBytes
        // to answer with the space of the existing directory rather than fail.
        say("usableBytes(" + files + "/not/yet)", ObratixAndroid.usableBytes(files + "/not/yet"));
        Path dst = new File(files, "data").toPath();
        say("copyAssetTree(data)", ObratixAndroid.copyAssetTree(game, "data", dst.toString()));
        // The walk stream is closed by try-with-resources; its sorted iterator is cast to Iterable
        // so the for loop can consume it, and each file prints with its path relative to dst.
        try (Stream<Path> copied = Files.walk(dst)) {
            for (Path p : (Iterable<Path>) copied.filter(Files::isRegularFile).sorted()::iterator) {
                say("  arrived " + dst.relativize(p), new String(Files.readAllBytes(p), StandardCharsets.UTF_8).trim());
            }
        }

        System.out.println("== install");
        File apk = new File(game.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), "stands for the APK".getBytes(StandardCharsets.UTF_8));
        // With unknown sources not allowed, installApk is expected to start the
        // unknown-app-sources settings screen instead of installing, and the next started activity
        // printed shows that intent.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        ObratixAndroid.installApk(game, apk.getPath());
        say("installApk, unknown sources not allowed: started", shadowOf(app).getNextStartedActivity());
        say("installState", ObratixAndroid.installState(game, false));
        // The first installState call with focus back and the grant now set is what lets the
        // install go ahead, as InstallTest also shows: only after it does joinInstall find a
        // committed session.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ObratixAndroid.installState(game, true);
        say("installState, allowed with focus back", ObratixAndroid.installState(game, true));
        // Blocks until the install thread has ended and its posted work has run, so the commit
        // checked below has happened.
        Harness.joinInstall();
        say("session committed", Harness.QuietSession.committed != null);
        // Answers as the installer does when it needs the user's confirmation; the host is
        // expected to start the carried confirm intent, which the next line prints.
        Harness.answer(game, PackageInstaller.STATUS_PENDING_USER_ACTION,
                new Intent("android.content.pm.action.CONFIRM_INSTALL"));
        say("installer: PENDING_USER_ACTION; started", shadowOf(app).getNextStartedActivity());
        say("installState", ObratixAndroid.installState(game, true));
        // A success answer; InstallTest expects installState to still read 1 afterwards.
        Harness.answer(game, PackageInstaller.STATUS_SUCCESS, null);
        say("installer: SUCCESS; installState", ObratixAndroid.installState(game, true));

        System.out.println("== web host");
        // Two 4096-byte direct buffers shared with the host: out carries the engine's batches
        // towards the page, in receives the page's lines when poll() is called.
        ByteBuffer out = ByteBuffer.allocateDirect(4096);
        ByteBuffer in = ByteBuffer.allocateDirect(4096);
        // 1080f is the design height that viewportWidth reports the page width against.
        ObratixWebHost host = ObratixWebHost.create(game, PAGE, 1080f, out, in);
        // hosted() keeps the views from the newest WebView on in the content view: index 0 is the
        // page, index 1 the overlay.
        List<View> hosted = Harness.hosted(game);
        WebView web = (WebView) hosted.get(0);
        View overlay = hosted.get(1);
        say("views over the content", hosted.size() + ", page background " + shadowOf(web).getBackgroundColor());
        say("loaded", shadowOf(web).getLastLoadedUrl());
        // The browser engine's page-load callbacks.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Called in the order a load produces them; ObratixWebHostTest expects a finish without a
        // start before it to add no LOADED line.
        client.onPageStarted(web, PAGE, null);
        client.onPageFinished(web, PAGE);
        // Robolectric's WebView has no layout; the page gets a size as a layout would give it.
        web.setRight(2400);
        web.setBottom(1080);

        List<String> received = new ArrayList<>();
        // Records each event the host dispatches to the page as action name, pointer count and
        // first pointer position in pixels.
        web.setOnTouchListener((v, e) -> received.add(MotionEvent.actionToString(e.getAction())
                + " pointers=" + e.getPointerCount() + " at " + e.getX(0) + "," + e.getY(0)));
        // Each touch is {kind, slot, x, y}, with kinds 0 down, 1 move and 2 up and positions as
        // fractions of the page; 0.25, 0.5 on this 2400x1080 page becomes 600, 540. The text is
        // written after the touches as UTF-8.
        int n = Harness.batch(out, new float[][] {
            {0, 0, 0.25f, 0.5f}, {0, 1, 0.75f, 0.5f}, {1, 1, 0.8f, 0.6f}, {2, 1, 0.8f, 0.6f}, {2, 0, 0.25f, 0.5f},
        }, "héllo");
        // flush gets the byte count batch() returned; the idle() that follows runs what flush
        // posted before the received events are read.
        host.flush(n);
        Harness.idle();
        for (String e : received) say("page got", e);
        // The last script run in the page, which carries the batch's text; ObratixWebHostTest
        // asserts its exact form.
        say("page script", shadowOf(web).getLastEvaluatedJavascript());

        // Harness.page calls the ObratixNative bridge by reflection as the page's script would;
        // out() queues a line for poll().
        Harness.page(web, "out", "score 42");
        // A page line with the host's READY prefix is refused: poll() below does not bring it.
        Harness.page(web, "out", "READY from the page");
        // ObratixWebHostTest expects a console message to come back through poll() as its level
        // and text, here LOG hello console.
        shadowOf(web).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("hello console", "page.html", 1, ConsoleMessage.MessageLevel.LOG));
        // With the 2400x1080 size set above, the expected width is round(1080 * 2400 / 1080) =
        // 2400.
        say("viewportWidth, design height 1080, " + web.getWidth() + "x" + web.getHeight() + " page",
                Harness.page(web, "viewportWidth"));
        // insets comes back as four comma-separated numbers; under Robolectric the tests expect
        // 0,0,0,0.
        say("insets", Harness.page(web, "insets"));
        InputMethodManager imm = game.getSystemService(InputMethodManager.class);
        // editing(true) asks for the soft keyboard and editing(false) hides it; each takes effect
        // on the main looper, hence idle() before reading the input method state.
        Harness.page(web, "editing", true);
        Harness.idle();
        say("editing(true): keyboard shown", shadowOf(imm).isSoftInputVisible());
        Harness.page(web, "editing", false);
        Harness.idle();
        say("editing(false): keyboard shown", shadowOf(imm).isSoftInputVisible());
        // poll() writes the queued lines into in as length-prefixed UTF-8 and returns the byte
        // count, which Harness.lines decodes; the host's READY android line is expected first, and
        // the page's READY line is not among them.
        for (String line : Harness.lines(in, host.poll())) say("poll", line);

        // Applies to both page and overlay; ObratixWebHostTest shows the value clamped to between
        // 0.008 and 1.
        host.setOpacity(0.5f);
        Harness.idle();
        say("setOpacity(0.5): page, overlay alpha", web.getAlpha() + ", " + overlay.getAlpha());
        ByteBuffer pixels = ByteBuffer.allocateDirect(4 * 4 * 4);
        // A 4x4 frame at 4 bytes per pixel, 64 bytes in all, every pixel the same; bindOverlay
        // gets its width, 4.
        for (int i = 0; i < 16; i++) pixels.put((byte) 0x20).put((byte) 0x40).put((byte) 0x80).put((byte) 0xff);
        host.bindOverlay(pixels, 4);
        // The rectangle is given as fractions of the page; ObratixWebHostTest reads the second and
        // fourth values back as the overlay's y and h.
        host.showOverlay(0.25f, 0.25f, 0.5f, 0.5f);
        Harness.idle();
        // The overlay keeps the frame it shows in a private field named bitmap, read here by
        // reflection.
        Bitmap shown = ReflectionHelpers.getField(overlay, "bitmap");
        say("showOverlay: overlay visible", (overlay.getVisibility() == View.VISIBLE)
                + ", pixel 0,0 = " + Integer.toHexString(shown.getPixel(0, 0)));
        host.hideOverlay();
        Harness.idle();
        say("hideOverlay: overlay visible", overlay.getVisibility() == View.VISIBLE);

        // With RECORD_AUDIO granted to the app, a page request for audio capture alone is expected
        // to be granted; Ask keeps the answer as text.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        Harness.Ask mic = new Harness.Ask(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(web).getWebChromeClient().onPermissionRequest(mic);
        Harness.idle();
        say("page asks for the microphone", mic.answer);

        // The host follows the activity: pausing it pauses the page and resuming it resumes the
        // page.
        controller.pause();
        say("activity paused: page paused", shadowOf(web).wasOnPauseCalled());
        controller.resume();
        say("activity resumed: page resumed", shadowOf(web).wasOnResumeCalled());
        // destroy() removes both views from the content and destroys the WebView, so hosted() then
        // finds none.
        host.destroy();
        Harness.idle();
        say("destroy(): views left over the content", Harness.hosted(game).size() + ", page destroyed " + shadowOf(web).wasDestroyCalled());
    }
}
