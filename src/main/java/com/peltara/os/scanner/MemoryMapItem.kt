/*
 * One parsed maps line: its fields kept as unconverted strings.
 */
package com.peltara.os.scanner

data class MemoryMapItem(
    val address: String,
    val perms: String,
    val offset: String,
    val dev: String,
    val iNode: String,
    val pathName: String?
)
