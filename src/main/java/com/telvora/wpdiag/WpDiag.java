/*
 * Collects diagnostics inside a Unity game and hands them to the player as a report; log capture
 * and the overlay only run while the persisted diag_on flag is set. As a ContentProvider it is
 * created early in the process, where it reads that flag, registers activity callbacks and, when
 * the flag is on, starts a background thread that pipes this process's logcat into a file and into
 * a shared in-memory tail. The callbacks attach an Overlay to each resumed Unity activity. The
 * overlay's 500 ms main-thread loop shows step, watchdog and tail state, and its buttons either
 * build a report through report() or toggle the GLES flag that onActivityPreCreated applies on the
 * next launch. Shared reports are served back through this provider's read-only openFile and
 * query, and every static helper relies on onCreate having set app and dir first.
 */
package com.telvora.wpdiag;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

/**
 * On-device diagnostics.
 *
 * Stays dormant until opened (4 taps on the version in Settings). From that
 * moment it:
 * - captures this process's logcat to a rotated file in app storage,
 * - runs a floating overlay on the Unity activity with the last log lines
 *   and the level load step,
 * - can start Unity with -force-gles on the next launch (one toggle, one
 *   restart),
 * - copies or shares a report with thread states, previous exits and
 *   ANR traces.
 *
 * Freeze dump blocks the main thread for 120 s on purpose so that Android
 * records a trace of where the game hangs. None of this runs until the
 * player asks.
 */
public class WpDiag extends ContentProvider {

    static final String TAG = "WPDIAG";
    static final String PREF_ON = "diag_on";
    static final String PREF_GLES = "diag_gles";
    /**
     * Rotation limit for the capture file, compared against an estimate of two bytes per character
     * plus one per newline rather than the real UTF-8 size; 24 × 1024 × 1024 is 25,165,824.
     */
    static final long MAX_LOG_BYTES = 24L * 1024 * 1024;
    /**
     * Capture files and shared reports both count toward this limit in prune, so at most three of
     * them survive together.
     */
    static final int KEEP_LOGS = 3;
    /**
     * Upper bound on the in-memory tail; the overlay shows only its last SHOWN_LINES entries.
     */
    static final int TAIL_LINES = 2000;
    static final int SHOWN_LINES = 12;
    /**
     * Byte budgets handed to readHeadTail for the logcat section: Copy keeps about 40 KB from the
     * start and 160 KB from the end, while Share writes a file and keeps up to 1 MiB and 7 MiB.
     */
    static final int COPY_HEAD_BYTES = 40000;
    static final int COPY_TAIL_BYTES = 160000;
    static final int SHARE_HEAD_BYTES = 1024 * 1024;
    static final int SHARE_TAIL_BYTES = 7 * 1024 * 1024;

    /**
     * Set once in onCreate; prefs, report and every helper that touches dir dereference these, so
     * none of them works before the provider is created.
     */
    static Context app;
    static File dir;
    /**
     * Taken when the class is initialized and used for the uptime shown in the overlay and the
     * report.
     */
    static final long startMs = System.currentTimeMillis();
    /**
     * on mirrors the diag_on preference; loaded turns true on a step starting with done or when
     * diagnostics are opened, and it drives the collapse and the STUCK hint.
     */
    static volatile boolean on, loaded;
    /**
     * Latest breadcrumb and Unity context string, written by whatever thread calls step or context
     * and read by the overlay loop and report.
     */
    static volatile String step = "-", unityContext = "";
    static volatile long stepAtMs = startMs;
    /**
     * Capture file currently being written; each startCapture replaces it, and report reads
     * whichever file it points to.
     */
    static volatile File logFile;
    /**
     * Running count of captured lines, incremented under the tail lock and never reset, not even
     * on rotation.
     */
    static volatile long lines;
    /**
     * Null while capture runs; otherwise holds the failure text or "logcat exited", so the overlay
     * and report can show why the log stopped.
     */
    static volatile String captureError;
    // Written by the capture thread, read by the overlay and the reports.
    static final ArrayDeque<String> tail = new ArrayDeque<>();
    /**
     * Grows for the life of the process; every access is synchronized on the list itself.
     */
    static final List<String> watchdogLines = new ArrayList<>();
    /**
     * The references are weak, and an activity's overlay, which holds the activity, is dropped when
     * it is destroyed, so the diagnostics never keep a finished activity alive.
     */
    static WeakReference<Activity> unityActivity = new WeakReference<>(null);
    /**
     * Touched from lifecycle callbacks, from open's posted task and from the Off button, all of
     * which run on the main thread.
     */
    static final WeakHashMap<Activity, Overlay> overlays = new WeakHashMap<>();
    static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Handle to the running logcat child, so turnOff can destroy it, which ends the capture
     * thread's blocking readLine.
     */
    static volatile Process logcat;

    public static boolean isOn() {
        return on;
    }

