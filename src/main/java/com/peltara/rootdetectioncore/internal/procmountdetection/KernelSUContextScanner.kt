package com.peltara.rootdetectioncore.internal.procmountdetection

import com.peltara.os.scanner.ProcMountScanner

/**
 * Looks for the mount source KernelSU gives its overlay mounts in this process's mounts.
 */
class KernelSUContextScanner(val mountsScanner: ProcMountScanner = ProcMountScanner()) {
    companion object {
        /** The mount source, kept as bytes and made a String only where it is used. */
        @JvmField
        val ENCODED_PATH = byteArrayOf(0x4b, 0x53, 0x55, 0x20)
    }
}
