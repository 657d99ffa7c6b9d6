/*
 * Mirrors log calls into a text file by queuing timestamped lines in a shared concurrent queue and
 * writing them from a single background thread. Lines are queued only while enabled is true. Each
 * queued line calls scheduleFlush, whose task drains the queue into logFile in append mode.
 * logFile must be assigned before anything reaches disk.
 */
package app.logging;

import android.os.Build;
import android.util.Log;

import com.wellaria.sdk.SdkThreadFactory;

import kotlin.text.StringsKt;


import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import diagnostics.LogWriter;

public abstract class FileLogger {

    /**
     * Volatile so a change made on any thread is seen by later calls; while false, lines are
     * dropped rather than queued.
     */
    public static volatile boolean enabled = false;
    public static File logFile;
    public static final ConcurrentLinkedQueue pending = new ConcurrentLinkedQueue();
    /**
     * True from a successful compareAndSet until the flush task has finished.
     */
    public static final AtomicBoolean flushScheduled = new AtomicBoolean(false);
    public static final DateTimeFormatter timestampFormat = 
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    public static final ExecutorService executor = 
        Executors.newSingleThreadExecutor(new SdkThreadFactory(1));

    // Queues at most one flush task on the executor at a time.
    public static void scheduleFlush() {
        if (flushScheduled.compareAndSet(false, true)) {
            executor.execute(() -> {
                flushToFile();
                // Cleared only after flushToFile returns, so scheduleFlush calls made during the
                // write do not queue a second task.
                flushScheduled.set(false);
            });
        }
    }

    public static void appendLine(String level, String tag, String msg) {
        if (!enabled) return;
        // Taken on the caller's thread at call time, so the line shows when it was logged even if
        // it is written later.
        String timestamp = LocalDateTime.now().format(timestampFormat);
        pending.offer(timestamp + " " + level + "/" + tag + ": " + msg);
        scheduleFlush();
    }

    /** Same as {@link #appendLine(String, String, String)}. */
    public static void writeToFile(String level, String tag, String msg) {
        appendLine(level, tag, msg);
    }

    /**
     * Logcat output happens even when file logging is disabled.
     */
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
        appendLine("D", tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
        appendLine("I", tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
        appendLine("W", tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
        appendLine("E", tag, msg);
    }

    public static void writeSessionHeader() {
        if (!enabled) return;
        // Sixty "=" characters; the leading newline offered next puts a blank line before the
        // header.
        String border = StringsKt.repeat("=", 60);
        String timestamp = LocalDateTime.now().format(timestampFormat);
        pending.offer("\n" + border);
        scheduleFlush();
        pending.offer("  NEW SESSION — " + timestamp);
        scheduleFlush();
        pending.offer("  Device: " + Build.MANUFACTURER + " " + Build.MODEL);
        scheduleFlush();
        pending.offer("  Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        scheduleFlush();
        pending.offer(border);
        scheduleFlush();
    }

    public static void flushToFile() {
        // With no file set, queued lines stay in pending until a later flush.
        if (logFile == null) return;
        // The true flag appends, keeping earlier sessions; try-with-resources closes the writer,
        // pushing buffered lines out.
        try (PrintWriter writer = new PrintWriter(new FileWriter(logFile, true))) {
            String line;
            while ((line = (String) pending.poll()) != null) {
                writer.println(line);
            }
        } catch (Exception e) {
            // Lines already polled before the failure are not put back on the queue.
            LogWriter.logFailure("Failed to write log: ", e.getMessage(), "FileLogger");
        }
    }
}
