package com.peltara.newsroom.investigation.apk;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

/**
 * Finds an APK's ahead-of-time compiled code in its oat/&lt;isa&gt;/ directory.
 */
public class OdexFileUpdater {
    public boolean hasOatOdex(String apkPath) {
        File apk = new File(apkPath);
        File[] isaDirs = new File(apk.getParentFile(), "oat").listFiles(File::isDirectory);
        if (isaDirs != null) {
            for (File isa : isaDirs) {
                if (new File(isa, FilenameUtils.getBaseName(apk.getName()) + ".odex").exists()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The details, with odex set when the oat directory holds the APK's odex. */
    public InstallationDetails update(InstallationDetails details) {
        return details.odex || details.sourceDir == null || !hasOatOdex(details.sourceDir) ? details : details.withOdex(true);
    }
}
