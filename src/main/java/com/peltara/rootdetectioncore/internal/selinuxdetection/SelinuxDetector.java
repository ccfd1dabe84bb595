package com.peltara.rootdetectioncore.internal.selinuxdetection;

import com.peltara.androidcommons.util.AndroidVersionUtils;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Detect SELinux set to PERMISSIVE or DISABLED.
 */
public final class SelinuxDetector {
    public static final Logger logger = LoggerFactory.getLogger(SelinuxDetector.class);
    public final AndroidVersionUtils versionUtils;
    public SelinuxNetlinkSession session;
    public SelinuxEventReader eventReader;
    public Thread readerThread;

    public SelinuxDetector() {
        this(new AndroidVersionUtils());
    }

    public SelinuxDetector(AndroidVersionUtils versionUtils) {
        this.versionUtils = versionUtils;
    }

    /**
     * Starts a background thread that reads SELinux netlink events and reports them to the listener.
     *
     * @param listener SelinuxEventListener
     * @return status code, 1 when reading has started, 6 before lollipop and 7 when no session could be created
     */
    public synchronized int start2(SelinuxEventListener listener) {
        // Returns 6 before Lollipop without touching native code.
        if (versionUtils.isPreLollipop()) {
            return 6;
        }

        // Prepare the nativeLibSetup
        if (session == null) {
            // This buffer will be filled with selinux netlink messages
            ByteBuffer eventBuffer = ByteBuffer.allocateDirect(32768);
            // Set the most natural order for the platform
            eventBuffer.order(ByteOrder.nativeOrder());
            // Set up the session with native code. A non-zero handle indicates everything went ok.
            long handle = SelinuxNetlinkSession.nativeCreateSession();
            // A zero handle means native creation failed. The session stays null, and the next
            // start2 call tries to create it again.
            session = handle == 0 ? null : new SelinuxNetlinkSession(handle, eventBuffer);
        }
        if (session == null) {
            return 7;
        }
        // The reader is created once and keeps the first listener. Listeners passed to later calls
        // are not used.
        if (eventReader == null) {
            eventReader = new SelinuxEventReader(session, listener);
        }

        // Start reading
        return startReading();
    }

    /**
     * A new reader thread starts only when the session was not already started, so repeated calls
     * return 1 without starting a second thread.
     */
    public int startReading() {
        // Start reading
        if (!session.isStarted()) {
            int status = session.start();
            if (status != 1) {
                // Failed to make the selinux session available. Nothing has started yet.
                logger.debug("[root-detection] never started selinux readers");
                return status;
            }
            // The thread runs until fetchEvents returns something other than 1.
            readerThread = new Thread(eventReader);
            // Start listening for events
            readerThread.start();
        }
        return 1;
    }
}
