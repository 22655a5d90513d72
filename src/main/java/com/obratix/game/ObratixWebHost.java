/*
 * Overlays a transparent WebView page and a bitmap overlay view on an activity's content, and
 * links both to the game through two shared little-endian buffers. The game thread writes a batch
 * of touches plus optional text into `out` and calls flush(). The batch is copied and replayed on
 * the UI thread as MotionEvents and a JavaScript call. Page output, console messages and host
 * status lines collect in a bounded byte queue that poll() drains into `in` as length-prefixed
 * records. Overlay frames are copied from a bound pixel buffer into three rotating bitmaps under
 * overlayLock. Activity lifecycle callbacks pause, resume and tear down the page.
 */
package com.obratix.game;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

/**
 * Hosts a transparent WebView page and an overlay view on top of the game's
 * content view. Touches and text from the game arrive through the `out`
 * buffer, lines from the page leave through the `in` buffer, and overlay
 * frames are copied from a shared pixel buffer into cached bitmaps.
 */
public final class ObratixWebHost implements Application.ActivityLifecycleCallbacks {
    /** Upper bound on queued line bytes; the oldest lines are dropped beyond it. */
    private static final int MAX_QUEUED_LINE_BYTES = 4 * 1024 * 1024;

    /**
     * Script name the Bridge is exposed under; tearDown removes the interface by the same name.
     */
    private static final String JS_NAME = "ObratixNative";
    /**
     * Valid slot range is 0..9; touch() ignores other slots, and the per-pointer arrays are sized
     * to match.
     */
    private static final int MAX_POINTERS = 10;
    /** Per touch: u8 kind, u8 slot, u16 unused, f32 x, f32 y. */
    private static final int TOUCH_BYTES = 12;
    /**
     * Kind byte of each touch record; any other value falls through touch's default branch and is
     * skipped.
     */
    private static final int TOUCH_DOWN = 0;
    private static final int TOUCH_MOVE = 1;
    private static final int TOUCH_UP = 2;
    private static final int TOUCH_CANCEL = 3;
    /** Lowest alpha the page and overlay are given; they are never fully transparent. */
    private static final float HIDDEN_ALPHA = 0.008f;
    /** Delay before focus goes back to the game after the last pointer lifts. */
    private static final long FOCUS_RELEASE_MS = 300;
    /**
     * Smallest batch flush accepts: the 4-byte touch count plus the 4-byte text length, so a batch
     * with no touches and no text is exactly 8 bytes.
     */
    private static final int BATCH_OVERHEAD = 8;
    /**
     * Interval between pollMic checks while a page permission request is pending.
     */
    private static final long MIC_POLL_MS = 250;
    /** Minimum wait before deciding a permission request whose dialog never took focus. */
    private static final long MIC_FIRST_MS = 1500;
    /**
     * Request code passed to requestPermissions; the outcome is read back later by pollMic through
     * checkSelfPermission.
     */
    private static final int MIC_REQUEST = 0x4142;
    /** Published + held + composing complete frames. */
    private static final int OVERLAY_BITMAPS = 3;

    /**
     * Main-looper handler; all view work is posted here, and the runnable fields are posted to and
     * removed from it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final String url;
    private final float designHeight;
    /**
     * Written by the game and read only by flush, always from position 0.
     */
    private final ByteBuffer out;
    /**
     * Cleared and refilled by poll on each call that finds queued lines.
     */
    private final ByteBuffer in;

    /**
     * Null before start runs and after tearDown; UI-thread methods check it before touching the
     * page.
     */
    private PageView web;
    /**
     * Set by tearDown and never cleared, so posted work that checks it does nothing afterwards.
     */
    private boolean destroyed;
    /**
     * Makes onPause and onResume reach the page once per transition.
     */
    private boolean paused;

    /*
     * WebView that ignores real touches; the game's touches are handed to it
     * through deliver().
     */
    private static final class PageView extends WebView {
        PageView(Context c) {
            super(c);
        }

        /** Touches from the game enter here. */
        boolean deliver(MotionEvent e) {
            // Calls WebView's own dispatch directly, skipping the override below that refuses
            // touches.
            return super.dispatchTouchEvent(e);
        }

        /** Real touches are not taken by the page. */
        @Override
        public boolean dispatchTouchEvent(MotionEvent e) {
            // Returning false leaves real screen touches to the views underneath.
            return false;
        }
    }

