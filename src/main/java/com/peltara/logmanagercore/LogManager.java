package com.peltara.logmanagercore;

import android.content.Context;
import android.util.Log;

import com.peltara.shaded.slf4j.impl.SimpleLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Sends the SDK's log lines to the log file and to logcat (the process's error stream, where the
 * logging binding writes), each destination on or off with its own level.
 */
public class LogManager {

    public enum DestinationType {FILE, LOGCAT}

    private static final String[] LEVELS = {"TRACE", "DEBUG", "INFO", "WARN", "ERROR"};

    private final File logDir;
    private final Map<DestinationType, Integer> levels = new EnumMap<>(DestinationType.class);
    private final EnumSet<DestinationType> active = EnumSet.noneOf(DestinationType.class);
    private static PrintStream logcat;
    private static volatile LogManager current;
    private int lastPriority = Log.ASSERT;

    public LogManager(Context context) {
        this.logDir = new File(context.getFilesDir(), "logs");
        levels.put(DestinationType.FILE, Log.INFO);
        levels.put(DestinationType.LOGCAT, Log.INFO);
        synchronized (LogManager.class) {
            if (logcat == null) {
                logcat = System.err;
                try {
                    System.setErr(new PrintStream(new LineRouter(), true, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
            current = this;
        }
    }

    public synchronized void startLogging(EnumSet<DestinationType> destinations) {
        active.addAll(destinations);
    }

    public synchronized void stopLogging(EnumSet<DestinationType> destinations) {
        active.removeAll(destinations);
    }

    public synchronized void setLogLevel(DestinationType destination, int level) {
        levels.put(destination, level);
    }

    public File getLogFile() {
        return new File(logDir, "sdk.log");
    }

    /**
     * Zips the log files into the cache directory; the zip holds no entry when nothing was logged.
     */
    public synchronized File getZippedLogsFile() {
        File zip = new File(logDir.getParentFile().getParentFile(), "cache/sdk_logs.zip");
        zip.getParentFile().mkdirs();
        File[] files = logDir.listFiles();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : files == null ? new File[0] : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unable to zip the log files", e);
        }
        return zip;
    }

    /**
     * The Android priority of a line, read from its level word; a line without one, such as a stack
     * frame, has the priority of the line before it.
     */
    static int priorityOf(String line, int previous) {
        for (int i = 0; i < LEVELS.length; i++) {
            if (line.contains("] " + LEVELS[i] + " ") || line.startsWith(LEVELS[i] + " ")) {
                return Log.VERBOSE + i;
            }
        }
        return previous;
    }

    /**
     * Routes a line of the SDK's logging binding by the levels; any other line, such as the host
     * app's own, goes to logcat unchanged.
     */
    synchronized void route(String line, boolean fromSdk) {
        if (!fromSdk) {
            logcat.println(line);
            return;
        }
        int priority = lastPriority = priorityOf(line, lastPriority);
        if (active.contains(DestinationType.LOGCAT) && priority >= levels.get(DestinationType.LOGCAT)) {
            logcat.println(line);
        }
        if (active.contains(DestinationType.FILE) && priority >= levels.get(DestinationType.FILE)) {
            logDir.mkdirs();
            try (OutputStream out = new FileOutputStream(getLogFile(), true)) {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                logcat.println("Unable to write the log file: " + e);
            }
        }
    }

    private static class LineRouter extends OutputStream {
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        @Override
        public synchronized void write(int b) {
            if (b == '\n') {
                current.route(new String(line.toByteArray(), StandardCharsets.UTF_8), writtenBySdk());
                line.reset();
            } else if (b != '\r') {
                line.write(b);
            }
        }

        /** Whether the SDK's logging binding is writing this line, a stack trace after its line included. */
        private static boolean writtenBySdk() {
            for (StackTraceElement frame : new Throwable().getStackTrace()) {
                if (frame.getClassName().equals(SimpleLogger.class.getName())) {
                    return true;
                }
            }
            return false;
        }
    }
}
