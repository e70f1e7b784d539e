/*
 * Drives WpDiag through Robolectric the way the process would. Each test resets the class's static
 * state, saves the two preferences, creates the content provider, then builds and resumes the
 * Unity activity before calling the public entry points from another thread or through the
 * overlay's buttons. Helpers find the overlay attached to the activity, read its button row by
 * position, advance the paused main looper in fixed steps and poll with real sleeps, because
 * capture, sharing and cleanup run on named worker threads. After each test, diagnostics are
 * turned off and those workers are joined, so none outlives its test.
 */
package com.telvora.wpdiag;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The jobs, each run as the app runs: the provider created at start, the Unity activity, the game's calls. */
@RunWith(RobolectricTestRunner.class)
public class WpDiagTest {
    Application app;
    /**
     * Rebuilt by start() in every test; overlay() looks the activity up in the static overlay map,
     * so tests that skip start() cannot use the overlay helpers.
     */
    ActivityController<UnityPlayerActivity> unity;

    @Before
    public void freshProcess() {
        // A new process starts with the class's initial state; the sandbox keeps statics between tests.
        WpDiag.on = WpDiag.loaded = false;
        // The panel shows this reset value as "step: - ", which
        // openTurnsOnAndShowsTheExpandedPanel matches.
        WpDiag.step = "-";
        WpDiag.unityContext = "";
        WpDiag.logFile = null;
        WpDiag.captureError = null;
        WpDiag.lines = 0;
        WpDiag.tail.clear();
        WpDiag.watchdogLines.clear();
        WpDiag.overlays.clear();
        // Holds no activity until start() builds one; startWithDiagnosticsOffRunsNothing checks
        // that the built activity lands here even with diagnostics off.
        WpDiag.unityActivity = new WeakReference<>(null);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void endProcess() throws Exception {
        // Both worker names get up to 10 s each to finish, so a capture or cleanup thread started
        // here is done before the next test resets the statics.
        if (WpDiag.on) WpDiag.turnOff();
        joinWorkers("WpDiagLogcat");
        joinWorkers("WpDiagClean");
    }

    /** Android creates the provider, then the Unity activity starts and resumes. */
    void start(boolean diagOn, boolean gles) {
        // Written with commit before the provider exists, as the saved flags of an earlier run
        // would be; start(true, true) then shows up as gles_next=true in the log.
        prefs().edit().putBoolean(WpDiag.PREF_ON, diagOn).putBoolean(WpDiag.PREF_GLES, gles).commit();
        Robolectric.setupContentProvider(WpDiag.class, "com.galsavia.waterpower.wpdiag");
        // setup() runs create, start, post-create and resume; idle(100) then runs the main-thread
        // work they posted, such as showing the overlay when diagnostics start on.
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        idle(100);
    }

    /** The game turns diagnostics on from its own thread. */
    WpDiag.Overlay open() throws Exception {
        // open runs off the main thread, as the game calls it; anything it posts to the main
        // looper waits until idle(100) runs it, and only then is the overlay looked up.
        Thread game = new Thread(WpDiag::open);
        game.start();
        game.join();
        idle(100);
        return overlay();
    }

    WpDiag.Overlay overlay() {
        return WpDiag.overlays.get(unity.get());
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("wpdiag", Context.MODE_PRIVATE);
    }

    static void idle(long ms) {
        // Moves the paused main looper's clock forward by ms and runs every task due in that span;
        // no real time passes.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void await(String what, BooleanSupplier done) throws Exception {
        // Up to 200 rounds, each advancing the looper 100 ms and sleeping 50 ms of real time, so
        // worker threads get about 10 s in all before the error names what was awaited.
        for (int i = 0; i < 200; i++) {
            idle(100);
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static void joinWorkers(String name) throws Exception {
        // Matches live threads by exact name and waits up to 10 s for each; a name with no thread
        // returns at once.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(name)) t.join(10000);
        }
    }

    Button button(String label) {
        int i = buttonLabels().indexOf(label);
        if (i < 0) throw new AssertionError("no button " + label);
        // Buttons sit in the panel's third child (index 2) in the order
        // openTurnsOnAndShowsTheExpandedPanel lists, so a change in child order breaks every
        // lookup here.
        return (Button) ((ViewGroup) overlay().panel.getChildAt(2)).getChildAt(i);
    }

    List<String> buttonLabels() {
        ViewGroup row = (ViewGroup) overlay().panel.getChildAt(2);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) out.add(((Button) row.getChildAt(i)).getText().toString());
        return out;
    }

    String status() {
        return overlay().status.getText().toString();
    }

    File diagDir() {
        return new File(app.getFilesDir(), "wpdiag");
    }

    static String read(InputStream in) throws Exception {
        // Closes the given stream and decodes all its bytes as UTF-8.
        try (InputStream is = in) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    boolean logged(String tag, String part) {
        // ShadowLog keeps every entry of the test, so this finds a fragment logged at any point so
        // far.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(part)) return true;
        }
        return false;
    }

    // Job 1
    @Test
    public void startWithDiagnosticsOffRunsNothing() throws Exception {
        start(false, false);
        assertFalse(WpDiag.isOn());
        assertNull(WpDiag.logFile);
        assertFalse(diagDir().exists());
        assertNull(overlay());
        // The activity is recorded even though diagnostics stay off and no overlay exists.
        assertEquals(unity.get(), WpDiag.unityActivity.get());
    }

    @Test
    public void startWithDiagnosticsOnRestartsCapture() throws Exception {
        start(true, true);
        assertTrue(WpDiag.isOn());
        assertTrue(logged(WpDiag.TAG, "start robolectric"));
        assertTrue(logged(WpDiag.TAG, "gles_next=true"));
        await("the capture file", () -> WpDiag.logFile.isFile());
        assertEquals(diagDir(), WpDiag.logFile.getParentFile());
        assertEquals(View.VISIBLE, overlay().panel.getVisibility());
    }

    // Job 2
    @Test
    public void openTurnsOnAndShowsTheExpandedPanel() throws Exception {
        start(false, false);
        WpDiag.Overlay o = open();
        assertTrue(WpDiag.isOn());
        assertTrue(prefs().getBoolean(WpDiag.PREF_ON, false));
        assertEquals(View.VISIBLE, o.panel.getVisibility());
        assertEquals(View.GONE, o.chip.getVisibility());
        // The pattern needs two spaces between the fields, whole seconds of uptime and the step on
        // the second line; the version and build are fixed text.
        assertTrue(status(), status().matches("(?s)WP diag 1\\.9\\.22 \\(124\\)  up \\d+s  log \\d+ lines\nstep: - .*"));
        assertEquals(Arrays.asList("Copy log", "Share log", "Freeze dump", "GLES: off", "Hide", "Off"), buttonLabels());
    }

    // Job 3
    @Test
    public void breadcrumbsShowAndDoneCollapsesThePanelOnce() throws Exception {
        start(true, false);
        WpDiag.Overlay o = overlay();
        WpDiag.step("load level 3");
        WpDiag.context("scene=Level3");
        WpDiag.watchdog("main blocked 5 s");
        // idle(600) runs the main-thread work that puts the three breadcrumbs on the status.
        idle(600);
        assertTrue(status(), status().contains("step: load level 3"));
        // A watchdog message adds the STUCK hint below the context line.
        assertTrue(status().contains("scene=Level3\nwatchdog: main blocked 5 s\nSTUCK? Press Share log, then Freeze dump."));

        // The overlay counts the 3 s on the wall clock.
        WpDiag.step("done level 3");
        idle(600);
        assertEquals(View.VISIBLE, o.panel.getVisibility());
        // A real sleep, because idling the looper alone would not let the 3 s after the done step
        // pass; idle(600) then lets the collapse run.
        Thread.sleep(3000);
        idle(600);
        assertEquals(View.GONE, o.panel.getVisibility());
        assertEquals(View.VISIBLE, o.chip.getVisibility());

        o.chip.performClick();
        idle(600);
        assertEquals(View.VISIBLE, o.panel.getVisibility());
        // The hint from the earlier watchdog is gone after the collapse, so reopening from the
        // chip shows the panel without it.
        assertFalse(status().contains("STUCK?"));
    }

    // Job 4
    @Test
    public void captureWritesTheFileAndShowsTheLastTwelveLines() throws Exception {
        // Earlier captures and shares, oldest first: with the new capture, the 3 newest stay.
        diagDir().mkdirs();
        // Four files with mtimes 1 s apart, from 1_000_000_000_000 to 1_000_000_003_000; with the
        // new capture that makes five, and only the three newest stay: the capture, logcat_3 and
        // wp_log_4.
        String[] earlier = {"logcat_1.txt", "wp_log_2.txt", "logcat_3.txt", "wp_log_4.txt"};
        for (int i = 0; i < earlier.length; i++) {
            File f = new File(diagDir(), earlier[i]);
            Files.write(f.toPath(), new byte[]{1});
            f.setLastModified(1_000_000_000_000L + i * 1000L);
        }
        start(false, false);
        open();
        for (int i = 1; i <= 20; i++) Log.i("GAME", "line " + i);
        await("the last line on the panel", () -> overlay().log.getText().toString().endsWith("I GAME: line 20"));
        String[] shown = overlay().log.getText().toString().split("\n");
        assertEquals(12, shown.length);
        assertTrue(shown[0], shown[0].matches("\\d\\d:\\d\\d:\\d\\d I GAME: line 9"));
        String file = Files.readString(WpDiag.logFile.toPath());
        // The file keeps the full threadtime form with date, milliseconds, pid and tid, unlike the
        // shortened panel lines.
        assertTrue(file.matches("(?s).*\n\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} +\\d+ +\\d+ I GAME +: line 20\n.*"));
        assertTrue(WpDiag.logFile.getName().matches("logcat_\\d{8}_\\d{6}\\.txt"));
        String[] kept = diagDir().list((d, n) -> n.startsWith("logcat_") || n.startsWith("wp_log_"));
        // Sorted by name, so the expected list is in lexicographic order, not by age.
        Arrays.sort(kept);
        assertEquals(Arrays.asList(WpDiag.logFile.getName(), "logcat_3.txt", "wp_log_4.txt"), Arrays.asList(kept));

        // Killing the logcat process must surface as a capture error on the status within await's
        // 10 s.
        WpDiag.logcat.destroy();
        await("the capture error", () -> status().contains("CAPTURE: logcat exited"));
    }

    // Job 5, with what every report holds
    @Test
    public void copyPutsTheReportOnTheClipboardAndInLastCopy() throws Exception {
        start(false, false);
        // Breadcrumbs are kept while diagnostics are off.
        WpDiag.step("load level 7");
        WpDiag.context("scene=Level7");
        WpDiag.watchdog("UnityMain stuck 12 s");
        // This file sits in the files folder, outside wpdiag, and its text goes into the report
        // under its own heading.
        Files.write(new File(app.getFilesDir(), "loading_watchdog.txt").toPath(), "stage 4 of 9".getBytes());
        open();
        Log.i("GAME", "before copy");
        await("the captured line", () -> overlay().log.getText().toString().contains("before copy"));

        // The click builds the report at once: the clipboard, last_copy.txt and the toast are
        // checked without idling.
        button("Copy log").performClick();
        ClipData clip = app.getSystemService(ClipboardManager.class).getPrimaryClip();
        assertEquals("Water Power log", clip.getDescription().getLabel().toString());
        String report = clip.getItemAt(0).getText().toString();
        assertEquals(report, Files.readString(new File(diagDir(), "last_copy.txt").toPath()));
        // The KB figure uses integer division of the character count: a 5000-char report shows 4
        // KB.
        assertEquals("Log copied (" + report.length() / 1024 + " KB). Paste it into the Discord chat.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(report.startsWith("=== Water Power diag 1.9.22 (124) ===\nrobolectric robolectric"));
        // Each fragment marks a section every report holds; the exits count is 0 because no exit
        // records were added in this test.
        for (String part : new String[]{" UTC, process start ", "step load level 7 (", "loaded=true, gles_next=false",
                "unity scene=Level7\n", "--- threads (name#tid state cpu_ms_in_0.5s) ---\n",
                "watchdog UnityMain stuck 12 s\n", "--- loading_watchdog.txt ---\nstage 4 of 9\n",
                "--- previous exits (0) ---\n", "--- logcat " + WpDiag.logFile.getName(), "GAME    : before copy"}) {
            assertTrue(part, report.contains(part));
        }
    }

    // Job 6
    @Test
    public void shareWritesTheLogAndOffersItThroughTheProvider() throws Exception {
        start(false, false);
        open();
        button("Share log").performClick();
        // The toast shows at the click while the report is written on the WpDiagShare thread;
        // joining it and idling lets the chooser start.
        assertEquals("Preparing the log…", ShadowToast.getTextOfLatestToast());
        joinWorkers("WpDiagShare");
        idle(100);

        Intent chooser = shadowOf(unity.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send the Water Power log", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The read grant lets the app picked in the chooser open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        String name = uri.getLastPathSegment();
        // The URI is the provider authority plus the bare file name, which the provider looks up
        // inside wpdiag.
        assertEquals("content://com.galsavia.waterpower.wpdiag/" + name, uri.toString());
        assertTrue(name, name.matches("wp_log_\\d{8}_\\d{6}\\.txt"));

        File file = new File(diagDir(), name);
        String shared = read(app.getContentResolver().openInputStream(uri));
        assertEquals(Files.readString(file.toPath()), shared);
        assertTrue(shared.startsWith("=== Water Power diag 1.9.22 (124) ==="));
        // The query gives the display name in column 0 and the size in column 1, both matching the
        // file on disk.
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(name, c.getString(0));
            assertEquals(file.length(), c.getLong(1));
        }
    }

    // Job 7
    @Test
    public void freezeDumpBlocksTheMainThreadOnlyWhenConfirmed() throws Exception {
        start(false, false);
        open();
        button("Freeze dump").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Freeze dump", shadowOf(dialog).getTitle().toString());
        long before = SystemClock.uptimeMillis();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(1000);
        // Cancel must not block: after idling 1 s, less than 2 s of looper time has passed.
        assertTrue(SystemClock.uptimeMillis() - before < 2000);

        button("Freeze dump").performClick();
        before = SystemClock.uptimeMillis();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(250);
        // After confirming, nothing blocks inside the click or the first 250 ms.
        assertTrue(SystemClock.uptimeMillis() - before < 1000);
        idle(100);
        // The next idle must run a main-thread block of about 120 s, which moves the sandbox clock
        // past 120_300 ms from the click.
        assertTrue(SystemClock.uptimeMillis() - before >= 120_300);
    }

    // Job 8
    @Test
    public void glesToggleForcesGlesAtTheNextStart() throws Exception {
        start(false, false);
        open();
        // The toggle saves the flag and relabels the button at once, with no idling.
        button("GLES: off").performClick();
        assertTrue(prefs().getBoolean(WpDiag.PREF_GLES, false));
        assertEquals("GLES: on", overlay().gles.getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Next start uses OpenGL ES."));

        Intent launch = new Intent(app, UnityPlayerActivity.class).putExtra("unity", "-screen-fullscreen 1");
        // The "unity" extra carries engine arguments; creating a Unity activity with the flag on
        // appends -force-gles, and the second create shows it is added only once.
        Robolectric.buildActivity(UnityPlayerActivity.class, launch).create();
        assertEquals("-screen-fullscreen 1 -force-gles", launch.getStringExtra("unity"));
        Robolectric.buildActivity(UnityPlayerActivity.class, launch).create();
        assertEquals("-screen-fullscreen 1 -force-gles", launch.getStringExtra("unity"));

        button("GLES: on").performClick();
        assertFalse(prefs().getBoolean(WpDiag.PREF_GLES, true));
        assertEquals("GLES: off", overlay().gles.getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Next start uses the default graphics."));
    }

    // Job 9
    @Test
    public void hideShowAndPauseResume() throws Exception {
        start(false, false);
        WpDiag.Overlay o = open();
        button("Hide").performClick();
        assertEquals(View.GONE, o.panel.getVisibility());
        assertEquals(View.VISIBLE, o.chip.getVisibility());
        o.chip.performClick();
        assertEquals(View.VISIBLE, o.panel.getVisibility());
        assertEquals(View.GONE, o.chip.getVisibility());

        unity.pause();
        WpDiag.step("while paused");
        idle(2000);
        // While paused, the status is not refreshed even after 2 s of looper time; resuming
        // refreshes it.
        assertFalse(status().contains("while paused"));
        unity.resume();
        idle(100);
        assertTrue(status().contains("step: while paused"));

        // A destroyed activity's overlay goes with it.
        unity.pause().stop().destroy();
        // Destroying the only activity must leave the map empty.
        assertTrue(WpDiag.overlays.isEmpty());
    }

    // Job 10
    @Test
    public void offClearsEverything() throws Exception {
        start(false, false);
        WpDiag.Overlay o = open();
        button("GLES: off").performClick();
        // Waits until a capture is running, so Off has a live logcat process and a file to remove.
        await("the capture", () -> WpDiag.logcat != null && WpDiag.logFile.isFile());
        // Kept in a local before Off, so its end can be checked after the workers join.
        Process logcat = WpDiag.logcat;

        button("Off").performClick();
        assertEquals("Diagnostics off. 4 taps on the version in Settings turn them on again.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(WpDiag.isOn());
        assertFalse(prefs().getBoolean(WpDiag.PREF_ON, true));
        // Off resets GLES too, though it was switched on above.
        assertFalse(prefs().getBoolean(WpDiag.PREF_GLES, true));
        assertNull(o.panel.getParent());
        assertNull(o.chip.getParent());
        assertTrue(WpDiag.overlays.isEmpty());
        joinWorkers("WpDiagLogcat");
        joinWorkers("WpDiagClean");
        assertFalse(logcat.isAlive());
        // Once WpDiagClean has joined, every file in wpdiag, the capture included, is gone.
        assertEquals(0, diagDir().listFiles().length);
    }

    // Job 11
    @Test
    public void reportStallRecordsANonFatal() throws Exception {
        start(false, false);
        // FirebaseCrashlytics here logs the recorded non-fatal under its tag, with the stall kind
        // as the loading_stall key and the detail as the message.
        assertTrue(WpDiag.reportStall("level_load", "no progress for 30 s"));
        assertTrue(logged("FirebaseCrashlytics",
                "non-fatal com.telvora.wpdiag.WpDiag$LoadingStall: no progress for 30 s keys={loading_stall=level_load}"));
    }

    // The rules that the jobs rest on

    @Test
    public void shortLineShortensThreadtimeAndCutsOtherText() {
        // A threadtime line keeps time, level, tag and message: date, milliseconds, pid and tid
        // are dropped, and the tag's padding closes up to "WPDIAG:".
        assertEquals("12:34:56 I WPDIAG: step x", WpDiag.shortLine("12-15 12:34:56.789  1234  5678 I WPDIAG  : step x"));
        assertEquals("java.lang.Error: x", WpDiag.shortLine("java.lang.Error: x"));
        String longText = "x".repeat(200);
        // Other text passes through, but beyond 150 chars it is cut to 150 plus an ellipsis, so
        // 200 x's become 150 and "…".
        assertEquals("x".repeat(150) + "…", WpDiag.shortLine(longText));
    }

    @Test
    public void readHeadTailMarksTheSkippedBytes() throws Exception {
        File f = File.createTempFile("capture", ".txt");
        Files.write(f.toPath(), "0123456789abcdefghijklmnopqrst".getBytes(StandardCharsets.UTF_8));
        // Of 30 bytes, head 5 keeps "01234" and tail 10 keeps "klmnopqrst"; the 30 - 5 - 10 = 15
        // bytes between become the marker.
        assertEquals("01234\n…… 15 bytes skipped ……\nklmnopqrst", WpDiag.readHeadTail(f, 5, 10));
        // When head plus tail, 10 + 20, covers all 30 bytes, the file comes back whole.
        assertEquals("0123456789abcdefghijklmnopqrst", WpDiag.readHeadTail(f, 10, 20));
    }

    @Test
    public void keyThreadsKeepsTheKeyBlocksOrFallsBackToTheStart() {
        String trace = "----- pid 1 at 2026 -----\n\n\"main\" prio=5 tid=1 Blocked\n  at Game.load\n\n"
                + "\"Binder:1_2\" prio=5 tid=9 Native\n  at binder\n\n\"UnityGfxDeviceW\" prio=5 tid=30 Waiting\n  at gfx\n\n"
                + "\"UnityMain\" prio=5 tid=31 Runnable\n  at il2cpp";
        // Only the main and Unity thread blocks are kept, in trace order, each followed by a blank
        // line; the header and the Binder block are dropped.
        assertEquals("\"main\" prio=5 tid=1 Blocked\n  at Game.load\n\n\"UnityGfxDeviceW\" prio=5 tid=30 Waiting\n  at gfx\n\n"
                + "\"UnityMain\" prio=5 tid=31 Runnable\n  at il2cpp\n\n", WpDiag.keyThreads(trace));
        String noKey = "\"Binder:1_2\" prio=5\n" + "y".repeat(30000);
        // With no key thread, the fallback is the first 20000 chars plus an ellipsis, so the
        // 30000-char sample is cut there.
        assertEquals(noKey.substring(0, 20000) + "…", WpDiag.keyThreads(noKey));
    }

    @Test
    public void providerServesOnlyPlainNamesOfExistingFiles() throws Exception {
        start(false, false);
        diagDir().mkdirs();
        Files.write(new File(app.getFilesDir(), "secret.txt").toPath(), new byte[]{1});
        Files.write(new File(diagDir(), "wp_log_1.txt").toPath(), "log".getBytes(StandardCharsets.UTF_8));
        String base = "content://com.galsavia.waterpower.wpdiag/";
        assertEquals("log", read(app.getContentResolver().openInputStream(Uri.parse(base + "wp_log_1.txt"))));
        // Encoded slashes, "..", and absent names all give FileNotFoundException on open and a
        // null cursor on query; the file one folder up is never served.
        for (String name : new String[]{"..%2Fsecret.txt", "a%2Fwp_log_1.txt", "..", "missing.txt"}) {
            Uri uri = Uri.parse(base + name);
            try {
                app.getContentResolver().openInputStream(uri).close();
                throw new AssertionError("served " + name);
            } catch (java.io.FileNotFoundException expected) {
            }
            assertNull(name, app.getContentResolver().query(uri, null, null, null, null));
        }
    }

    @Test
    public void previousExitsCarryAnrTraces() throws Exception {
        start(false, false);
        // Newest first, as Android lists them; the native crash's tombstone is no text trace.
        String[] traces = {"native tombstone", "\"main\" prio=5\n  at first\n\n\"Binder:1\" prio=5\n  at binder",
                "\"main\" prio=5\n  at second", "\"main\" prio=5\n  at third"};
        int anr = android.app.ApplicationExitInfo.REASON_ANR;
        int[] reasons = {android.app.ApplicationExitInfo.REASON_CRASH_NATIVE, anr, anr, anr};
        android.app.ActivityManager am = app.getSystemService(android.app.ActivityManager.class);
        // Added oldest entry first, with timestamps 60 s apart from 1_700_000_000_000 down to
        // 1_699_999_820_000.
        for (int i = traces.length - 1; i >= 0; i--) {
            shadowOf(am).addApplicationExitInfo(org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
                    .newBuilder().setTimestamp(1_700_000_000_000L - i * 60_000L).setReason(reasons[i])
                    .setTraceInputStream(new java.io.ByteArrayInputStream(traces[i].getBytes(StandardCharsets.UTF_8)) {
                        @Override public void close() { reset(); } // Android opens each trace anew
                    }).build());
        }
        StringBuilder copy = new StringBuilder();
        WpDiag.appendExitReasons(copy, false);
        // The copy holds one line per exit and only the newest ANR trace, cut to its key threads,
        // so the Binder block is left out.
        assertTrue(copy.toString(), copy.toString().matches("--- previous exits \\(4\\) ---\n"
                + "2023-11-14 22:13:20 reason=5 .*\n2023-11-14 22:12:20 reason=6 .*\n"
                + "--- ANR trace 2023-11-14 22:12:20 reason=6 \\(key threads\\) ---\n\"main\" prio=5\n  at first\n\n\n"
                + "2023-11-14 22:11:20 reason=6 .*\n2023-11-14 22:10:20 reason=6 .*\n"));

        StringBuilder share = new StringBuilder();
        // Sharing holds the two newest ANR traces in full; the third ANR's trace and the tombstone
        // stay out.
        WpDiag.appendExitReasons(share, true);
        assertTrue(share.toString(), share.toString().contains(
                "--- ANR trace 2023-11-14 22:12:20 reason=6 ---\n" + traces[1] + "\n2023-11-14 22:11:20 reason=6 "));
        assertTrue(share.toString().contains("--- ANR trace 2023-11-14 22:11:20 reason=6 ---\n" + traces[2] + "\n"));
        assertFalse(share.toString().contains("tombstone"));
        assertFalse(share.toString().contains("at third"));
    }

    @Test
    public void copyRetriesWithTheNewerHalfThenGivesUp() throws Exception {
        start(false, false);
        open();
        new File(diagDir(), "last_copy.txt").mkdirs(); // writing the copy fails every time
        button("Copy log").performClick();
        assertEquals("Copy failed, please use Share log.", ShadowToast.getTextOfLatestToast());
        List<Integer> sizes = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(WpDiag.TAG)) {
            // The fourth word of each failure line is the size tried.
            if (item.msg.startsWith("copy failed at ")) sizes.add(Integer.parseInt(item.msg.split(" ")[3]));
        }
        assertEquals(3, sizes.size());
        // Each retry keeps the newer half, size - size / 2, so an odd size rounds up: 1001 chars
        // give 501, then 251.
        for (int i = 1; i < 3; i++) assertEquals(sizes.get(i - 1) - sizes.get(i - 1) / 2, (int) sizes.get(i));
        String last = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        // After three failures the clipboard still holds the last, smallest attempt, while the
        // toast points to Share log.
        assertEquals((int) sizes.get(2), last.length());
    }
}
