/*
 * Reacts to filesystem-monitor events on root-related paths by scheduling a delayed one-shot
 * detection task, and tracks the process id of the mediaserver process so that its /proc entries
 * can be watched. The static notifyItems list gathers watch entries for the SELinux state files, a
 * fixed set of binaries and tools, /proc/sys and the two binder devices, each with its own
 * FileObserver event mask. The access, close-write and close-no-write callbacks all go through
 * scheduleOneShotCheck, which queues a task only while armed is true and no such task is pending.
 * When /proc is opened and the remembered mediaserver pid directory has gone,
 * scanProcForMediaserver finds the process again, adds /proc and /proc/<pid>/net rules to the scan
 * manager and schedules a check.
 */
package com.peltara.rootdetectioncore.internal.fsmdetection;

import android.content.Context;
import android.os.FileObserver;

import com.peltara.acron.scheduler.TaskScheduler;
import com.peltara.acron.scheduler.task.TaskInfo;
import com.peltara.androidcommons.util.IOUtils;
import com.peltara.androidcommons.util.LookoutCharsets;
import com.peltara.commonplatform.Components;
import com.peltara.filesecurity.FilesystemScanManager;
import com.peltara.filesecurity.FilesystemScanManagerFactory;
import com.peltara.fsm.FilesystemMonitorResponseListener;
import com.peltara.fsm.core.FilePathMonitorRule;
import com.peltara.os.input.LookoutFileInputFactory;
import com.peltara.policymanager.FileNotifyRecursionLevel;
import com.peltara.policymanager.PolicyManager;
import com.peltara.policymanager.PolicyManagerComponent;
import com.peltara.policymanager.internal.FileNotifyItem;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public final class RootDetectionFsmListener implements FilesystemMonitorResponseListener {
    public static final Logger logger = LoggerFactory.getLogger(RootDetectionFsmListener.class);

    /**
     * Static, so every instance shares it; the static block below fills it once, when the class is
     * loaded.
     */
    public static final ArrayList<FileNotifyItem> notifyItems = new ArrayList<FileNotifyItem>();
    /**
     * Each of these is watched with a mask that includes ACCESS and CLOSE_NOWRITE, so a plain read
     * or open-and-close of the file is reported, not only a change to it.
     */
    public static final char[][] suspiciousPaths = {
            "/system/bin/sh".toCharArray(),
            "/system/bin/toybox".toCharArray(),
            "/system/etc/mkshrc".toCharArray(),
            "/system/xbin/nc".toCharArray(),
            "/data/local/tmp/iovyroot".toCharArray(),
            "/system/bin/adb".toCharArray(),
            "/system/bin/mediaserver".toCharArray(),
            "/system/bin/mount".toCharArray()
    };

    /**
     * Used only after a mediaserver pid has been found, to watch /proc itself for opens, creates
     * and deletes without recursing into it.
     */
    public static final char[][] procPaths = { "/proc".toCharArray(), };
    public static final char[] procSysPath = "/proc/sys".toCharArray();
    public static final char [] hwbinderPath = "/dev/hwbinder".toCharArray();
    public static final char [] binderPath = "/dev/binder".toCharArray();


    static {
        // The SELinux files are watched for modification, attribute, write-close, move and create
        // events but not ACCESS, so reads of the enforce state are not reported.
        char[][] seliuxPaths = new char[][] {
                "/sys/fs/selinux/enforce".toCharArray(),
                "/sys/fs/selinux/status".toCharArray()
        };

        for (char[] c : seliuxPaths) {
            notifyItems.add(new FileNotifyItem(new String(c),
                    FileObserver.MODIFY | FileObserver.ATTRIB | FileObserver.CLOSE_WRITE |
                            FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CREATE,
                    FileNotifyRecursionLevel.NOTIFY_ON_FILE));
        }

        for (char[] c : suspiciousPaths) {
            notifyItems.add(new FileNotifyItem(new String(c),
                    FileObserver.ACCESS | FileObserver.MODIFY | FileObserver.ATTRIB |
                            FileObserver.CLOSE_WRITE | FileObserver.CLOSE_NOWRITE |
                            FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CREATE,
                    FileNotifyRecursionLevel.NOTIFY_ON_FILE));
        }

        // /proc/sys is watched only for CLOSE_WRITE and without recursion, so only the directory
        // entry itself is covered.
        notifyItems.add(new FileNotifyItem(new String(procSysPath),
                FileObserver.CLOSE_WRITE, FileNotifyRecursionLevel.NO_RECURSION));

        notifyItems.add(new FileNotifyItem(new String(hwbinderPath),
                FileObserver.CLOSE_WRITE, FileNotifyRecursionLevel.NOTIFY_ON_FILE));

        notifyItems.add(new FileNotifyItem(new String(binderPath),
                FileObserver.CLOSE_WRITE, FileNotifyRecursionLevel.NOTIFY_ON_FILE));
    }

    /**
     * Supplies the noPid sentinel that mediaserverPid is compared against to tell whether a
     * process has been found.
     */
    public final FsmDetectionState state;
    /**
     * Holds the sentinel until a scan finds the process; it is read by onDirectoryOpened and
     * replaced at the end of every scan.
     */
    public String mediaserverPid;

    /**
     * Starts false; while false, scheduleOneShotCheck drops every event and queues nothing.
     */
    public final AtomicBoolean armed = new AtomicBoolean(false);

    public final RootDetectionFsmTaskExecutor executor;

    public final PolicyManager policyManager;
    public final FilesystemScanManager scanManager;

    /**
     * Builds the real scan manager, policy manager, task executor and state from the context and
     * the component registry, then delegates to the constructor that takes them directly.
     */
    public RootDetectionFsmListener(Context context) {
        this(
                new FilesystemScanManagerFactory(context).create(),
                Components.from(PolicyManagerComponent.class).policyManager(),
                new RootDetectionFsmTaskExecutorFactory().buildTaskExecutor(context),
                new FsmDetectionState()
        );
    }

    public RootDetectionFsmListener(
            FilesystemScanManager scanManager,
            PolicyManager policyManager,
            RootDetectionFsmTaskExecutor executor,
            FsmDetectionState state
    ) {
        this.scanManager = scanManager;

        this.executor = executor;

        this.state = state;

        // Starting at the sentinel means onDirectoryOpened will not rescan /proc until some scan
        // has found a pid.
        this.mediaserverPid = state.noPid;

        this.policyManager = policyManager;
    }


    /**
     * The path is not used; any read on a watched path with ACCESS in its mask, such as the
     * suspiciousPaths entries, leads to the same check.
     */
    @Override
    public void onAccess(String path) {
        scheduleOneShotCheck();
    }

    /**
     * Attribute-change events take no action here.
     */
    @Override
    public void onAttributeChange(String path) {

    }

    @Override
    public void onCloseNoWrite(String path) {
        scheduleOneShotCheck();
    }

    @Override
    public void onCloseWrite(String path) {
        scheduleOneShotCheck();
    }

    @Override
    public void onDelete(String path) {

        logger.getClass();
    }

    @Override
    public void onDirectoryCreated(String path) {
        logger.getClass();
    }

    @Override
    public void onFileDeleted(final String absolutePath) {

        logger.getClass();
    }

    @Override
    public void onFileMoved(final String absoluteSrcPath, final String absoluteDstPath) {

        logger.getClass();
    }

    /**
     * Only an open of /proc itself does anything. A rescan happens when a pid is remembered but
     * /proc/<pid> no longer exists, for example after mediaserver restarts under a new pid; while
     * mediaserverPid is still the sentinel nothing happens.
     */
    @Override
    public void onDirectoryOpened(final String absolutePath) {

        if (absolutePath != null) {

            if (absolutePath.equals("/proc")) {

                final String mPid = "/proc/" + this.mediaserverPid;
                File f = new File(mPid);
                if (!f.exists() && !this.mediaserverPid.equals(this.state.noPid)) {

                    scanProcForMediaserver();
                }
            }
        }
    }

    @Override
    public void onFileOpen(final String absolutePath) {

        logger.getClass();
    }

    @Override
    public void onNewFileFound(final String absolutePath) {

        logger.getClass();
    }

    /**
     * Works in two passes: first collect the all-digit names under /proc, then read the first line
     * of each /proc/<pid>/comm and stop at the first one starting with "mediaserver". If none
     * matches, mediaserverPid goes back to the sentinel and no rules are added.
     */
    public void scanProcForMediaserver() {

        String foundMediaserverPid = this.state.noPid;

        // numeric entries under /proc are process ids
        File procDir = new File("/proc/");
        // The capacity of 100 is only a sizing hint; the list grows as needed.
        ArrayList<String> files = new ArrayList<String>(100);
        if (procDir.exists()) {
            try {
                // Keeps names made only of digits such as "1234" and skips entries like "self" or
                // "sys", since only process directories have a comm file to read.
                Pattern pattern = Pattern.compile("^[0-9]+$");
                // File.list returns null when the directory cannot be read, which leaves the list
                // empty.
                String[] names = procDir.list();
                if (names != null) {
                    for (String name : names) {
                        if (pattern.matcher(name).find()) {
                            files.add(name);
                        }
                    }
                }
            } catch (Exception e) {
                e.getMessage();
                FsmDetectionState.logger.getClass();
            }
        }

        Iterator<String> it = files.iterator();
        while(it.hasNext()) {
            final String dirPid = it.next();
            final String procPath = "/proc/" + dirPid + "/comm";

            final File f = new File(procPath);

            // Comm files that are missing or unreadable, such as those of processes that have
            // exited or belong to other users, are skipped without a log entry.
            if(f.exists() && f.canRead()) {

                BufferedReader reader = null;

                try {
                    reader = new BufferedReader(new InputStreamReader(new LookoutFileInputFactory().getFileInputStream(f), LookoutCharsets.UTF_8));

                    String currentLine = reader.readLine();
                    if (currentLine != null) {
                        // Trimming removes the trailing newline; startsWith also accepts longer
                        // names that begin with "mediaserver".
                        currentLine = currentLine.trim();

                        if(currentLine.startsWith("mediaserver")) {
                            foundMediaserverPid = dirPid;
                            // Leaving at the first match keeps the lowest-listed matching pid; the
                            // finally block below still closes the reader.
                            break;
                        }
                    }

                } catch (Exception e) {
                    logger.warn("[root-detection] exception reading path: " + procPath, e);

                } finally {
                    IOUtils.closeQuietly(reader);
                }
            }
        }
        // Assigned even when nothing matched, so a process that has disappeared resets the field
        // to the sentinel.
        this.mediaserverPid = foundMediaserverPid;

        if(!this.mediaserverPid.equals(this.state.noPid)) {

            logger.getClass();

            // The rules name this listener as receiver, so later /proc opens come back through
            // onDirectoryOpened.
            ArrayList<FilePathMonitorRule> list = new ArrayList<FilePathMonitorRule>();
            for (char[] c : procPaths) {
                list.add(new FilePathMonitorRule(new String(c), FileObserver.OPEN | FileObserver.CREATE |
                        FileObserver.DELETE | FileObserver.DELETE_SELF,
                        this, FileNotifyRecursionLevel.NO_RECURSION));
            }

            final String pid = "/proc/" + this.mediaserverPid;
            // For a pid of "812" this gives "/proc/812/net", watched without recursion for reads,
            // writes, attribute changes, moves and creates.
            final String net = pid + "/net";

            list.add(new FilePathMonitorRule(net,
                    FileObserver.ACCESS | FileObserver.MODIFY | FileObserver.ATTRIB |
                            FileObserver.CLOSE_WRITE | FileObserver.CLOSE_NOWRITE |
                            FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CREATE,
                    this,
                    FileNotifyRecursionLevel.NO_RECURSION));

            scanManager.addNewPaths(list);

            // Checks again once the new watches are registered.
            scheduleOneShotCheck();
        }
    }

    /**
     * Builds the task with a name, the factory class and the one-to-two-minute window from the
     * executor, and queues it only when the scheduler reports no such task pending, so a burst of
     * events leads to a single delayed run.
     */
    public void scheduleOneShotCheck() {
        if(this.armed.get()) {
            logger.getClass();

            TaskInfo taskInfo = new TaskInfo.Builder("RootDetectionFsmTaskExecutor.ONE_SHOT_CHECK",
                    RootDetectionFsmTaskExecutorFactory.class)
                    .setMinLatency(RootDetectionFsmTaskExecutor.minLatency)
                    .setMaxLatency(RootDetectionFsmTaskExecutor.maxLatency)
                    .build();
            // The scheduler is fetched through the executor's accessor on each call rather than
            // held by this class.
            final TaskScheduler scheduler = executor.schedulerAccessor.get();

            if(!scheduler.isPendingTask(taskInfo)) {
                // schedule it
                scheduler.schedule(taskInfo);

                logger.getClass();

            }

        } else {
            logger.getClass();
        }
    }
}
