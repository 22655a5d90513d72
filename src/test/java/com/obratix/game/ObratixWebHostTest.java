/*
 * Tests ObratixWebHost on a plain Activity: the WebView and overlay it adds over the content, the
 * out buffer the game flushes touches and text through, the in buffer poll() fills with the page's
 * lines, the page's ObratixNative calls, opacity, overlay frames, the microphone permission, and
 * the lifecycle. setUp builds a resumed Activity, and open() creates a host, picks up its two
 * views, gives the WebView a fixed 1000x500 size and records every MotionEvent it receives. Work
 * the host posts to the main looper is run with Harness.idle() before anything is checked.
 */
package com.obratix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 6 to 14: the page and overlay over the game, linked to it by the two buffers. */
@RunWith(RobolectricTestRunner.class)
public class ObratixWebHostTest {
    private static final String URL = "file:///android_asset/page.html";
    private ActivityController<Activity> controller;
    private Activity game;
    private final ByteBuffer out = ByteBuffer.allocateDirect(1024);
    /**
     * Not final: tests needing another capacity replace it and call open() again.
     */
    private ByteBuffer in = ByteBuffer.allocateDirect(1024);
    private ObratixWebHost host;
    private WebView web;
    private View overlay;
    /**
     * Holds copies made with MotionEvent.obtain, since a dispatched event may be recycled after
     * the listener returns.
     */
    private final List<MotionEvent> touches = new ArrayList<>();

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        game = controller.get();
        open();
    }

    /**
     * May run again after setUp; hosted() then returns the newest host's views, since it restarts
     * its list at each WebView.
     */
    private void open() {
        host = ObratixWebHost.create(game, URL, 1080f, out, in);
        web = (WebView) Harness.hosted(game).get(0);
        overlay = Harness.hosted(game).get(1);
        // Robolectric's WebView has no layout: the page gets the size a layout would give it.
        web.setRight(1000);
        web.setBottom(500);
        // With the page at 1000x500, a touch fraction x, y lands at x * 1000, y * 500 pixels.
        web.setOnTouchListener((v, e) -> touches.add(MotionEvent.obtain(e)));
    }

    private List<String> poll() {
        return Harness.lines(in, host.poll());
    }

    /**
     * Writes the touches and text with Harness.batch, flushes that many bytes, then runs the main
     * looper so the dispatch has happened on return.
     */
    private void flush(String text, float[]... batch) {
        host.flush(Harness.batch(out, batch, text));
        Harness.idle();
    }

    private List<Integer> actions() {
        List<Integer> actions = new ArrayList<>();
        for (MotionEvent e : touches) actions.add(e.getAction());
        return actions;
    }

    /**
     * A minimal request for onReceivedError; only isForMainFrame varies between calls.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(URL); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void opensThePageOverTheGame() {
        assertEquals(2, Harness.hosted(game).size());
        assertEquals(Color.TRANSPARENT, shadowOf(web).getBackgroundColor());
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, URL);
        client.onPageStarted(web, URL, null);
        client.onPageFinished(web, URL);
        assertEquals(Arrays.asList("READY android", "LOADED"), poll());
    }

    @Test
    public void reportsMainFrameErrorsAndRendererDeath() {
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_FILE_NOT_FOUND"; }
        };
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onReceivedError(web, request(false), error);
        client.onReceivedError(web, request(true), error);
        client.onRenderProcessGone(web, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        });
        assertEquals(Arrays.asList("READY android", "FAIL load -2 net::ERR_FILE_NOT_FOUND", "FAIL renderer crashed"), poll());
        assertEquals(0, Harness.hosted(game).size());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void sendsTheGamesTouchesAndTextToThePage() {
        // Kinds are 0 down, 1 move, 2 up; moving slot 1 to 0.5, 0.25 puts pointer 1 at 500, 125 on
        // the 1000x500 page while slot 0 stays at 250, 250.
        flush("héllo", new float[] {0, 0, 0.25f, 0.5f}, new float[] {0, 1, 0.75f, 0.5f}, new float[] {1, 1, 0.5f, 0.25f},
                new float[] {2, 1, 0.5f, 0.25f}, new float[] {2, 0, 0.25f, 0.5f});
        // A second pointer going down or up carries its index, 1, in the action's pointer-index
        // bits.
        assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                MotionEvent.ACTION_UP), actions());
        MotionEvent move = touches.get(2);
        assertEquals(2, move.getPointerCount());
        assertEquals(250f, move.getX(0), 0f);
        assertEquals(250f, move.getY(0), 0f);
        assertEquals(1, move.getPointerId(1));
        assertEquals(500f, move.getX(1), 0f);
        assertEquals(125f, move.getY(1), 0f);
        // The text reaches the page only as an argument to window.__obratixRx, and the && guard
        // skips the call when the page has not defined that function.
        assertEquals("window.__obratixRx&&window.__obratixRx('aMOpbGxv')", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void laterPointersCarryTheirIndexAmongThoseDown() {
        // Trace: slot 0 down is ACTION_DOWN; slot 3 down is POINTER_DOWN at index 1; the repeated
        // slot 3 down gives no event; slot 1 down sorts between 0 and 3, so is index 1 too; slot 3
        // up is index 2 of 0, 1, 3; kind 3 then cancels the two pointers left.
        flush("", new float[] {0, 0, 0f, 0f}, new float[] {0, 3, 0f, 0f}, new float[] {0, 3, 0f, 0f},
                new float[] {0, 1, 0f, 0f}, new float[] {2, 3, 0f, 0f}, new float[] {3, 0, 0f, 0f});
        assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                MotionEvent.ACTION_POINTER_UP | 2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, MotionEvent.ACTION_CANCEL), actions());
        assertEquals(2, touches.get(4).getPointerCount());
    }

    @Test
    public void flushIgnoresBatchesThatDoNotFit() {
        // Each flush is wrong in one way: 3 bytes is shorter than the 4-byte touch count, capacity
        // + 1 runs past the buffer, and a touch count of 2 with one touch written runs past n.
        // None may reach the page.
        int n = Harness.batch(out, new float[][] {{0, 0, 0.5f, 0.5f}}, "hi");
        host.flush(3);
        host.flush(out.capacity() + 1);
        out.putInt(0, 2);
        host.flush(n);
        Harness.idle();
        assertTrue(touches.isEmpty());
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void bringsThePagesLinesToTheGame() throws Exception {
        Harness.page(web, "out", "score 42");
        shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage("hi", URL, 1, ConsoleMessage.MessageLevel.LOG));
        assertEquals(Arrays.asList("READY android", "score 42", "LOG hi"), poll());
        assertEquals(0, host.poll());
    }

    @Test
    public void refusesTheHostsPrefixesFromThePage() throws Exception {
        for (String line : new String[] {"READY x", "LOADED", "PAINT", "FAIL load"}) Harness.page(web, "out", line);
        assertEquals(Arrays.asList("READY android"), poll());
    }

    @Test
    public void pollWaitsWithALineThatDoesNotFitAndDropsOneThatNeverCan() throws Exception {
        in = ByteBuffer.allocateDirect(24);
        // In 24 bytes: READY android takes 4 + 13 = 17, so abcdef at 4 + 6 = 10 waits for the next
        // poll; the 30-character line needs 34 and can never fit, so it is dropped; ok at 6 then
        // fits after abcdef's 10.
        open();
        Harness.page(web, "out", "abcdef");
        Harness.page(web, "out", new String(new char[30]).replace('\0', 'x'));
        Harness.page(web, "out", "ok");
        assertEquals(Arrays.asList("READY android"), poll());
        assertEquals(Arrays.asList("abcdef", "ok"), poll());
    }

    @Test
    public void theQueueDropsTheOldestLinesPastItsCap() throws Exception {
        in = ByteBuffer.allocate(5 << 20);
        // Five lines of 1 << 20 characters are queued; only the newest four, b to e, are expected
        // to remain, and the 5 << 20 byte buffer holds all four in one poll.
        open();
        for (char c = 'a'; c <= 'e'; c++) Harness.page(web, "out", new String(new char[1 << 20]).replace('\0', c));
        List<String> lines = poll();
        assertEquals(4, lines.size());
        assertEquals('b', lines.get(0).charAt(0));
        assertEquals('e', lines.get(3).charAt(0));
    }

    @Test
    public void givesThePageItsWidthAndInsetsInDesignUnits() throws Exception {
        View decor = game.getWindow().getDecorView();
        // Before layout the width comes from the decor view as round(1080 * width / height); after
        // idle() the page's own 1000x500 gives 1080 * 1000 / 500 = 2160.
        assertEquals(Math.round(1080f * decor.getWidth() / decor.getHeight()), Harness.page(web, "viewportWidth"));
        // A relayout measures the page itself, 1000x500.
        Harness.idle();
        assertEquals(2160, Harness.page(web, "viewportWidth"));
        assertEquals("0,0,0,0", Harness.page(web, "insets"));
    }

    @Test
    public void showsAndHidesTheKeyboardForEditing() throws Exception {
        InputMethodManager imm = game.getSystemService(InputMethodManager.class);
        Harness.page(web, "editing", true);
        Harness.idle();
        assertTrue(shadowOf(imm).isSoftInputVisible());
        Harness.page(web, "editing", false);
        Harness.idle();
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void clampsTheOpacityOfPageAndOverlay() {
        // Opacity is clamped for both views: 0 becomes 0.008 and 2 becomes 1.
        host.setOpacity(0f);
        Harness.idle();
        assertEquals(0.008f, web.getAlpha(), 0f);
        assertEquals(0.008f, overlay.getAlpha(), 0f);
        host.setOpacity(2f);
        Harness.idle();
        assertEquals(1f, web.getAlpha(), 0f);
        assertEquals(1f, overlay.getAlpha(), 0f);
    }

    @Test
    public void showsOverlayFramesInTheirRectangle() {
        // A 2x2 frame of 16 bytes; the expected bitmap is built from the same bytes, so comparing
        // pixels needs no color math.
        ByteBuffer pixels = ByteBuffer.allocateDirect(2 * 2 * 4);
        pixels.put(new byte[] {10, 20, 30, -1, 40, 50, 60, -1, 70, 80, 90, -1, 1, 2, 3, -1});
        host.bindOverlay(pixels, 2);
        host.showOverlay(0.25f, 0.5f, 0.5f, 0.25f);
        Harness.idle();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        Bitmap expected = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        expected.copyPixelsFromBuffer(pixels.position(0));
        Bitmap shown = ReflectionHelpers.getField(overlay, "bitmap");
        assertEquals(expected.getPixel(1, 0), shown.getPixel(1, 0));
        assertEquals(expected.getPixel(0, 1), shown.getPixel(0, 1));
        assertEquals(0.5f, (float) ReflectionHelpers.getField(overlay, "y"), 0f);
        assertEquals(0.25f, (float) ReflectionHelpers.getField(overlay, "h"), 0f);
        host.hideOverlay();
        Harness.idle();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void anOverlayBufferTooSmallForTheSizeShowsNothing() {
        // 15 bytes is too small for a frame of width 2, and showOverlay then leaves the overlay
        // gone instead of showing part of a frame.
        host.bindOverlay(ByteBuffer.allocateDirect(15), 2);
        host.showOverlay(0f, 0f, 1f, 1f);
        Harness.idle();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void grantsThePagesMicrophoneOnceRecordAudioIsGrantedAndNothingElse() {
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Harness.Ask audio = new Harness.Ask(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        Harness.Ask both = new Harness.Ask(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        shadowOf(web).getWebChromeClient().onPermissionRequest(audio);
        shadowOf(web).getWebChromeClient().onPermissionRequest(both);
        Harness.idle();
        assertEquals("granted " + PermissionRequest.RESOURCE_AUDIO_CAPTURE, audio.answer);
        assertEquals("denied", both.answer);
    }

    @Test
    public void asksForRecordAudioAndDeniesWhenItIsNotGranted() {
        Harness.Ask audio = new Harness.Ask(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(web).getWebChromeClient().onPermissionRequest(audio);
        Harness.idle();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
        // The permission dialog holds the window's focus, then closes without a grant.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(audio.answer);
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("denied", audio.answer);
    }

    @Test
    public void followsTheActivityAndCloses() throws Exception {
        flush("", new float[] {0, 0, 0.5f, 0.5f});
        controller.pause();
        assertEquals(MotionEvent.ACTION_CANCEL, touches.get(1).getAction());
        assertTrue(shadowOf(web).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(web).wasOnResumeCalled());
        host.destroy();
        Harness.idle();
        assertEquals(0, Harness.hosted(game).size());
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertNull(shadowOf(web).getJavascriptInterface("ObratixNative"));
    }

    @Test
    public void tearsDownWhenTheActivityIsDestroyed() {
        controller.pause().stop().destroy();
        assertEquals(0, Harness.hosted(game).size());
        assertTrue(shadowOf(web).wasDestroyCalled());
        List<?> callbacks = ReflectionHelpers.getField(game.getApplication(), "mActivityLifecycleCallbacks");
        assertFalse(callbacks.contains(host));
    }
}
