package com.norvatia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvatia.game.launcher.MainActivity;
import com.norvatia.game.main.SAMP;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** What the tests share: the web API's files on 127.0.0.1, the main looper, the engine's lines. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Files of the game's web API, served on 127.0.0.1 while a test runs; tests change them at will. */
    public static final class WebApi implements AutoCloseable {
        public final Map<String, String> files = new ConcurrentHashMap<>();
        private final HttpServer server;

        public WebApi() throws IOException {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/api/", exchange -> {
                String body = files.get(exchange.getRequestURI().getPath().substring("/api/".length()));
                byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
            // The launcher's setting for its web API
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("api_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/").commit();
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }

    /** Runs the main looper until the condition holds (answers from other threads come through it). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the main looper's clock run on, e.g. past a fade or a polling interval. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Scrolls the view's panel to it, as a finger would, and checks that the whole view then shows
     * on the screen, text included.
     */
    public static View reach(View view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        Rect shown = new Rect();
        assertTrue("not shown whole on the screen: " + view, view.isShown() && view.getGlobalVisibleRect(shown)
                && shown.width() == view.getWidth() && shown.height() == view.getHeight());
        if (view instanceof TextView && ((TextView) view).getLayout() != null) {
            TextView label = (TextView) view;
            assertTrue("text cut: " + label.getText(), label.getLayout().getHeight()
                    <= label.getHeight() - label.getTotalPaddingTop() - label.getTotalPaddingBottom());
        }
        return view;
    }

    /** A real touch at the view's centre: a finger down and up, sent through the view's window. */
    public static void tap(View view) {
        int[] at = new int[2];
        reach(view).getLocationInWindow(at);
        touch(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /** A real touch at this point of the window. */
    public static void touch(View window, float x, float y) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            window.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Starts the game activity as the launcher's play button does, with every overlay over it. */
    public static ActivityController<SAMP> startGame() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.startGta();
        Intent game = shadowOf(launcher).getNextStartedActivity();
        launcher.finish();
        return Robolectric.buildActivity(SAMP.class, game).setup();
    }

    /** Every view under root that passes the test, in layout order. */
    public static List<View> find(View root, Predicate<View> test) {
        List<View> found = new ArrayList<>();
        if (test.test(root)) found.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(find(group.getChildAt(i), test));
        }
        return found;
    }

    /** The one view under root that shows exactly this text. */
    public static TextView withText(View root, String text) {
        List<View> found = find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
        assertEquals(text, 1, found.size());
        return (TextView) found.get(0);
    }

    /** The lines that the engine stand-in printed, appended to SAMP_STUB_LOG (see pom.xml). */
    public static final class Engine {
        private static final Path LOG = Paths.get(System.getenv("SAMP_STUB_LOG"));
        private final int start;

        public Engine() throws IOException {
            start = all().size();
        }

        private static List<String> all() throws IOException {
            return Files.exists(LOG) ? Files.readAllLines(LOG, StandardCharsets.UTF_8) : new ArrayList<>();
        }

        /** What the engine got since this object was made. */
        public List<String> lines() throws IOException {
            List<String> lines = all();
            return new ArrayList<>(lines.subList(start, lines.size()));
        }
    }
}
