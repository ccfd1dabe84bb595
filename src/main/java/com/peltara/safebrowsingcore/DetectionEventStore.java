package com.peltara.safebrowsingcore;

import com.peltara.safebrowsingcore.internal.urldetectioneventguid.UrlDetectionEvent;

import java.util.ArrayList;

/** The detection event (guid and count) kept per URL. */
public interface DetectionEventStore {
    boolean needsRefresh(String url);

    boolean isExpired(UrlDetectionEvent event);

    void deleteEvents(ArrayList<UrlDetectionEvent> events);

    UrlDetectionEvent getOrCreateEvent(String url, CategorizedUrl categorizedUrl);

    UrlDetectionEvent getEvent(String url);

    ArrayList<UrlDetectionEvent> getAll();
}
