package com.peltara.rootdetectioncore.internal.selinuxdetection;

import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Wraps a native netlink session handle. The started flag and the handle are guarded by the
 * instance lock.
 */
class SelinuxNetlinkSession {
    public static final Logger logger = LoggerFactory.getLogger(SelinuxNetlinkSession.class);

    /**
     * Call into a native c implementation to create a new Session object. This will set up a
     * kernel netlink socket and call bind(). Events will not be streamed until start
     * is called.
     *
     * @return An opaque handle used to track the session state on the JNI side.
     */
    public static native long nativeCreateSession();

    /**
     * Call into a native c implementation to start streaming selinux events. The socket must have
     * already been set up with a call to nativeCreateSession.
     *
     * @param mNativeSessionHandle An opaque handle used to track the session state on the JNI side.
     * @return A native status code.
     */
    private static native int nativeStart(long mNativeSessionHandle);

    /**
     * Call into a native c implementation for a previously started selinux netlink session, fetching
     * netlink messages.
     *
     * @param mNativeSessionHandle An opaque handle used to track the session state on the JNI side.
     * @param buffer Buffer to write netlink messages to.
     * @return A native status code.
     */
    private static native int nativeFetchEvents(long mNativeSessionHandle, ByteBuffer buffer);

    /**
     * Call into a native c implementation to stop a previously started selinux netlink session
     *
     * @param mNativeSessionHandle An opaque handle used to track the session state on the JNI side.
     * @return A native status code.
     */
    private static native int nativeStop(long mNativeSessionHandle);

    /**
     * Call into a native c implementation to tear down a Session. This will close the kernel netlink
     * socket.
     * Note: You will not be able to use this Session instance after a call to nativeDestroy.
     *
     * @param mNativeSessionHandle An opaque handle used to track the session state on the JNI side.
     */
    private static native void nativeDestroy(long mNativeSessionHandle);

    /**
     * Set to zero by destroy().
     */
    public long sessionHandle;
    public boolean started;
    public final ByteBuffer eventBuffer;

    public SelinuxNetlinkSession(long handle, ByteBuffer buffer) {
        sessionHandle = handle;
        eventBuffer = buffer;
    }

    /**
     * Begins listening for Netlink events. Events are read into an internal buffer.
     *
     * @return A status code, 1 on success.
     */
    public synchronized int start() {
        if (started) {
            logger.debug("[root-detection] selinux netlink session already started");
            return 1;
        }

        // Map the native code to a status code, falling back to 7 for unknown codes
        int code = nativeStart(sessionHandle);
        int status = 7;
        // StatusCodes holds 1 through 7, so native code 0 maps to status 1 and code 6 to status 7.
        // Any code outside 0..6 keeps the fallback 7.
        int[] statusCodes = StatusCodes.copyPrefix(7);
        if (code >= 0 && code < statusCodes.length) {
            status = statusCodes[code];
        } else {
            logger.error("[root-detection] failed to find `Status` for code={}", code);
        }

        // Only status 1 marks the session started. Any other status leaves it stopped, so start
        // can be called again.
        started = status == 1;

        logger.debug("[root-detection] selinux session started with status: {}", status);
        return status;
    }

    /**
     * Call this method to refresh the `eventBuffer` with netlink messages.
     *
     * @return A status code, 1 when events were fetched.
     */
    public int fetchEvents() {
        long handle;
        // Only the handle read is locked. The native fetch runs outside the lock, so stop() and
        // isStarted() can run while a fetch is in progress.
        synchronized (this) {
            handle = sessionHandle;
        }

        // Pass off the event buffers to JNI to be filled if it has remaining space
        int code = nativeFetchEvents(handle, eventBuffer);
        // Same code-to-status mapping as start().
        int status = 7;
        int[] statusCodes = StatusCodes.copyPrefix(7);
        if (code >= 0 && code < statusCodes.length) {
            status = statusCodes[code];
        } else {
            logger.error("[root-detection] failed to find `Status` for code={}", code);
        }

        // Rewind the `eventBuffer` for reading, or empty it depending on the status.
        if (status == 1) {
            ((Buffer) eventBuffer).rewind(); // Sets position to 0
        } else {
            ((Buffer) eventBuffer).clear().limit(0); // Empties the buffer
        }

        // Report status 4 as 2 once the session is no longer started
        if (status == 4 && !isStarted()) {
            // Status 4 is turned into 2 only when the session was stopped in the meantime. While
            // the session is still started, 4 is returned unchanged.
            return 2;
        }

        return status;
    }

    /**
     * Stop listening for Netlink events. This does not invalidate the Session, start can
     * still be called after this without the need for an additional call to nativeCreateSession.
     */
    public synchronized void stop() {
        if (!started) {
            logger.debug("[root-detection] selinux netlink session already stopped");
            return;
        }

        // The native status is ignored, and started is cleared regardless of it.
        nativeStop(sessionHandle);
        started = false;

        logger.debug("[root-detection] selinux session stopped");
    }

    /**
     * Tears down the Session. This will close the kernel netlink socket and the session cannot be used
     * after this method is called.
     */
    public synchronized void destroy() {
        if (started) {
            logger.debug("[root-detection] stopping selinux session before destroying it");
            // Calling stop() here is fine because Java monitors are reentrant and this thread
            // already holds the lock.
            stop();
        }

        nativeDestroy(sessionHandle);
        // Later native calls receive 0 instead of the destroyed handle.
        sessionHandle = 0;

        logger.debug("[root-detection] selinux session destroyed!");
    }

    /**
     * Tells you whether the Session is currently listening for Netlink events.
     *
     * @return True if the Session is currently listening.
     */
    public synchronized boolean isStarted() {
        return started;
    }
}
