/*
 * Shared helpers for the Robolectric tests. config reads the shipped config.json from the app's
 * assets, overwrites the named top-level sections and builds a BoltConfig from the result.
 * dispatcher wraps its argument as the analytics section and builds an AnalyticsDispatcher from
 * it. await alternates idling the main looper with real sleeps, so that both main-thread work and
 * background threads can move on. Server records every request for later string checks.
 */
package com.altero.pugpigbolt;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.analytics.AnalyticsDispatcher;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** What the tests share: the app's config with other sections, a local HTTP server, the log, waiting. */
public class TestSupport {

    /** The shipped config with the given top-level sections replaced. */
    public static BoltConfig config(String sectionsJson) throws Exception {
        JSONObject config;
        try (InputStream in = App.getContext().getAssets().open("config.json")) {
            config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONObject sections = new JSONObject(sectionsJson);
        // Each section replaces a whole top-level entry and nothing is merged inside it. For
        // example, {analytics:{...}} drops every provider the shipped config listed under
        // analytics.
        for (java.util.Iterator<String> keys = sections.keys(); keys.hasNext(); ) {
            String key = keys.next();
            config.put(key, sections.get(key));
        }
        return new BoltConfig(config.toString());
    }

    public static AnalyticsDispatcher dispatcher(String analyticsJson) throws Exception {
        // org.json accepts unquoted keys and single-quoted strings, so "{braze:{apiKey:'key'}}"
        // becomes the analytics section as it is.
        return new AnalyticsDispatcher(config("{analytics:" + analyticsJson + "}"));
    }

    /** The Android log's messages under tag. */
    public static List<String> log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    public static boolean await(BooleanSupplier done) throws InterruptedException {
        // 200 rounds, each with 50 ms of looper time and a 50 ms sleep, give about ten seconds
        // before the final check, and that check returns false on a timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    /** A local HTTP server that answers response to every request and keeps "path body" of each, with Mixpanel's data decoded. */
    public static class Server implements AutoCloseable {
        public final List<String> requests = new CopyOnWriteArrayList<>();
        public volatile String response = "{}";
        private final HttpServer server;

        public Server() throws IOException {
            // Port 0 lets the system pick a free port, which url() reads back afterwards.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // Only a body that starts with data= is decoded. The text after that
                // five-character prefix is URL-decoded and then Base64-decoded, and any other body
                // is kept exactly as sent.
                if (body.startsWith("data=")) {
                    body = new String(Base64.getDecoder().decode(URLDecoder.decode(body.substring(5), "UTF-8")), StandardCharsets.UTF_8);
                }
                requests.add(exchange.getRequestURI().getPath() + " " + body);
                // Each request gets status 200 and the current response text. The text is read on
                // every request, so a test can change it in the middle of a run.
                byte[] answer = response.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            });
            server.start();
        }

        public String sent() {
            return String.join("\n", requests);
        }

        public String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort();
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