    /** Turns diagnostics on and shows the overlay expanded. */
    public static void open() {
        // Everything runs on the main thread, so open can be called from any thread.
        main.post(() -> {
            try {
                if (!on) {
                    on = true;
                    // commit writes synchronously, so the flag survives even if the game is killed
                    // right afterwards.
                    prefs().edit().putBoolean(PREF_ON, true).commit();
                    // Marking loaded here suppresses the STUCK hint and makes a newly built
                    // overlay start collapsed before it is expanded below.
                    loaded = true;
                    startCapture();
                    Log.i(TAG, "on " + deviceLine());
                }
                // The last resumed Unity activity is remembered even while diagnostics are off,
                // which lets the overlay appear at once without waiting for the next resume.
                Activity act = unityActivity.get();
                if (act != null) {
                    Overlay ov = overlayFor(act);
                    // Set before expanding so that run() does not collapse the panel three seconds
                    // later.
                    ov.collapsedAfterLoad = true;
                    ov.setExpanded(true);
                    ov.start();
                }
            } catch (Throwable t) {
                Log.e(TAG, "open failed", t);
            }
        });
    }

    /** Level load breadcrumbs; logged too while diagnostics are on. */
    public static void step(String s) {
        // stepAtMs feeds the seconds-ago display and the three-second collapse timer in
        // Overlay.run.
        step = s;
        stepAtMs = System.currentTimeMillis();
        // Any step whose text starts with done marks loading finished, for example done or
        // done_level; null is accepted and leaves loaded unchanged.
        if (s != null && s.startsWith("done")) loaded = true;
        if (on) Log.i(TAG, "step " + s);
    }

    public static void context(String s) {
        unityContext = s;
        if (on) Log.i(TAG, "context " + s);
    }

    public static void watchdog(String line) {
        // Lines are kept even while diagnostics are off, so a report opened later still lists
        // earlier watchdog events.
        synchronized (watchdogLines) {
            watchdogLines.add(line);
        }
        if (on) Log.w(TAG, "watchdog " + line);
    }