    /**
     * Which slots are pressed; downCount always equals the number of true entries.
     */
    private final boolean[] down = new boolean[MAX_POINTERS];
    private int downCount;
    /**
     * View that held focus before the page was added; focus is handed back to it.
     */
    private View gameFocus;
    /**
     * Uptime of the gesture's first down, reused as the down time of every event until all
     * pointers lift.
     */
    private long downTime;
    /**
     * Last position of each slot in view pixels; send reads these for every pointer that is down.
     */
    private final float[] px = new float[MAX_POINTERS];
    private final float[] py = new float[MAX_POINTERS];
    /**
     * Reused by send for each event; only the first n entries, one per down pointer, are filled.
     */
    private final MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[MAX_POINTERS];
    private final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[MAX_POINTERS];

    /* ---------------- overlay ---------------- */

    private final Object overlayLock = new Object();
    /**
     * One bitmap may be posted but not yet shown, one held by the view, and a third free for the
     * next copy.
     */
    private final Bitmap[] overlayBitmaps = new Bitmap[OVERLAY_BITMAPS];
    /**
     * Posted frame's x, y, w, h as fractions of the overlay view size.
     */
    private final float[] overlayRect = new float[4];
    /**
     * Pixel buffer and its side length; null and 0 while unbound.
     */
    private ByteBuffer overlayPixels;
    private int overlaySize;
    /**
     * Slot of the newest copied frame, or -1 after hideOverlay.
     */
    private int overlayPosted = -1;
    /**
     * Slot the overlay view is drawing, or -1; showOverlay never writes into it.
     */
    private int overlayHeld = -1;
    /**
     * Alpha shared by page and overlay, kept within HIDDEN_ALPHA..1.
     */
    private float overlayAlpha = HIDDEN_ALPHA;

    /**
     * At most one page request waits for the runtime dialog; a newer one denies the older.
     */
    private PermissionRequest pendingMic;
    /**
     * Set once the window is seen without focus after asking, meaning the dialog appeared.
     */
    private boolean micLostFocus;
    private long micAskedAt;
    /**
     * Pairs onPageStarted with onPageFinished so LOADED is queued once per started load.
     */
    private boolean loadStarted;
    private OverlayView overlay;

    /* ---------------- page -> game: queued lines ---------------- */

    private final Object lineLock = new Object();
    /**
     * UTF-8 payloads in arrival order; queuedBytes is their total length, without the 4-byte
     * prefixes poll adds.
     */
    private final ArrayDeque<byte[]> lines = new ArrayDeque<>();
    private int queuedBytes;

    /**
     * Safe-area insets as "l,t,r,b" in design units; written by measure on the UI thread, read by
     * the Bridge on another thread.
     */
    private volatile String insets = "0,0,0,0";

    /**
     * Last non-zero size of the page in pixels; volatile because pageWidth reads it from the
     * bridge thread.
     */
    private volatile int viewWidth;
    private volatile int viewHeight;

    // ---------------- entry point (Godot thread) ----------------

