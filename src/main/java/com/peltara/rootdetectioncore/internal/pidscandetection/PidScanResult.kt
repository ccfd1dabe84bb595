package com.peltara.rootdetectioncore.internal.pidscandetection

/** The two parts of a pid scan finding, split at its first "|". */
data class PidScanResult(val first: String, val second: String)
