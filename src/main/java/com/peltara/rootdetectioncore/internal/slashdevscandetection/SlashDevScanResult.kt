package com.peltara.rootdetectioncore.internal.slashdevscandetection

/** A /dev directory the scan flags and its SELinux security context. */
data class SlashDevScanResult(val directoryPath: String, val securityContext: String)
