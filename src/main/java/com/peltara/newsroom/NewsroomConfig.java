package com.peltara.newsroom;

/**
 * Which profile class each registered scheme reports.
 */
public interface NewsroomConfig {
    boolean allowsProfileClassForScheme(String scheme, Class<?> type);
}
