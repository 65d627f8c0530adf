/*
 * Helpers shared by the Robolectric tests: they seed the app's preference file, drive views, and
 * advance or drain the main looper. They also run a separate backend process whose printed lines
 * serve as evidence of requests. A reader thread collects those lines into a synchronized list,
 * and await polls conditions while idling the main looper so callbacks posted from network threads
 * are delivered.
 */
package com.qc.xxk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.qc.xxk.util.SharePreferenceUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Shared test steps: preferences, touches, waiting for replies, and the backend stand-in. */
public final class TestSupport {
    /**
     * Filled by the reader thread and read by the test thread. Iteration happens inside
     * synchronized blocks because the list's own lock covers single calls only.
     */
    private static final List<String> serverOutput = Collections.synchronizedList(new ArrayList<>());
    private static Process server;

    public static void putPreference(String key, Object value) {
        // Booleans are stored as booleans and any other value is cast to String, so other types
        // throw. commit writes synchronously, so a screen built afterwards reads the value.
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences(SharePreferenceUtil.PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
        (value instanceof Boolean ? editor.putBoolean(key, (Boolean) value) : editor.putString(key, (String) value)).commit();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Lets the main looper's clock run on, as the countdowns need. */
    public static void passSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    public static void touch(View view, float x) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Sends a down and then an up at (x, 5) with zero times, so the view sees one tap at
            // horizontal offset x.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 5, 0));
        }
    }

    /** Runs the main looper until the condition holds: replies come from other threads. */
    public static void await(BooleanSupplier condition) {
        // Fails with an assertion after ten seconds. Each round drains queued main-looper work,
        // then sleeps 10 ms so other threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts stubs/server once for the whole run, on the port of the app's base URL. */
    public static synchronized void startBackend() throws Exception {
        if (server != null) {
            return;
        }
        // Runs the server source file in a second JVM from the same Java installation; stderr is
        // merged into stdout so the reader sees every line.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8",
                "stubs/server/BackendServer.java").redirectErrorStream(true).start();
        // The hook kills the server when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    serverOutput.add(line);
                }
            } catch (Exception e) {
                // the server stopped
            }
        });
        // As a daemon thread, the reader cannot keep the test JVM alive after the tests end.
        reader.setDaemon(true);
        reader.start();
        // Blocks until the server says it is listening, so the first request cannot race its
        // startup; the ten-second limit of await applies here too.
        await(() -> serverOutput.contains("listening on port 18080"));
    }

    /** How many lines the server has printed that match regex. */
    public static int countServerLines(String regex) {
        synchronized (serverOutput) {
            // String.matches requires the whole line to match, not just a part of it.
            return (int) serverOutput.stream().filter(line -> line.matches(regex)).count();
        }
    }

    /** Waits for more than seen server lines matching regex; gives the newest one's first group. */
    public static String awaitServerLine(String regex, int seen) {
        // Callers pass a count taken before their action, so only a line added after that action
        // ends the wait.
        await(() -> countServerLines(regex) > seen);
        Pattern pattern = Pattern.compile(regex);
        synchronized (serverOutput) {
            String value = null;
            for (String line : serverOutput) {
                Matcher matcher = pattern.matcher(line);
                // All lines are scanned and the last match is kept, so the newest line's group
                // wins, for example the code of the most recent SMS.
                if (matcher.matches()) {
                    value = matcher.group(1);
                }
            }
            return value;
        }
    }
}