    /** Non-fatal "the loading screen stopped moving" report to Crashlytics. */
    public static boolean reportStall(String stage, String detail) {
        try {
            // The stage name travels as a custom key and the detail as the exception message of
            // the same non-fatal record.
            FirebaseCrashlytics c = FirebaseCrashlytics.getInstance();
            c.setCustomKey("loading_stall", stage);
            c.recordException(new LoadingStall(detail));
            Log.w(TAG, "reportStall " + stage);
            // True only when both Crashlytics calls returned without throwing; any Throwable
            // yields false and is logged.
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "reportStall failed", t);
            return false;
        }
    }

    /**
     * Android creates content providers before Application.onCreate, so the callbacks are
     * registered before the first activity appears, and capture starts this early when diagnostics
     * were left on.
     */
    @Override
    public boolean onCreate() {
        try {
            app = getContext().getApplicationContext();
            dir = new File(app.getFilesDir(), "wpdiag");
            ((Application) app).registerActivityLifecycleCallbacks(new Callbacks());
            on = prefs().getBoolean(PREF_ON, false);
            // With diagnostics off, the callbacks stay registered but no capture starts.
            if (!on) return true;
            startCapture();
            Log.i(TAG, "start " + deviceLine() + " gles_next=" + prefs().getBoolean(PREF_GLES, false));
        } catch (Throwable t) {
            Log.e(TAG, "init failed", t); // never take the game down
        }
        // Returns true even after a failed setup.
        return true;
    }

    static void turnOff() {
        on = false;
        // Clears the GLES flag too, so the next launch uses the default graphics path.
        prefs().edit().putBoolean(PREF_ON, false).putBoolean(PREF_GLES, false).commit();
        // Destroying the child closes its output, so the capture loop's readLine returns and the
        // thread exits even while it is waiting for new lines.
        Process p = logcat;
        if (p != null) p.destroy();
        // Detaches every overlay's views before the map is emptied, since clearing the map alone
        // would leave the panels on screen.
        for (Overlay o : overlays.values()) o.remove();
        overlays.clear();
        Log.i(TAG, "off");
        // Let the log lines above flush to disk, then erase everything.
        new Thread(() -> {
            SystemClock.sleep(1000);
            if (on) return; // re-enabled in between; leave the files alone
            File[] fs = dir.listFiles();
            // Deletes every file in dir, including captures, shared reports and last_copy.txt; a
            // null listing is skipped.
            if (fs != null) for (File f : fs) f.delete();
        }, "WpDiagClean").start();
    }

    /**
     * Creates one overlay per activity, lazily; constructing one adds views to the activity, so
     * this must run on the main thread.
     */
    static Overlay overlayFor(Activity a) {
        Overlay o = overlays.get(a);
        if (o == null) {
            o = new Overlay(a);
            overlays.put(a, o);
        }
        return o;
    }

    static SharedPreferences prefs() {
        // A separate preferences file named wpdiag keeps these flags apart from the game's other
        // settings.
        return app.getSharedPreferences("wpdiag", Context.MODE_PRIVATE);
    }

    /**
     * Keeps the three newest files among logcat_ captures and wp_log_ reports together and deletes
     * the rest.
     */
    static void prune() {
        File[] logs = dir.listFiles((d, n) -> n.startsWith("logcat_") || n.startsWith("wp_log_"));
        if (logs == null) return;
        // Sorts newest first by modification time; with five matching files, indices 3 and 4, the
        // two oldest, are deleted.
        Arrays.sort(logs, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (int i = KEEP_LOGS; i < logs.length; i++) logs[i].delete();
    }

    static void startCapture() {
        // mkdirs does nothing when dir already exists; the file name carries the local start time
        // in yyyyMMdd_HHmmss form.
        dir.mkdirs();
        File f = logFile = new File(dir, "logcat_" + stamp(System.currentTimeMillis()) + ".txt");
        captureError = null;
        // Each call starts a fresh reader thread and file; a previous thread stops only once on
        // turns false or its logcat ends.
        Thread t = new Thread(() -> {
            Process p = null;
            Writer w = null;
            try {
                // Limits logcat to this process and uses threadtime lines, whose layout shortLine
                // relies on; stderr is merged, so logcat's own errors land in the file.
                p = new ProcessBuilder("logcat", "-v", "threadtime",
                        "--pid=" + android.os.Process.myPid()).redirectErrorStream(true).start();
                logcat = p;
                // The 64 KB buffer lets ready() below tell whether more logcat output is already
                // waiting.
                BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8), 64 * 1024);
                w = openLog(f);
                prune(); // the new capture counts toward KEEP_LOGS
                long written = 0, flushed = 0;
                String line;
                // on is checked once per line, so after turnOff the loop stops at the next line or
                // when the destroyed process closes the stream.
                while (on && (line = r.readLine()) != null) {
                    // The size is estimated at two bytes per char plus the newline, so a 100-char
                    // line adds 201.
                    written += line.length() * 2L + 1;
                    if (written > MAX_LOG_BYTES) {
                        // Reopening the same file without append truncates it, so one capture file
                        // never grows much past the limit.
                        w.close();
                        w = openLog(f); // truncate rather than lose the newest lines
                        w.write("…… log restarted at 24 MB ……\n");
                        written = 0;
                    }
                    w.write(line);
                    w.write('\n');
                    // The tail is capped at TAIL_LINES by dropping the oldest entry, while lines
                    // counts every line ever read.
                    synchronized (tail) {
                        tail.addLast(line);
                        if (tail.size() > TAIL_LINES) tail.removeFirst();
                        lines++;
                    }
                    // Flush whenever the reader runs dry, and at least every
                    // 500 ms while lines keep coming.
                    long now = SystemClock.uptimeMillis();
                    if (!r.ready() || now - flushed > 500) {
                        w.flush();
                        flushed = now;
                    }
                }
                // readLine returned null while diagnostics were still on, meaning logcat ended by
                // itself.
                if (on) captureError = "logcat exited";
            } catch (Throwable t2) {
                captureError = String.valueOf(t2);
                Log.e(TAG, "logcat capture failed", t2);
            } finally {
                if (w != null) try { w.close(); } catch (Throwable ignored) {}
                if (p != null) p.destroy();
                // Clears the shared handle only if it still points to this thread's process, so a
                // newer capture's handle survives.
                if (logcat == p) logcat = null;
            }
        }, "WpDiagLogcat");
        // A daemon thread does not keep the process alive.
        t.setDaemon(true);
        t.start();
    }

    /**
     * FileOutputStream without append truncates any existing file, which the rotation in
     * startCapture depends on.
     */
    static Writer openLog(File f) throws IOException {
        // UTF-8 is pinned.
        return new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(f), StandardCharsets.UTF_8), 64 * 1024);
    }

    /**
     * Walks the class chain, so subclasses of the Unity player activity count too; comparing by
     * name needs no compile-time reference to that class.
     */
    static boolean isUnity(Activity a) {
        for (Class<?> c = a.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().equals("com.unity3d.player.UnityPlayerActivity")) return true;
        }
        return false;
    }

    /**
     * Turns a threadtime line into time, level and tag plus message: MM-DD 12:34:56.789  1234
     * 1250 I Tag    : hi splits into six fields, the third is checked as a number, and the result
     * is 12:34:56 I Tag: hi.
     */
    static String shortLine(String line) {
        try {
            String[] p = line.trim().split("\\s+", 6);
            // Lines with fewer fields or a non-numeric third field fall through to the plain cut
            // below.
            if (p.length == 6 && p[2].matches("\\d+")) {
                String msg = p[5];
                int colon = msg.indexOf(':');
                // Drop the padding between the tag and its colon.
                if (colon > 0) msg = msg.substring(0, colon).trim() + ":" + msg.substring(colon + 1);
                // The time field is clipped to its first eight characters, dropping the
                // milliseconds, and the result is capped at 150 characters.
                return cut(p[1].substring(0, Math.min(8, p[1].length())) + " " + p[4] + " " + msg, 150);
            }
        } catch (Throwable ignored) {}
        return cut(line, 150);
    }

    static String cut(String s, int max) {
        // Strings longer than max are clipped and get an ellipsis, so a 200-char input returns 151
        // characters.
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }

    /**
     * Builds the text used by Copy and Share; thread sampling alone sleeps 500 ms, so every call
     * blocks its thread for at least half a second.
     */
    static String report(int headBytes, int tailBytes, boolean withTraces) throws Exception {
        // The capacity is only a size hint: both byte budgets plus 16 KB for the header sections.
        StringBuilder b = new StringBuilder(headBytes + tailBytes + 16 * 1024);
        b.append("=== Water Power diag ").append(versionLine()).append(" ===\n");
        b.append(deviceLine()).append('\n');
        b.append("now ").append(utc(System.currentTimeMillis())).append(" UTC, process start ")
                .append(utc(startMs)).append(" UTC, up ")
                .append((System.currentTimeMillis() - startMs) / 1000).append(" s\n");
        b.append("step ").append(step).append(" (")
                .append((System.currentTimeMillis() - stepAtMs) / 1000).append(" s ago), loaded=").append(loaded)
                .append(", gles_next=").append(prefs().getBoolean(PREF_GLES, false)).append('\n');
        b.append("unity ").append(unityContext).append('\n');
        if (captureError != null) b.append("capture ").append(captureError).append('\n');
        appendThreadStates(b);
        synchronized (watchdogLines) {
            for (String w : watchdogLines) b.append("watchdog ").append(w).append('\n');
        }
        // loading_watchdog.txt is looked for in the parent of dir, the app's files directory, not
        // inside dir.
        File wd = new File(dir.getParentFile(), "loading_watchdog.txt");
        if (wd.exists()) {
            b.append("--- loading_watchdog.txt ---\n")
                    .append(readHeadTail(wd, 8000, 8000)).append('\n');
        }
        appendExitReasons(b, withTraces);
        File f = logFile;
        if (f != null && f.exists()) {
            b.append("--- logcat ").append(f.getName()).append(" (")
                    .append(f.length()).append(" bytes) ---\n")
                    .append(readHeadTail(f, headBytes, tailBytes));
        } else {
            b.append("--- no logcat capture ---\n");
        }
        return b.toString();
    }

    static void appendExitReasons(StringBuilder b, boolean withTraces) {
        // getHistoricalProcessExitReasons exists from API 30, so older devices get no exit
        // section.
        if (Build.VERSION.SDK_INT < 30) return;
        try {
            ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
            // A null package means this app's own package, pid 0 means any process, and at most
            // eight records come back.
            List<ApplicationExitInfo> list = am.getHistoricalProcessExitReasons(null, 0, 8);
            b.append("--- previous exits (").append(list.size()).append(") ---\n");
            // Share reads up to two traces and Copy one; only records whose trace stream is
            // non-null count toward the limit.
            int traces = 0, maxTraces = withTraces ? 2 : 1;
            for (ApplicationExitInfo e : list) {
                b.append(utc(e.getTimestamp())).append(" reason=").append(e.getReason())
                        .append(" status=").append(e.getStatus())
                        .append(" importance=").append(e.getImportance())
                        .append(" pss=").append(e.getPss() / 1024).append("MB")
                        .append(" rss=").append(e.getRss() / 1024).append("MB")
                        .append(" proc=").append(e.getProcessName())
                        .append(" desc=").append(e.getDescription()).append('\n');
                // Native crash records are listed but skipped for trace reading.
                if (traces >= maxTraces || e.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) continue;
                try (InputStream is = e.getTraceInputStream()) {
                    if (is == null) continue;
                    traces++;
                    // Reads at most 600,000 bytes for Share or 300,000 for Copy; the loop stops at
                    // the cap or when read returns zero or -1.
                    int cap = withTraces ? 600000 : 300000;
                    byte[] buf = new byte[cap];
                    int n = 0;
                    for (int r; n < cap && (r = is.read(buf, n, cap - n)) > 0; ) n += r;
                    String trace = new String(buf, 0, n, StandardCharsets.UTF_8);
                    b.append("--- ANR trace ").append(utc(e.getTimestamp())).append(" reason=")
                            .append(e.getReason()).append(withTraces ? "" : " (key threads)")
                            .append(" ---\n")
                            .append(withTraces ? trace : keyThreads(trace)).append('\n');
                }
            }
        } catch (Throwable t) {
            b.append("exit reasons failed: ").append(t).append('\n');
        }
    }

    /**
     * Matches a thread block whose first line begins with one of these quoted names; DOTALL lets
     * .* span the rest of the block, and UnityGfx matches any name starting with it.
     */
    static final Pattern KEY_THREAD = Pattern.compile(
            "^\"(main|UnityMain|UnityGfx[^\"]*|UnityChoreographer|LoadingWatchdog)\".*", Pattern.DOTALL);

    /** Keeps only the key threads of an ANR trace. */
    static String keyThreads(String trace) {
        StringBuilder b = new StringBuilder();
        // Trace blocks are separated by blank lines, and each kept block is appended whole; the
        // 60,000-char check runs before appending, so the result can pass it by one block.
        for (String t : trace.split("\n\n")) {
            if (KEY_THREAD.matcher(t.trim()).matches() && b.length() < 60000) {
                b.append(t.trim()).append("\n\n");
            }
        }
        // When no key thread is found, the first 20,000 characters of the raw trace are returned
        // instead.
        return b.length() > 0 ? b.toString() : cut(trace, 20000);
    }

    /** Per-thread CPU time between two /proc samples half a second apart
        separates a busy loop from a blocked wait. */
    static void appendThreadStates(StringBuilder b) {
        try {
            // Two samples are taken 500 ms apart; a thread missing from the first sample is shown
            // with zero CPU.
            Map<String, long[]> a = sampleThreads();
            SystemClock.sleep(500);
            Map<String, long[]> c = sampleThreads();
            b.append("--- threads (name#tid state cpu_ms_in_0.5s) ---\n");
            int n = 0;
            for (Map.Entry<String, long[]> e : c.entrySet()) {
                long[] before = a.get(e.getKey());
                // For example, a thread whose ticks go from 1200 to 1245 shows 450 ms for the half
                // second.
                long cpu = before == null ? 0 : (e.getValue()[1] - before[1]) * 10; // ticks to ms at 100 Hz
                // The first slot holds the state letter from /proc, such as R for running, S for
                // sleeping or D for an uninterruptible wait.
                char state = (char) e.getValue()[0];
                // Keep the interesting rows: anything that burned CPU, anything
                // not sleeping, and the Unity, main and game threads.
                if (cpu <= 0 && state == 'S' && !e.getKey().contains("Unity")
                        && !e.getKey().startsWith("main") && !e.getKey().contains("waterpower")) continue;
                b.append(e.getKey()).append(' ').append(state).append(' ').append(cpu).append('\n');
                // Output stops after 40 rows; rows come in name order from the TreeMap, so later
                // names are the ones cut.
                if (++n >= 40) break;
            }
        } catch (Throwable t) {
            b.append("threads failed: ").append(t).append('\n');
        }
    }

    /**
     * Reads /proc/self/task/<tid>/stat for each thread of this process and maps name#tid to {state
     * char, utime + stime ticks}.
     */
    static Map<String, long[]> sampleThreads() {
        // Sorted by name.
        Map<String, long[]> out = new TreeMap<>();
        // A null listing gives an empty map, so no thread rows are printed.
        File[] tasks = new File("/proc/self/task").listFiles();
        if (tasks == null) return out;
        for (File t : tasks) {
            try (BufferedReader r = new BufferedReader(new FileReader(new File(t, "stat")))) {
                String s = r.readLine(); // tid (name) state ... utime(11) stime(12)
                // lastIndexOf finds the closing parenthesis even when the name contains spaces or
                // parentheses; substring(close + 2) starts at the state field, so f[0] is the
                // state and f[11] and f[12] are utime and stime.
                int open = s.indexOf('('), close = s.lastIndexOf(')');
                String[] f = s.substring(close + 2).split(" ");
                out.put(s.substring(open + 1, close) + "#" + t.getName(),
                        new long[]{ f[0].charAt(0), Long.parseLong(f[11]) + Long.parseLong(f[12]) });
            } catch (Throwable ignored) {}
        }
        return out;
    }

    /**
     * Returns the whole file when it fits in head + tail bytes, otherwise both ends with a marker:
     * a 20,000-byte file read with 8000 and 8000 yields the ends around "4000 bytes skipped".
     */
    static String readHeadTail(File f, int head, int tail) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            long len = raf.length();
            if (len <= head + tail) {
                byte[] all = new byte[(int) len];
                raf.readFully(all);
                return new String(all, StandardCharsets.UTF_8);
            }
            byte[] a = new byte[head];
            raf.readFully(a);
            byte[] b = new byte[tail];
            raf.seek(len - tail);
            raf.readFully(b);
            // Each end is decoded on its own, so a multibyte UTF-8 character split at a boundary
            // comes out as replacement characters.
            return new String(a, StandardCharsets.UTF_8) + "\n…… "
                    + (len - head - tail) + " bytes skipped ……\n"
                    + new String(b, StandardCharsets.UTF_8);
        }
    }

    static String versionLine() {
        try {
            PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            // getLongVersionCode exists from API 28; older releases use the int versionCode.
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
            return pi.versionName + " (" + code + ")";
        } catch (Throwable t) {
            // Any lookup failure shows ? rather than breaking the report or overlay.
            return "?";
        }
    }

    static String deviceLine() {
        return Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + "), Android "
                + Build.VERSION.RELEASE + " SDK " + Build.VERSION.SDK_INT + ", build " + Build.DISPLAY;
    }

    static void writeFile(File f, String text) throws Exception {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
            w.write(text);
        }
    }

    static String stamp(long ms) {
        // Uses the device's default time zone, unlike utc below; a new formatter per call avoids
        // sharing a SimpleDateFormat, which is not thread-safe, across threads.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(ms));
    }

    static String utc(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    /**
     * Exception type recorded as a non-fatal by reportStall; its message carries the stall detail.
     */
    static final class LoadingStall extends Exception {
        LoadingStall(String detail) {
            super(detail);
        }
    }

    /**
     * Registered once in onCreate; it sees every activity but acts only on Unity ones, except on
     * destroy.
     */
    static final class Callbacks implements Application.ActivityLifecycleCallbacks {
        // Runs before the activity's onCreate, so Unity reads the changed intent.
        @Override
        public void onActivityPreCreated(Activity a, Bundle s) {
            try {
                // Does nothing unless diagnostics are on, the activity is a Unity player and the
                // GLES flag is set.
                if (!on || !isUnity(a) || !prefs().getBoolean(PREF_GLES, false)) return;
                Intent intent = a.getIntent();
                String extra = intent.getStringExtra("unity");
                // Adds -force-gles once: null becomes -force-gles, -foo becomes -foo -force-gles,
                // and an extra that already contains it is left as it is.
                if (extra == null || !extra.contains("-force-gles")) {
                    intent.putExtra("unity", (extra == null ? "" : extra + " ") + "-force-gles");
                }
                Log.i(TAG, "unity command line: " + intent.getStringExtra("unity"));
            } catch (Throwable t) {
                Log.e(TAG, "gles switch failed", t);
            }
        }

        @Override
        public void onActivityResumed(Activity a) {
            if (!isUnity(a)) return;
            // The reference is updated even while off, so open can attach an overlay to the
            // current activity at once.
            unityActivity = new WeakReference<>(a);
            if (!on) return; // disabled means nothing runs
            try {
                // start resumes the refresh loop after each resume; the first resume also builds
                // and attaches the overlay.
                overlayFor(a).start();
            } catch (Throwable t) {
                Log.e(TAG, "overlay failed", t);
            }
        }

        @Override
        public void onActivityPaused(Activity a) {
            if (!isUnity(a)) return;
            // Stops the 500 ms loop while the activity is in the background; the views stay
            // attached.
            Overlay o = overlays.get(a);
            if (o != null) o.stop();
        }

        @Override public void onActivityCreated(Activity a, Bundle s) {}
        @Override public void onActivityStarted(Activity a) {}
        @Override public void onActivityStopped(Activity a) {}
        @Override public void onActivitySaveInstanceState(Activity a, Bundle s) {}

        @Override
        public void onActivityDestroyed(Activity a) {
            // Runs for every activity, Unity or not; those without an overlay simply find null.
            Overlay o = overlays.remove(a);
            if (o != null) o.stop();
        }
    }

    /**
     * The floating log view, added to the Unity activity's content.
     */
    static final class Overlay implements Runnable {
        final Activity activity;
        /**
         * Posts to the main looper, so run, refresh and the button handlers all work on the UI
         * thread.
         */
        final Handler handler = new Handler(Looper.getMainLooper());
        final LinearLayout panel;
        final TextView status, log;
        final Button gles;
        final TextView chip;
        /**
         * running gates the refresh loop; collapsedAfterLoad makes the automatic collapse happen
         * at most once.
         */
        boolean running, collapsedAfterLoad;

        Overlay(Activity a) {
            activity = a;
            panel = new LinearLayout(a);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setPadding(dp(8), dp(6), dp(8), dp(6));
            // An alpha of 0xD0 gives a mostly opaque black background.
            panel.setBackground(round(0xD0000000));

            status = text(11, Color.rgb(0xFF, 0xE6, 0x78), Typeface.DEFAULT_BOLD);
            log = text(9, Color.rgb(0xDC, 0xDC, 0xDC), Typeface.MONOSPACE);
            // Only SHOWN_LINES lines fit, matching the lines that refresh builds.
            log.setMaxLines(SHOWN_LINES);
            panel.addView(status);
            panel.addView(log);

            LinearLayout row = new LinearLayout(a);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.addView(button("Copy log", v -> copy()));
            row.addView(button("Share log", v -> share()));
            row.addView(button("Freeze dump", v -> freezeDump()));
            // The label is left empty here; refresh writes GLES on or off into it.
            gles = button("", v -> toggleGles());
            row.addView(gles);
            row.addView(button("Hide", v -> setExpanded(false)));
            row.addView(button("Off", v -> {
                toast("Diagnostics off. 4 taps on the version in Settings turn them on again.");
                turnOff();
            }));
            panel.addView(row);

            chip = text(11, Color.WHITE, Typeface.DEFAULT_BOLD);
            chip.setText(" LOG ");
            chip.setPadding(dp(10), dp(6), dp(10), dp(6));
            chip.setBackground(round(0xC0303030));
            chip.setOnClickListener(v -> setExpanded(true));

            FrameLayout.LayoutParams top = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
            top.setMargins(dp(8), dp(28), dp(8), 0); // below the status bar
            // addContentView layers the panel and chip over the activity's existing content at the
            // same top-left spot; setExpanded shows exactly one of them.
            a.addContentView(panel, top);
            FrameLayout.LayoutParams tl = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.START | Gravity.TOP);
            tl.setMargins(dp(8), dp(28), 0, 0);
            a.addContentView(chip, tl);

            // Expanded while the game is still loading, collapsed to the chip after.
            setExpanded(!loaded);
        }

        void start() {
            running = true;
            // Removing pending callbacks first keeps a single loop even when start is called
            // repeatedly, as open and each resume do.
            handler.removeCallbacks(this);
            handler.post(this);
        }

        void stop() {
            running = false;
            handler.removeCallbacks(this);
        }

        void remove() {
            stop();
            for (View v : new View[]{panel, chip}) {
                ViewGroup parent = (ViewGroup) v.getParent();
                if (parent != null) parent.removeView(v);
            }
        }

        void setExpanded(boolean e) {
            panel.setVisibility(e ? View.VISIBLE : View.GONE);
            chip.setVisibility(e ? View.GONE : View.VISIBLE);
            // Expanding while the loop runs reposts it at once, so the panel shows fresh text
            // without waiting 500 ms.
            if (e && running) start();
        }

        @Override
        public void run() {
            // A stopped overlay returns before postDelayed, which ends the loop.
            if (!running) return;
            try {
                // Collapse once, 3 s after loading finished.
                if (loaded && !collapsedAfterLoad
                        && System.currentTimeMillis() - stepAtMs > 3000) {
                    collapsedAfterLoad = true;
                    setExpanded(false);
                }
                // A collapsed panel skips the text work while the loop keeps ticking.
                if (panel.getVisibility() == View.VISIBLE) refresh();
            } catch (Throwable t) {
                Log.e(TAG, "refresh failed", t);
            }
            // Reposts every 500 ms while running, even after a failed refresh.
            handler.postDelayed(this, 500);
        }

        void refresh() {
            long now = System.currentTimeMillis();
            String wd;
            synchronized (watchdogLines) {
                // Shows only the newest watchdog line, cut to 160 chars, plus the STUCK hint while
                // loading has not finished.
                wd = watchdogLines.isEmpty() ? "" : "\nwatchdog: "
                        + cut(watchdogLines.get(watchdogLines.size() - 1), 160)
                        + (loaded ? "" : "\nSTUCK? Press Share log, then Freeze dump.");
            }
            status.setText("WP diag " + versionLine() + "  up "
                    + (now - startMs) / 1000 + "s  log " + lines + " lines"
                    + (captureError != null ? "  CAPTURE: " + captureError : "")
                    + "\nstep: " + step + "  (" + (now - stepAtMs) / 1000 + "s ago)  "
                    + unityContext + wd);
            StringBuilder b = new StringBuilder();
            synchronized (tail) {
                // Skips to the last SHOWN_LINES entries: with 2000 lines, start is 1988, so
                // entries 1988 to 1999 are shown.
                int start = Math.max(0, tail.size() - SHOWN_LINES), i = 0;
                for (String l : tail) {
                    if (i++ >= start) b.append(shortLine(l)).append('\n');
                }
            }
            log.setText(b.toString().trim());
            // Reads the flag on every refresh, so the label follows toggleGles.
            gles.setText(prefs().getBoolean(PREF_GLES, false) ? "GLES: on" : "GLES: off");
        }

        void copy() {
            String text;
            try {
                // Runs on the main thread from the button, so the UI pauses for at least the 500
                // ms thread sample.
                text = report(COPY_HEAD_BYTES, COPY_TAIL_BYTES, false);
            } catch (Throwable t) {
                text = "report failed: " + t;
            }
            // Retry with the newer half on failure, three tries in all.
            for (int attempt = 0; attempt < 3; attempt++) {
                // Setting the clipboard and writing the file share one try, so a failure in either
                // halves the text; sizes go N, N/2, N/4 across the three tries, always keeping the
                // end.
                try {
                    ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText("Water Power log", text));
                    // Keep a copy on disk too.
                    writeFile(new File(dir, "last_copy.txt"), text);
                    Log.i(TAG, "copied " + text.length() + " chars");
                    toast("Log copied (" + text.length() / 1024 + " KB). Paste it into the Discord chat.");
                    return;
                } catch (Throwable t) {
                    Log.e(TAG, "copy failed at " + text.length() + " chars", t);
                    text = text.substring(text.length() / 2);
                }
            }
            toast("Copy failed, please use Share log.");
        }

        void share() {
            // The report is built on a worker thread because it sleeps and can read several
            // megabytes; the chooser is then started back on the main thread.
            toast("Preparing the log…");
            new Thread(() -> {
                try {
                    File f = new File(dir, "wp_log_" + stamp(System.currentTimeMillis()) + ".txt");
                    writeFile(f, report(SHARE_HEAD_BYTES, SHARE_TAIL_BYTES, true));
                    // The new report counts toward KEEP_LOGS, so it can push out an older capture.
                    prune();
                    // The authority is the package name plus .wpdiag, and fileFor maps the last
                    // path segment back to a file in dir.
                    Uri uri = Uri.parse("content://" + app.getPackageName() + ".wpdiag/" + f.getName());
                    Intent send = new Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .putExtra(Intent.EXTRA_SUBJECT, f.getName())
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The URI is also set as ClipData, so the read grant flag covers it when it is
                    // passed through the chooser.
                    send.setClipData(ClipData.newRawUri(f.getName(), uri));
                    Log.i(TAG, "share " + f.getName() + " " + f.length() + " bytes");
                    handler.post(() -> activity.startActivity(
                            Intent.createChooser(send, "Send the Water Power log")));
                } catch (Throwable t) {
                    Log.e(TAG, "share failed", t);
                    handler.post(() -> toast("Share failed: " + t));
                }
            }, "WpDiagShare").start();
        }

        void freezeDump() {
            new AlertDialog.Builder(activity)
                    .setTitle("Freeze dump")
                    .setMessage("Only if the game is stuck. The game will freeze on purpose so that Android records where it hangs. Then tap the screen a few times and wait. If Android says the game isn't responding, tap Close app. Otherwise close the game from recent apps. Then open it again and press Share log.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Freeze", (d, w) -> {
                Log.w(TAG, "freeze dump requested");
                // Blocks the main thread so Android records an ANR trace.
                handler.postDelayed(() -> SystemClock.sleep(120_000), 300);
            }).show();
        }

        void toggleGles() {
            boolean next = !prefs().getBoolean(PREF_GLES, false);
            // commit is synchronous, so the choice is on disk before the player swipes the game
            // away; onActivityPreCreated reads it on the next start.
            prefs().edit().putBoolean(PREF_GLES, next).commit();
            Log.i(TAG, "gles_next=" + next);
            refresh();
            toast("Next start uses " + (next ? "OpenGL ES" : "the default graphics")
                    + ". Close the game (swipe it away in Recents) and open it again.");
        }

        void toast(String s) {
            Toast.makeText(activity, s, Toast.LENGTH_LONG).show();
        }

        TextView text(int sp, int color, Typeface tf) {
            TextView v = new TextView(activity);
            v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
            v.setTextColor(color);
            v.setTypeface(tf);
            return v;
        }

        Button button(String label, View.OnClickListener l) {
            Button b = new Button(activity);
            b.setText(label);
            b.setAllCaps(false);
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            b.setMinHeight(0);
            b.setMinimumHeight(0);
            b.setPadding(dp(8), dp(4), dp(8), dp(4));
            b.setOnClickListener(l);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lp.setMargins(dp(2), dp(4), dp(2), 0);
            b.setLayoutParams(lp);
            return b;
        }

        GradientDrawable round(int color) {
            GradientDrawable g = new GradientDrawable();
            g.setColor(color);
            g.setCornerRadius(dp(6));
            return g;
        }

        int dp(int v) {
            // Converts density-independent pixels to pixels for the activity's display, truncating
            // the fraction.
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                    activity.getResources().getDisplayMetrics());
        }
    }

    // ContentProvider plumbing: the read-only file share.
    File fileFor(Uri uri) throws FileNotFoundException {
        // Only the last segment is used, so any segments before it are ignored.
        String name = uri.getLastPathSegment();
        // Only plain file names inside the diag folder.
        if (name == null || name.contains("/") || name.contains(".."))
            throw new FileNotFoundException(String.valueOf(uri));
        File f = new File(dir, name);
        // Only existing regular files resolve; directories and missing names raise
        // FileNotFoundException.
        if (!f.isFile()) throw new FileNotFoundException(String.valueOf(uri));
        return f;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The file is always opened read-only, whatever mode the caller asks for.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        try {
            File f = fileFor(uri);
            // Supplies the display name and size columns that receiving apps query for a shared
            // stream.
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{f.getName(), f.length()});
            return c;
        } catch (FileNotFoundException e) {
            // Unknown or rejected URIs return null instead of throwing.
            return null;
        }
    }

    /**
     * Every file is reported as plain text; insert, delete and update change nothing and return
     * null or 0.
     */
    @Override public String getType(Uri u) { return "text/plain"; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String w, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String w, String[] a) { return 0; }
}
