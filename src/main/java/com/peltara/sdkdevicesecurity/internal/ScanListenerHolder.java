/*
 * Routes device scan results through one queueing listener that holds them until it is marked
 * ready, then passes them to a listener that posts each result onto a Handler. ScanListenerHolder
 * creates that queueing listener lazily under the class lock, so every holder instance returns the
 * same object. flushPendingStatuses drains the queue in FIFO order and switches the listener to
 * pass-through. Advanced scan results are never queued.
 */
package com.peltara.sdkdevicesecurity.internal;

import android.os.Handler;
import android.os.Looper;

import com.peltara.sdkdevicesecurity.SdkDeviceSecurityListener;
import com.peltara.sdkdevicesecurity.SdkDeviceSecurityStatus;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.LinkedList;

public final class ScanListenerHolder {
    public static final Logger LOG = LoggerFactory.getLogger(ScanListenerHolder.class);

    /**
     * Created lazily in getQueueingListener under the ScanListenerHolder class lock, so separate
     * holder instances share one listener.
     */
    public static QueueingScanListener sharedQueueingListener;

    public final synchronized QueueingScanListener getListener() {
        QueueingScanListener l = getQueueingListener();

        return l;
    }

    /**
     * Hand off any scan-statuses that were queued while the delegate was not ready.
     */
    public final synchronized void flushPendingStatuses() {
        getQueueingListener().drainPending();
    }

    public final synchronized QueueingScanListener getQueueingListener() {
        // The synchronized modifier only locks this holder, so the class lock is what stops two
        // holders from each creating a listener.
        synchronized (ScanListenerHolder.class) {
            if (sharedQueueingListener == null) {
                sharedQueueingListener = new QueueingScanListener(new MainThreadScanListener());
            }
            return sharedQueueingListener;
        }
    }

    public static final class MainThreadScanListener implements SdkDeviceSecurityListener {
        public final Handler handler;

        public MainThreadScanListener() {
            this(new Handler(Looper.getMainLooper()));
        }

        public MainThreadScanListener(Handler handler) {
            this.handler = handler;
        }

        @Override
        public final void onDeviceScanComplete(SdkDeviceSecurityStatus status) {
            // Returns at once; the runnable runs later on the handler's looper thread, which is
            // the main thread when the no-argument constructor was used.
            handler.post(new DeviceScanCompleteRunnable(status));
        }

        @Override
        public final void onAdvancedDeviceScanComplete(SdkDeviceSecurityStatus status) {
            handler.post(new AdvancedDeviceScanCompleteRunnable(status));
        }
    }

    public static final class QueueingScanListener implements SdkDeviceSecurityListener {
        /**
         * Static, so one lock guards the queue and ready flag of every instance.
         */
        public static final Object LOCK = new Object();
        public final MainThreadScanListener delegate;
        public final LinkedList<SdkDeviceSecurityStatus> pendingStatuses;
        public boolean delegateReady;

        public QueueingScanListener(MainThreadScanListener delegate) {
            this.delegate = delegate;
            this.delegateReady = false;
            this.pendingStatuses = new LinkedList<>();
        }

        @Override
        public final void onDeviceScanComplete(SdkDeviceSecurityStatus status) {
            synchronized(LOCK) {
                if(this.delegateReady) {
                    this.delegate.onDeviceScanComplete(status);
                }
                else {
                    LOG.debug("Delegate is not ready, so queueing up a new scan");
                    this.pendingStatuses.offer(status);
                }
            }
        }

        @Override
        public final void onAdvancedDeviceScanComplete(SdkDeviceSecurityStatus status) {
            // Not gated by delegateReady: advanced results go straight to the main-thread listener
            // even before drainPending runs.
            delegate.onAdvancedDeviceScanComplete(status);
        }

        public final void drainPending() {
            synchronized(LOCK) {
                SdkDeviceSecurityStatus status;
                // poll returns null once the queue is empty, which ends the loop; with statuses A
                // then B queued, A is delivered first, then B.
                while(null != (status = this.pendingStatuses.poll())) {
                    LOG.debug("Handing off a once-pending status");
                    delegate.onDeviceScanComplete(status);
                }

                // Set under the same lock as the drain, so a status arriving at the same time is
                // either queued before the drain or passed straight through, never left in the
                // queue.
                this.delegateReady = true;
            }
        }
    }
}
