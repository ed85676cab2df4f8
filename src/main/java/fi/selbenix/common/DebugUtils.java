/*
 * Logging helpers for debugging: a recursive listing of a directory tree with file sizes, a dump
 * of the caller's stack, and named wall-clock timers. The timers share one static map from
 * identifier to start time in milliseconds. A start call records an entry and the matching end
 * call consumes it, so each end needs a preceding start with the same identifier.
 */
package fi.selbenix.common;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DebugUtils {
    /**
     * Created lazily on the first timer start and shared across all callers.
     */
    private static Map<String, Long> sStartTimes;

    public static void printContentsOfDirectory(File dir) {
        if (!dir.exists()) {
            Log.warn("Directory '" + dir.getPath() + "' does not exist.");
            return;
        }
        final File[] files = dir.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                Log.debug(file.getAbsolutePath() + "/");
                printContentsOfDirectory(file);
            } else {
                Log.debug(file.getAbsolutePath() + ": " + file.length());
            }
        }
    }

    public static void printStackTrace() {
        printStackTrace(5);
    }

    public static void printStackTrace(int logLevel) {
        StackTraceElement[] elements = new Throwable().getStackTrace();
        // Drops element 0, which is this method's own frame, so the trace starts at its caller.
        elements = Arrays.copyOfRange(elements, 1, elements.length);

        Log.log(logLevel, "--- Begin stack trace ---", null);
        for (StackTraceElement element : elements) {
            Log.log(logLevel, element.toString(), null);
        }
        Log.log(logLevel, "--- End stack trace ---", null);
    }

    public static void startDurationTimer(String identifier) {
        if (sStartTimes == null) {
            sStartTimes = new HashMap<String, Long>();
        }
        // Starting an identifier that is already running replaces its earlier start time.
        sStartTimes.put(identifier, new Date().getTime());
    }

    public static void endDurationTimer(String identifier) {
        if (sStartTimes != null && sStartTimes.containsKey(identifier)) {
            long endTime = new Date().getTime();
            // For example, 1500 ms elapsed is logged as "1.500"; Locale.ROOT keeps the decimal
            // point independent of device locale.
            long deltaTime = endTime - sStartTimes.get(identifier);
            double seconds = deltaTime / 1000.0;
            // Removing the entry means a second end call for the same identifier logs a warning.
            sStartTimes.remove(identifier);
            Log.log(5, "Duration (" + identifier + "): " + String.format(Locale.ROOT, "%.3f", seconds), null, 1);
        } else {
            Log.warn("Timer not started for token: " + identifier);
        }
    }
}
