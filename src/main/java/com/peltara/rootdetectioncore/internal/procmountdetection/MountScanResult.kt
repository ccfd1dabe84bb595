package com.peltara.rootdetectioncore.internal.procmountdetection

/** The mounts line that matched. */
data class MountScanResult(val mountPath: String)
