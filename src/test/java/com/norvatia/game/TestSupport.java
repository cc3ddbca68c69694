package com.norvatia.game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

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

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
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
