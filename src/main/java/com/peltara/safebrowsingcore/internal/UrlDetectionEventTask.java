/*
 * Runnable that records a detection for one URL in the handler's urlFilter, publishes it through
 * the handler's eventTracker, and forwards it to threatEvents.urlSubject when the response is not
 * NONE. When urlFilter.needsRefresh(url) is false, run first publishes any stored event counted
 * more than once, then publishes the event that getOrCreateEvent returns. When needsRefresh is
 * true, the event is only created or fetched and nothing is published. Any Exception is caught and
 * logged, so it never reaches the executor.
 */
package com.peltara.safebrowsingcore.internal;

import com.peltara.bluffdale.messages.safe_browsing.URLDeviceResponse;
import com.peltara.net.UrlEvent;
import com.peltara.safebrowsingcore.CategorizedUrl;
import com.peltara.safebrowsingcore.internal.urldetectioneventguid.UrlDetectionEvent;

public final class UrlDetectionEventTask implements Runnable {
    public final SafeBrowsingMaliciousUrlHandler handler;
    public final String url;
    public final CategorizedUrl categorizedUrl;
    public final UrlEvent urlEvent;

    public UrlDetectionEventTask(SafeBrowsingMaliciousUrlHandler handler, String url, CategorizedUrl categorizedUrl, UrlEvent urlEvent) {
        this.handler = handler;
        this.url = url;
        this.categorizedUrl = categorizedUrl;
        this.urlEvent = urlEvent;
    }

    @Override
    public final void run() {
        try {
            if (!this.handler.urlFilter.needsRefresh(url)) {
                UrlDetectionEvent existingEvent = this.handler.urlFilter.getEvent(url);
                // A stored event seen more than once is published with its count before it is replaced
                if (existingEvent != null) {
                    int existingCount = existingEvent.detectionCount;
                    // For example, a stored count of 3 publishes that event with count 3 before
                    // the new one is published. A count of 1 publishes nothing here.
                    if (existingCount > 1) {
                        CategorizedUrl existingUrl = existingEvent.categorizedUrl;
                        this.handler.eventTracker.publishEvent(existingUrl, existingUrl.getUserAgent(), existingCount);
                    }
                }
                CategorizedUrl categorizedUrlForAnalysis = CategorizedUrl.getCategorizedUrlForAnalysis(url,
                        categorizedUrl, urlEvent.getAgent());
                UrlDetectionEvent addedEvent = this.handler.urlFilter.getOrCreateEvent(url, categorizedUrlForAnalysis);
                CategorizedUrl addedUrl = addedEvent.categorizedUrl;
                int addedCount = addedEvent.detectionCount;
                this.handler.eventTracker.publishEvent(addedUrl, addedUrl.getUserAgent(), addedCount);
            } else {
                this.handler.urlFilter.getOrCreateEvent(url,
                        CategorizedUrl.getCategorizedUrlForAnalysis(url, categorizedUrl, urlEvent.getAgent()));
            }

            // The filter is read again after either branch, so the subject receives whatever event
            // is stored for the url at that moment. The check on the response uses the task's own
            // categorizedUrl, not the stored one.
            UrlDetectionEvent detectionEvent = this.handler.urlFilter.getEvent(this.url);
            if (categorizedUrl.getResponse() != URLDeviceResponse.NONE && detectionEvent != null) {
                this.handler.threatEvents.urlSubject.onNext(detectionEvent.categorizedUrl);
            }
        } catch (Exception e) {
            this.handler.logger.error(" {} error while sending detection event for url : {}, : {}", "[SafeBrowsingMaliciousUrlHandler]", this.url, e);
        }
    }
}
