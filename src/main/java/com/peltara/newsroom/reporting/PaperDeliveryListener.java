package com.peltara.newsroom.reporting;

import java.net.URI;
import java.util.Map;

/**
 * Receives the profiles of a finished investigation run.
 */
public interface PaperDeliveryListener<T> {
    void onPublish(Map<URI, T> profiles);
}
