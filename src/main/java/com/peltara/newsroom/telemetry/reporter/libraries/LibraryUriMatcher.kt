/*
 * Decides whether two library URIs name the same file within the app's package tree by comparing
 * the part of each path after the package name. isSameLibrary returns false unless both paths
 * contain the package name, and otherwise compares the results of extractRelativePath.
 */
package com.peltara.newsroom.telemetry.reporter.libraries

import android.content.Context
import java.net.URI

public class LibraryUriMatcher(val context:Context) {
    public fun isSameLibrary(first:URI, second:URI):Boolean {
        val firstPath = first.path
        val secondPath = second.path
        val packageName = context.packageName
        if (firstPath.contains(packageName) && secondPath.contains(packageName)) {
            val firstRelativePath = extractRelativePath(firstPath)
            val secondRelativePath = extractRelativePath(secondPath)
            return firstRelativePath == secondRelativePath

        } else {
            return false
        }

    }

    /**
     * Returns the path from the first slash after the package name. With package com.example.app,
     * /data/app/com.example.app-2/lib/arm64/libx.so gives /lib/arm64/libx.so, which matches the
     * same file under com.example.app-1. With no slash after the package name the last slash is
     * used, and with no slash at all the whole path is returned.
     */
    fun extractRelativePath(path:String):String {
        val packageName = context.packageName
        val afterSplitIndex = path.indexOf("/", path.indexOf(packageName))
        val lastSplitIndex = path.lastIndexOf("/")

        if (afterSplitIndex > -1) {
            return path.substring(afterSplitIndex)
        } else if (lastSplitIndex > -1) {
            return path.substring(lastSplitIndex)
        }
        return path
    }
}
