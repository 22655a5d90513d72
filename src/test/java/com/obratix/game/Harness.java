package com.obratix.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/** What the example and the tests share: the engine's side of the buffers and the installer's answers. */
final class Harness {
    private Harness() {}

    /**
     * Robolectric's installer session, except that commit() only keeps the status IntentSender,
     * as a real installer does until it has an answer; the answers are then sent through it.
     */
    @Implements(PackageInstaller.Session.class)
    public static class QuietSession extends ShadowPackageInstaller.ShadowSession {
        static IntentSender committed;

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            committed = statusReceiver;
        }
    }

    /** A page's permission request, as the browser engine hands it to the WebChromeClient; keeps the answer. */
    static final class Ask extends PermissionRequest {
        final String[] resources;
        String answer;

        Ask(String... resources) {
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse("file:///android_asset/"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] granted) { answer = "granted " + String.join(",", granted); }
        @Override public void deny() { answer = "denied"; }
    }

    /** Waits for ObratixAndroid's install thread, then runs what it posted. */
    static void joinInstall() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("obratix-install".equals(t.getName())) t.join();
        }
        idle();
    }

    /** Sends the installer's status (and confirm intent, if any) through the committed IntentSender. */
    static void answer(Context context, Integer status, Intent confirm) throws Exception {
        Intent fill = new Intent();
        if (status != null) fill.putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (confirm != null) fill.putExtra(Intent.EXTRA_INTENT, confirm);
        QuietSession.committed.sendIntent(context, 0, fill, null, null);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes a batch into `out`: touches as {kind, slot, x, y}, then the text; returns its length. */
    static int batch(ByteBuffer out, float[][] touches, String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        out.clear();
        out.order(ByteOrder.LITTLE_ENDIAN).putInt(touches.length);
        for (float[] touch : touches) {
            out.put((byte) touch[0]).put((byte) touch[1]).putShort((short) 0).putFloat(touch[2]).putFloat(touch[3]);
        }
        out.putInt(t.length).put(t);
        return out.position();
    }

    /** Decodes the `n` bytes poll() wrote into `in`. */
    static List<String> lines(ByteBuffer in, int n) {
        List<String> lines = new ArrayList<>();
        ByteBuffer b = in.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        b.position(0);
        while (b.position() < n) {
            byte[] line = new byte[b.getInt()];
            b.get(line);
            lines.add(new String(line, StandardCharsets.UTF_8));
        }
        return lines;
    }

    /** Calls the page's ObratixNative interface as the page's script does. */
    static Object page(WebView web, String method, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("ObratixNative");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** The views the newest host added over the activity's content: the page, then the overlay. */
    static List<View> hosted(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            if (v instanceof WebView) views.clear();
            if (v instanceof WebView || !views.isEmpty()) views.add(v);
        }
        return views;
    }
}
