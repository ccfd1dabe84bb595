package com.peltara.os.scanner

import java.io.IOException

/**
 * A proc maps file could not be read.
 */
class MapReadException(cause: IOException) : RuntimeException(cause)
