package com.peltara.rootdetectioncore.internal.procattrprevscandetection

/** An attr/prev line of this process that names zygote. */
data class ZygoteProcessLine(val line: String)
