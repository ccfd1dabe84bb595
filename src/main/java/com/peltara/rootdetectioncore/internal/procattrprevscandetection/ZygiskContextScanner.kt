package com.peltara.rootdetectioncore.internal.procattrprevscandetection

import com.peltara.androidcommons.util.ProcessUtils
import com.peltara.os.scanner.ProcAttrPrevScanner

/**
 * Reads a process's previous SELinux context (/proc/pid/attr/prev); pid 0 stands for no fixed
 * process, the caller passes processWrapper.myPid.
 */
internal class ZygiskContextScanner(
    val pid: Int,
    val contextScanner: ProcAttrPrevScanner = ProcAttrPrevScanner(),
    val processWrapper: ProcessUtils = ProcessUtils()
)
