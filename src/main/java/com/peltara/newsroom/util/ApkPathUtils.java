package com.peltara.newsroom.util;

/**
 * Paths of installed APKs.
 */
public class ApkPathUtils {
}