    public static ObratixWebHost create(Activity activity, String url, float designHeight, ByteBuffer out, ByteBuffer in) {
        // Returns at once while start runs later on the UI thread; until then flush work finds no
        // page and is dropped, and poll returns 0.
        final ObratixWebHost host = new ObratixWebHost(activity, url, designHeight, out, in);
        // Registered before start so lifecycle events during setup are already seen.
        activity.getApplication().registerActivityLifecycleCallbacks(host);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.start();
            }
        });
        return host;
    }

    private ObratixWebHost(Activity activity, String url, float designHeight, ByteBuffer out, ByteBuffer in) {
        this.activity = activity;
        this.url = url;
        // A non-positive design height falls back to 1080.
        this.designHeight = designHeight > 0 ? designHeight : 1080f;
        /* Both buffers are read and written little-endian. */
        this.out = out.order(ByteOrder.LITTLE_ENDIAN);
        this.in = in.order(ByteOrder.LITTLE_ENDIAN);
        // Pointer objects are created once so send allocates nothing but the event itself.
        for (int k = 0; k < MAX_POINTERS; k++) {
            props[k] = new MotionEvent.PointerProperties();
            coords[k] = new MotionEvent.PointerCoords();
        }
    }

    @SuppressWarnings({"deprecation", "SetJavaScriptEnabled"})
    private void start() {
        // destroy may already have torn down before this posted start ran.
        if (destroyed) return;
        try {
            // Game focus is captured before the page exists so it can be restored after the page
            // takes focus.
            gameFocus = activity.getCurrentFocus();
            if (gameFocus == null) gameFocus = activity.getWindow().getDecorView().findFocus();
            web = new PageView(activity);
            WebSettings s = web.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            // Pages and their resources may come from file URLs, while network loads are blocked.
            s.setAllowFileAccess(true);
            s.setAllowFileAccessFromFileURLs(true);
            s.setBlockNetworkLoads(true);
            s.setUseWideViewPort(true);
            s.setLoadWithOverviewMode(true);
            s.setSupportZoom(false);
            s.setBuiltInZoomControls(false);
            s.setDisplayZoomControls(false);
            s.setTextZoom(100);
            // Media may start without a user gesture, since page input arrives only as synthetic
            // touches.
            s.setMediaPlaybackRequiresUserGesture(false);
            // Force-dark is turned off only on API 29 through 32.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                s.setForceDark(WebSettings.FORCE_DARK_OFF);
            web.setBackgroundColor(Color.TRANSPARENT);
            web.setOverScrollMode(View.OVER_SCROLL_NEVER);
            web.setVerticalScrollBarEnabled(false);
            web.setHorizontalScrollBarEnabled(false);
            web.setHapticFeedbackEnabled(false);
            web.setLongClickable(false);
            // Long clicks are consumed so they open no selection or context menu.
            web.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            // The page must be focusable to take focus for text editing and the soft keyboard.
            web.setFocusable(true);
            web.setFocusableInTouchMode(true);
            web.setAlpha(HIDDEN_ALPHA);
            // Gives page script the out, viewportWidth, insets and editing calls.
            web.addJavascriptInterface(new Bridge(), JS_NAME);
            web.setWebViewClient(new Client());
            web.setWebChromeClient(new Chrome());
            // Every relayout recomputes size and insets, so rotation or a cutout change reaches
            // the page.
            web.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(
                    View v,
                    int l,
                    int t,
                    int r,
                    int b,
                    int ol,
                    int ot,
                    int orr,
                    int ob
                ) {
                    measure();
                }
            });
            /* Page and overlay are both added over the existing content, filling it. */
            // Page goes above the game's content, and the overlay is then added above the page.
            activity.addContentView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            overlay = new OverlayView(activity);
            overlay.setAlpha(overlayAlpha);
            activity.addContentView(overlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            /* Focus goes back to the view that held it before. */
            if (gameFocus != null) gameFocus.requestFocus();
            // Measures now in case layout is already known; measure falls back to the decor view's
            // size.
            measure();
            web.loadUrl(url);
            // READY is queued only when setup succeeds; any runtime failure queues FAIL init and
            // tears down instead.
            emit("READY android");
        } catch (RuntimeException e) {
            emit("FAIL init " + e.getClass().getSimpleName());
            tearDown();
        }
    }

    // ---------------- game -> page (called from the Godot thread) ----------------

    /** Copies a batch the game wrote into `out` and applies it on the UI thread. */
    public void flush(int n) {
        // Batches shorter than the header or longer than the buffer are ignored.
        if (n < BATCH_OVERHEAD || n > out.capacity()) return;
        // Copied on the caller's thread so the game may rewrite `out` once flush returns; the UI
        // thread works only on the copy.
        final byte[] b = new byte[n];
        ((Buffer) out).position(0);
        out.get(b, 0, n);
        ui.post(new Runnable() {
            @Override
            public void run() {
                apply(b);
            }
        });
    }

    /** Copies queued lines into `in` as length-prefixed records; returns the bytes written. */
    public int poll() {
        synchronized (lineLock) {
            // Returns 0 without clearing `in` when nothing is queued.
            if (lines.isEmpty()) return 0;
            ((Buffer) in).clear();
            while (!lines.isEmpty()) {
                byte[] chunk = lines.peekFirst();
                int need = 4 + chunk.length;
                // A line that does not fit stays at the head for the next poll. For example, with
                // 24 bytes left, a 30-byte line needs 34 and waits.
                if (need > in.remaining()) {
                    /* A line that can never fit the buffer is dropped. */
                    if (need > in.capacity()) {
                        // With a 1024-byte buffer, a 2000-byte line needs 2004 and could never
                        // fit, so it is removed.
                        lines.pollFirst();
                        queuedBytes -= chunk.length;
                        continue;
                    }
                    break;
                }
                in.putInt(chunk.length);
                in.put(chunk);
                lines.pollFirst();
                queuedBytes -= chunk.length;
            }
            // Position after clear equals the number of bytes written.
            return in.position();
        }
    }

    /**
     * Clamped on the UI thread and applied to both views; for example 0 becomes 0.008 and 2
     * becomes 1.
     */
    public void setOpacity(final float a) {
        ui.post(new Runnable() {
            @Override
            public void run() {
                overlayAlpha = Math.max(HIDDEN_ALPHA, Math.min(1.0f, a));
                if (web != null) web.setAlpha(overlayAlpha);
                if (overlay != null) overlay.setAlpha(overlayAlpha);
            }
        });
    }

    /** Binds the square RGBA pixel buffer overlay frames are copied from; an unusable buffer unbinds. */
    public void bindOverlay(ByteBuffer pixels, int size) {
        synchronized (overlayLock) {
            // The buffer must hold size*size RGBA bytes; for example size 256 needs 262144 bytes.
            if (pixels == null || size <= 0 || pixels.capacity() < size * size * 4) pixels = null;
            overlayPixels = pixels;
            overlaySize = pixels == null ? 0 : size;
        }
    }

    public void showOverlay(float x, float y, float w, float h) {
        synchronized (overlayLock) {
            if (overlayPixels == null) return;
            // Chooses the lowest slot that is neither held nor posted; with two exclusions among
            // three slots, the result is always 0..2, e.g. held 0 and posted 1 gives 2.
            int slot = 0;
            while (slot == overlayHeld || slot == overlayPosted) slot++;
            Bitmap b = overlayBitmaps[slot];
            // A bitmap is reallocated when missing or when the bound size changed.
            if (b == null || b.getWidth() != overlaySize) {
                if (b != null) b.recycle();
                b = Bitmap.createBitmap(overlaySize, overlaySize, Bitmap.Config.ARGB_8888);
                b.setPremultiplied(true);
                overlayBitmaps[slot] = b;
            }
            ((Buffer) overlayPixels).position(0);
            // Copying under the lock keeps showPostedOverlay from taking a half-written frame; the
            // position reset is needed because the copy reads from the buffer's current position.
            b.copyPixelsFromBuffer(overlayPixels);
            overlayPosted = slot;
            overlayRect[0] = x;
            overlayRect[1] = y;
            overlayRect[2] = w;
            overlayRect[3] = h;
        }
        // The same runnable may be queued many times; each run shows whatever frame is posted at
        // that moment.
        ui.post(showPostedOverlay);
    }

    private final Runnable showPostedOverlay = new Runnable() {
        @Override
        public void run() {
            Bitmap b;
            float x;
            float y;
            float w;
            float h;
            synchronized (overlayLock) {
                // -1 here means hideOverlay ran after this show was posted.
                if (overlayPosted < 0) return;
                // Marks the bitmap as in use by the view so the game thread will not copy into it.
                overlayHeld = overlayPosted;
                b = overlayBitmaps[overlayHeld];
                x = overlayRect[0];
                y = overlayRect[1];
                w = overlayRect[2];
                h = overlayRect[3];
            }
            // The view is updated outside the lock; only the chosen bitmap and rectangle were read
            // under it.
            if (overlay != null && !destroyed) overlay.show(b, x, y, w, h);
        }
    };

    public void hideOverlay() {
        synchronized (overlayLock) {
            // Clearing posted and removing pending shows stops an earlier showOverlay from
            // reappearing after the hide.
            overlayPosted = -1;
        }
        ui.removeCallbacks(showPostedOverlay);
        ui.post(hideOverlayView);
    }

    private final Runnable hideOverlayView = new Runnable() {
        @Override
        public void run() {
            synchronized (overlayLock) {
                // The held slot is released on the UI thread, so showOverlay may write into it
                // again.
                overlayHeld = -1;
            }
            if (overlay != null) overlay.hide();
        }
    };

    public void destroy() {
        // Unregisters on the caller's thread; the teardown itself is posted to the UI thread.
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        ui.post(new Runnable() {
            @Override
            public void run() {
                tearDown();
            }
        });
    }

    private void tearDown() {
        // Set first so runnables still queued see it and do nothing.
        destroyed = true;
        // Also reached without destroy, when the activity dies or setup fails.
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        ui.removeCallbacks(releaseFocus);
        ui.removeCallbacks(settleMic);
        if (pendingMic != null) {
            // A request still waiting on the dialog is denied so the page gets an answer.
            pendingMic.deny();
            pendingMic = null;
        }
        ui.removeCallbacks(showPostedOverlay);
        if (overlay != null) {
            android.view.ViewGroup ovParent = (android.view.ViewGroup) overlay.getParent();
            if (ovParent != null) ovParent.removeView(overlay);
            overlay = null;
        }
        // Bitmaps are recycled under the lock so the game thread cannot copy into one being freed;
        // onDraw skips recycled bitmaps.
        synchronized (overlayLock) {
            overlayPixels = null;
            overlaySize = 0;
            overlayPosted = overlayHeld = -1;
            for (int i = 0; i < OVERLAY_BITMAPS; i++) {
                if (overlayBitmaps[i] != null) overlayBitmaps[i].recycle();
                overlayBitmaps[i] = null;
            }
        }
        if (web != null) {
            // The keyboard is hidden while the page still has a window token.
            hideKeyboard();
            android.view.ViewGroup parent = (android.view.ViewGroup) web.getParent();
            if (parent != null) parent.removeView(web);
            web.removeJavascriptInterface(JS_NAME);
            web.destroy();
            web = null;
            // Once the page is gone, focus returns to the game view.
            if (gameFocus != null) gameFocus.requestFocus();
        }
    }

    // ---------------- sizing (one page, one coordinate space) ----------------

    private void measure() {
        if (web == null) return;
        int w = web.getWidth();
        int h = web.getHeight();
        // Before the page is laid out, the decor view's size is used; if that is also zero,
        // nothing is updated.
        if (w <= 0 || h <= 0) {
            View d = activity.getWindow().getDecorView();
            w = d.getWidth();
            h = d.getHeight();
        }
        if (w <= 0 || h <= 0) return;
        viewWidth = w;
        viewHeight = h;
        int l = 0;
        int t = 0;
        int r = 0;
        int b = 0;
        // Cutout insets exist only from API 28; earlier devices report zeros.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            android.view.WindowInsets rootInsets = web.getRootWindowInsets();
            android.view.DisplayCutout cut = (rootInsets != null) ? rootInsets.getDisplayCutout() : null;
            if (cut != null) {
                l = cut.getSafeInsetLeft();
                t = cut.getSafeInsetTop();
                r = cut.getSafeInsetRight();
                b = cut.getSafeInsetBottom();
            }
        }
        // Converts pixels to design units: with design height 1080 and a 2160-pixel view, a
        // 90-pixel top inset becomes 45.
        float scale = designHeight / h;
        String s =
            Math.round(l * scale) +
            "," +
            Math.round(t * scale) +
            "," +
            Math.round(r * scale) +
            "," +
            Math.round(b * scale);
        // The page is told only when the rounded insets change.
        if (!s.equals(insets)) {
            insets = s;
            web.evaluateJavascript("window.__obratixInsets&&window.__obratixInsets()", null);
        }
    }

    /**
     * Page width in design units matching the view's aspect ratio; 16:9 until
     * the view has been measured.
     */
    private int pageWidth() {
        final int w = viewWidth;
        final int h = viewHeight;
        // Unmeasured default: 1080 * 16 / 9 = 1920.
        if (w <= 0 || h <= 0) return Math.round(designHeight * 16f / 9f);
        // Keeps the view's aspect: a 2400x1080 view with design height 1080 gives 2400; the result
        // is at least 1.
        return Math.max(1, Math.round(designHeight * w / h));
    }

    // ---------------- input: Godot touch stream -> WebView ----------------

    private void apply(byte[] b) {
        if (web == null || destroyed) return;
        // Batch layout: int touch count, count records of TOUCH_BYTES, int text length, then text
        // bytes.
        ByteBuffer hdr = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        int n = hdr.getInt();
        // Requires the records plus the trailing text length to fit: n = 2 needs 24 + 4 bytes
        // after the count.
        if (n < 0 || n * (long) TOUCH_BYTES > hdr.remaining() - 4) return;
        for (int i = 0; i < n; i++) {
            int kind = hdr.get() & 0xff;
            int slot = hdr.get() & 0xff;
            hdr.getShort();
            float ax = hdr.getFloat();
            float ay = hdr.getFloat();
            touch(kind, slot, ax, ay);
        }
        int textN = hdr.getInt();
        if (textN > 0 && textN <= hdr.remaining()) {
            // Base64 lets any byte sequence sit inside the single-quoted script string.
            String txt = Base64.encodeToString(b, hdr.position(), textN, Base64.NO_WRAP);
            // The text is delivered only if the page defined the receiver function.
            web.evaluateJavascript("window.__obratixRx&&window.__obratixRx('" + txt + "')", null);
        }
    }

    /**
     * Deliver one edge of one pointer, with coordinates given as fractions of
     * the page size.
     */
    private void touch(int kind, int slot, float ax, float ay) {
        if (slot < 0 || slot >= MAX_POINTERS) return;
        // Fractions scale by the page's pixel size: 0.5 on a 1080-pixel-wide page gives 540.
        float vx = ax * web.getWidth();
        float vy = ay * web.getHeight();
        long eventTime = SystemClock.uptimeMillis();
        switch (kind) {
            case TOUCH_DOWN:
                // A second down for a slot already pressed is ignored.
                if (down[slot]) return;
                down[slot] = true;
                px[slot] = vx;
                py[slot] = vy;
                downCount = downCount + 1;
                // The first pointer starts a gesture: new down time, and a pending focus release
                // is cancelled.
                if (downCount == 1) {
                    downTime = eventTime;
                    ui.removeCallbacks(releaseFocus);
                    /* Only the first pointer moves focus into the page. */
                    if (!web.isFocused()) web.requestFocus();
                    send(MotionEvent.ACTION_DOWN, eventTime);
                } else {
                    // The slot is already marked down, so its index counts among the event's
                    // pointers; with slots 0 and 3 down, pressing slot 1 gives index 1.
                    send((indexOf(slot) << MotionEvent.ACTION_POINTER_INDEX_SHIFT) | MotionEvent.ACTION_POINTER_DOWN,
                        eventTime);
                }
                break;
            case TOUCH_MOVE:
                if (!down[slot]) return;
                px[slot] = vx;
                py[slot] = vy;
                send(MotionEvent.ACTION_MOVE, eventTime);
                break;
            case TOUCH_UP:
                if (!down[slot]) return;
                px[slot] = vx;
                py[slot] = vy;
                // Up is sent before the slot is cleared so the event still carries the lifting
                // pointer.
                if (downCount == 1) send(MotionEvent.ACTION_UP, eventTime);
                else send(
                    (indexOf(slot) << MotionEvent.ACTION_POINTER_INDEX_SHIFT) | MotionEvent.ACTION_POINTER_UP,
                    eventTime
                );
                down[slot] = false;
                downCount = downCount - 1;
                // Focus stays with the page for a short delay so a quick second touch keeps it.
                if (downCount == 0) ui.postDelayed(releaseFocus, FOCUS_RELEASE_MS);
                break;
            case TOUCH_CANCEL:
                if (!down[slot]) return;
                // Cancel on any pressed slot ends the whole gesture.
                cancelTouches(eventTime);
                break;
            default:
                break;
        }
    }

    private void cancelTouches(long eventTime) {
        // Sent while the slots are still marked down so the cancel event carries every pointer.
        if (downCount > 0 && web != null) send(MotionEvent.ACTION_CANCEL, eventTime);
        for (int i = 0; i < MAX_POINTERS; i++) down[i] = false;
        downCount = 0;
        // Scheduled even when nothing was down; giveFocusBack rechecks its own conditions when it
        // runs.
        ui.postDelayed(releaseFocus, FOCUS_RELEASE_MS);
    }

    /** Position of `slot` among the pointers that are down, ordered by slot. */
    private int indexOf(int slot) {
        int k = 0;
        // Counts pressed slots below `slot`: with 0, 2 and 5 down, slot 5 has index 2.
        for (int i = 0; i < slot; i++) if (down[i]) k++;
        return k;
    }

    private void send(int action, long t) {
        int n = 0;
        for (int i = 0; i < MAX_POINTERS; i++) {
            if (!down[i]) continue;
            // Pointer id is the slot number, so ids stay stable as other pointers come and go.
            props[n].id = i;
            props[n].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[n].clear();
            coords[n].x = px[i];
            coords[n].y = py[i];
            coords[n].pressure = 1.0f;
            coords[n].size = 1.0f;
            n++;
        }
        // No event is built when no pointer is down.
        if (n == 0) return;
        // Every pointer gets pressure and size 1, with no meta state, reported as a touchscreen.
        MotionEvent event = MotionEvent.obtain(
            downTime,
            t,
            action,
            n,
            props,
            coords,
            0,
            0,
            1.0f,
            1.0f,
            0,
            0,
            InputDevice.SOURCE_TOUCHSCREEN,
            0
        );
        try {
            // The event is recycled even when dispatch throws.
            web.deliver(event);
        } finally {
            event.recycle();
        }
    }

    // ---------------- focus residency ----------------

    /* Set on the UI thread; volatile because it is shared across threads. */
    private volatile boolean editing;

    /**
     * Posted with FOCUS_RELEASE_MS after the last pointer lifts or a gesture is cancelled.
     */
    private final Runnable releaseFocus = new Runnable() {
        @Override public void run() {
            giveFocusBack();
        }
    };

    /**
     * While the page is editing text it keeps focus and shows the soft
     * keyboard; when editing ends the keyboard is hidden and focus goes back
     * to the game unless a pointer is still down.
     */
    private void setEditing(boolean on) {
        // Stored before the page check so giveFocusBack sees the latest state.
        editing = on;
        if (web == null) return;
        if (on) {
            // A pending release is cancelled so the page keeps focus while editing.
            ui.removeCallbacks(releaseFocus);
            if (!web.isFocused()) web.requestFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE
            );
            if (imm != null) imm.showSoftInput(web, 0);
        } else {
            hideKeyboard();
            // With a pointer still down, focus goes back only after the gesture ends.
            if (downCount == 0) giveFocusBack();
        }
    }

    private void hideKeyboard() {
        if (web == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
            Context.INPUT_METHOD_SERVICE
        );
        if (imm != null) imm.hideSoftInputFromWindow(web.getWindowToken(), 0);
    }

    private void giveFocusBack() {
        // Focus is left alone while editing, while pointers are down, or when the page does not
        // hold focus.
        if (web == null || editing || downCount > 0 || !web.isFocused()) return;
        // Without a recorded game view, the page simply drops focus.
        if (gameFocus != null) gameFocus.requestFocus();
        else web.clearFocus();
    }

    // ---------------- line queue ----------------

    private void emit(String s) {
        if (s == null) return;
        // Carriage returns and newlines become spaces so each entry is one line.
        byte[] b = s.replace('\n', ' ').replace('\r', ' ').getBytes(StandardCharsets.UTF_8);
        synchronized (lineLock) {
            // Oldest lines are dropped until the new one fits within the cap; a line larger than
            // the cap is still added once the queue is empty.
            while (queuedBytes + b.length > MAX_QUEUED_LINE_BYTES && !lines.isEmpty()) {
                queuedBytes -= lines.pollFirst().length;
            }
            lines.addLast(b);
            queuedBytes += b.length;
        }
    }

    // ---------------- microphone grant ----------------

    private void answerPermission(PermissionRequest request) {
        if (request == null) return;
        String[] requested = request.getResources();
        // True only when at least one resource is asked for and every one is audio capture;
        // anything else is denied.
        boolean audioOnly = requested != null && requested.length > 0;
        if (requested != null) {
            for (String resource : requested) {
                if (!PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) audioOnly =
                    false;
            }
        }
        if (destroyed || !audioOnly) {
            request.deny();
            return;
        }
        // Already granted, so the page is answered at once without a dialog.
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
            return;
        }
        // Only one request waits at a time; an earlier one is denied.
        if (pendingMic != null) pendingMic.deny();
        pendingMic = request;
        micLostFocus = false;
        micAskedAt = SystemClock.uptimeMillis();
        activity.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, MIC_REQUEST);
        ui.removeCallbacks(settleMic);
        // Polling, not a result callback, decides when to answer.
        ui.postDelayed(settleMic, MIC_POLL_MS);
    }

    private final Runnable settleMic = new Runnable() {
        @Override public void run() {
            pollMic();
        }
    };

    /**
     * Answers the pending request once the permission dialog has gone, or
     * after MIC_FIRST_MS if the window never lost focus.
     */
    private void pollMic() {
        // Read once so the answer below uses the same request that was cleared.
        PermissionRequest pending = pendingMic;
        if (pending == null || destroyed) return;
        if (!activity.hasWindowFocus()) {
            /* The dialog holds focus; keep waiting. */
            micLostFocus = true;
            ui.postDelayed(settleMic, MIC_POLL_MS);
            return;
        }
        // Until focus has been lost, at least MIC_FIRST_MS must pass: asked at 0 and checked at
        // 500 ms, polling continues; at 1500 ms it decides.
        if (!micLostFocus && SystemClock.uptimeMillis() - micAskedAt < MIC_FIRST_MS) {
            ui.postDelayed(settleMic, MIC_POLL_MS);
            return;
        }
        // Cleared before answering so a cancel callback or later request does not see it.
        pendingMic = null;
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            pending.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
        } else {
            pending.deny();
        }
    }

    private final class Bridge {
        /** Lines from the page; host-reserved prefixes are ignored. */
        @JavascriptInterface
        public void out(String line) {
            // Host status prefixes are dropped so page lines cannot imitate them.
            if (
                line != null &&
                !line.startsWith("READY") &&
                !line.startsWith("LOADED") &&
                !line.startsWith("PAINT") &&
                !line.startsWith("FAIL")
            ) emit(line);
        }

        /** The design-space width for the current view. */
        @JavascriptInterface
        public int viewportWidth() {
            // Runs on the bridge thread; it reads only the volatile view size.
            return pageWidth();
        }

        /** Current insets in the shared design space. */
        @JavascriptInterface
        public String insets() {
            return insets;
        }

        /** The page starts or stops accepting text. */
        @JavascriptInterface
        public void editing(final boolean on) {
            // Bridge methods are called off the UI thread, so the editing change is posted.
            ui.post(new Runnable() {
                @Override
                public void run() {
                    setEditing(on);
                }
            });
        }
    }

    // ---------------- page callbacks ----------------

    private final class Chrome extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Console output becomes LOG lines; returning true marks the message handled.
            if (cm != null) emit("LOG " + cm.message());
            return true;
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // Answered on the UI thread, where pendingMic and the permission dialog are handled.
            ui.post(new Runnable() {
                @Override public void run() {
                    answerPermission(request);
                }
            });
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            // Cancelling the pending request stops polling, so it is never answered later.
            if (request == pendingMic) {
                pendingMic = null;
                ui.removeCallbacks(settleMic);
            }
        }
    }

    private final class Client extends WebViewClient {
        @Override
        public void onPageStarted(WebView v, String u, Bitmap favicon) {
            loadStarted = true;
        }

        @Override
        public void onPageFinished(WebView v, String u) {
            // Only a load that was seen starting produces LOADED.
            if (!loadStarted) return;
            loadStarted = false;
            emit("LOADED");
            // PAINT is queued once the content present at this point has been drawn.
            v.postVisualStateCallback(1L, new WebView.VisualStateCallback() {
                @Override
                public void onComplete(long id) {
                    emit("PAINT");
                }
            });
        }

        @Override
        public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
            // Only main-frame failures are reported; subresource errors are ignored.
            if (r != null && r.isForMainFrame()) emit(
                "FAIL load " + e.getErrorCode() + " " + e.getDescription()
            );
        }

        @Override
        public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
            // Returning true keeps the app alive; the host is torn down and does not restart.
            emit("FAIL renderer " + (d != null && d.didCrash() ? "crashed" : "killed"));
            tearDown();
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
            // Navigation started by the page is always cancelled, so the page stays on the loaded
            // URL.
            return true;
        }
    }

    // ---------------- overlay view ----------------

    /** Draws the latest overlay frame; never takes touches. */
    private static final class OverlayView extends View {
        /**
         * Bitmap filtering smooths the frame when it is scaled into the rectangle.
         */
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        private final RectF into = new RectF();
        private Bitmap bitmap;
        private float x;
        private float y;
        private float w;
        private float h;

        OverlayView(Context context) {
            super(context);
            // Needed so a plain View calls onDraw.
            setWillNotDraw(false);
            setClickable(false);
            setFocusable(false);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            /* Hidden until the first frame is shown. */
            setVisibility(GONE);
        }

        void show(Bitmap b, float px, float py, float pw, float ph) {
            bitmap = b;
            x = px;
            y = py;
            w = pw;
            h = ph;
            // Visibility is set only when it changes; invalidate always requests a redraw.
            if (getVisibility() != VISIBLE) setVisibility(VISIBLE);
            invalidate();
        }

        void hide() {
            bitmap = null;
            setVisibility(GONE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final Bitmap b = bitmap;
            if (b == null || b.isRecycled()) return;
            final float rw = getWidth();
            final float rh = getHeight();
            // Rectangle in fractions of the view: x = 0.25 and w = 0.5 on a 1000-pixel view spans
            // 250 to 750.
            into.set(x * rw, y * rh, (x + w) * rw, (y + h) * rh);
            // A null source rectangle draws the whole bitmap scaled into the destination.
            canvas.drawBitmap(bitmap, null, into, paint);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Touches always pass through to the views below.
            return false;
        }
    }

    // ---------------- lifecycle ----------------

    @Override
    public void onActivityPaused(Activity a) {
        if (a == activity && web != null && !paused) {
            paused = true;
            // Pausing cancels any gesture so the page is not left with pointers held down.
            cancelTouches(SystemClock.uptimeMillis());
            web.onPause();
        }
    }

    @Override
    public void onActivityResumed(Activity a) {
        if (a == activity && web != null && paused) {
            paused = false;
            web.onResume();
        }
    }

    @Override
    public void onActivityDestroyed(Activity a) {
        // Tears down only for the host's own activity.
        if (a == activity) tearDown();
    }

    @Override
    public void onActivityCreated(Activity a, Bundle state) {}

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle state) {}

    @Override
    public void onActivityStarted(Activity a) {}

    @Override
    public void onActivityStopped(Activity a) {}
}
