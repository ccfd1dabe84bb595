package androidx.core.app;

import android.content.Context;
import android.os.Build;
import android.os.UserManager;

import com.peltara.androidcommons.log.HandledLogEntry;
import com.peltara.androidcommons.util.AndroidVersionUtils;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

/**
 * Job service base whose dequeueWork waits for the user to unlock the device on Nougat and above,
 * and turns a SecurityException from the parent into a null work item.
 */
public abstract class LookoutJobIntentService extends JobIntentService {
    public final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public final GenericWorkItem dequeueWork() {
        GenericWorkItem workItem = null;

        // On Android 7.0 and above, wait for the user to unlock the device before dequeuing work
        if (new AndroidVersionUtils().isNougatAndAbove()) {
            UserManager userManager = (UserManager) getSystemService(Context.USER_SERVICE);
            if (!userManager.isUserUnlocked()) {
                try {
                    // Pause execution for the specified time (in milliseconds)
                    logger.getClass();
                    // Blocks the calling thread once for 20 seconds (20000 ms); if the user is
                    // still locked after that, no work is returned.
                    Thread.sleep(20000);

                    // After sleep, check if the user is unlocked again
                    if (!userManager.isUserUnlocked()) {
                        // Still locked after the delay, give up
                        logger.getClass();
                        return null;
                    }
                } catch (InterruptedException e) {
                    e.getMessage();
                    logger.getClass();
                    // An interrupt during the wait also ends dequeuing with null.
                    return null;
                }
            }
        }
        try {
            workItem = super.dequeueWork();
        } catch (SecurityException e) {
            // The exception is only logged, so callers get null rather than a thrown error.
            logger.error("Error in JobIntentService.dequeueWork", e);
        }
        return workItem;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set after super.onCreate(), so this value is the one kept; below API 26 it is null.
        mJobImpl = Build.VERSION.SDK_INT >= 26 ? new JobServiceEngineImpl(this) : null;
    }

    @Override
    public boolean onStopCurrentWork() {
        HandledLogEntry entry = HandledLogEntry.INSTANCE;
        logger.getClass();
        return super.onStopCurrentWork();
    }
}
