package com.peltara.sdkappsecurity.internal;

import android.app.ActivityManager;
import android.content.Context;

import com.peltara.acron.scheduler.AcronComponent;
import com.peltara.acron.scheduler.TaskSchedulerAccessor;
import com.peltara.acron.scheduler.internal.TaskInfoBuildWrapper;
import com.peltara.androidcommons.util.AndroidVersionUtils;
import com.peltara.androidcommons.util.BackgroundActivityChecker;
import com.peltara.androidcommons.util.ComponentUtils;
import com.peltara.androidcommons.util.PackageUtils;
import com.peltara.androidcommons.util.ProcessUtils;
import com.peltara.appssecurity.ui.dashboard.SecurityState;
import com.peltara.commonplatform.BuildConfigWrapper;
import com.peltara.commonplatform.Components;
import com.peltara.sdkcoresecurity.internal.SdkBackgroundActivityChecker;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.concurrent.TimeUnit;

/**
 * What the app-security module's start, install detection and scheduled scans work with.
 */
public class AndroidSecurityController {
    public static final Logger LOG = LoggerFactory.getLogger(AndroidSecurityController.class);
    /** The scheduled app scan runs daily while an activity of the app is in the foreground. */
    public static final Long SCHEDULED_TASK_INTERVAL_MILLIS = TimeUnit.DAYS.toMillis(1);

    public final Context context;
    public final BackgroundActivityChecker backgroundActivityChecker;
    public final ComponentUtils componentEnabler;
    public final TaskInfoBuildWrapper taskInfoBuilderWrapper = new TaskInfoBuildWrapper();
    public final TaskSchedulerAccessor taskSchedulerProvider;
    public PackageChangeReceiver packageChangeReceiver;

    public AndroidSecurityController(Context context) {
        this.context = context;
        backgroundActivityChecker = new SdkBackgroundActivityChecker(context, new PackageUtils(context),
                new BuildConfigWrapper(context), new AndroidVersionUtils(),
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE), new ProcessUtils());
        componentEnabler = new ComponentUtils(context);
        taskSchedulerProvider = Components.from(AcronComponent.class).taskSchedulerAccessor();
    }

    public void onResume() {
        LOG.debug("App in the foreground");
    }

    /** A new scan counts its apps from zero. */
    public void prepareScan() {
        SecurityState.getInstance().startProgress();
    }
}
