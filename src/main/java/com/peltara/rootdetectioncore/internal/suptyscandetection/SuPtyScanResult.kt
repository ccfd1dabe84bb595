package com.peltara.rootdetectioncore.internal.suptyscandetection

/** The two parts of a su pty scan finding, split at its first "|". */
data class SuPtyScanResult(val first: String, val second: String)
