package com.peltara.androidcommons.util;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.UserManager;

import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.List;

/**
 * Class for accessing commonly application properties
 */
public class ApplicationUtils implements ManagedProfileUtils {

    public final Logger log = LoggerFactory.getLogger(ApplicationUtils.class);
    public final Context context;

    /**
     * Checks whether this process is an isolated process:
     * isolated processes have UIDs between 99000 and 99999, and an isolated process is not
     * allowed to read the running app processes from ActivityManager.
     * @return boolean indicating whether this is an isolated process
     */
    public boolean isIsolatedProcess() {
        int uid = android.os.Process.myUid();
        // Either signal is enough: a UID in this range, or a SecurityException from
        // getRunningAppProcesses. Other exceptions propagate.
        boolean isolatedUid =  uid >= 99000  && uid <= 99999;

        boolean isolatedProcessThrewOnGetProceses = false;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            am.getRunningAppProcesses();
        } catch (SecurityException e) {
            isolatedProcessThrewOnGetProceses = true;
        }

        return (isolatedUid
                ||
                isolatedProcessThrewOnGetProceses);
    }

    /**
     * @param context the android applications context.
     */
    public ApplicationUtils(final Context context) {
        this.context = context;
    }

    /**
     * check if the application is running in a work profile
     * @return boolean indicating if application is running in a work profile
     */
    public boolean isWorkProfile() {
        // From R on, UserManager answers directly. A null manager is logged, and the profile-owner
        // check below runs instead.
        if (new AndroidVersionUtils().isVersionAndAbove(Build.VERSION_CODES.R)) {
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            if (userManager != null) {
                return userManager.isManagedProfile();
            }
            log.error("Unable to obtain UserManager instance");
        }
        // Returns true if any active admin package is a profile owner. A null admin list gives
        // false, and releases before N always give false.
        if (new AndroidVersionUtils().isVersionAndAbove(Build.VERSION_CODES.N)) {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            List<ComponentName> adminClassNames =  devicePolicyManager.getActiveAdmins();
            if (adminClassNames != null) {
                for (ComponentName adminClassName : adminClassNames) {
                    String adminPackageName = adminClassName.getPackageName();
                    if (devicePolicyManager.isProfileOwnerApp(adminPackageName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean isRunningInWorkProfile() {
        return isWorkProfile();
    }
}
