package com.peltara.metronclient;

public interface MetronRestEventListener {
    void setMetronEventSender(MetronEventSender metronEventSender);

    /** Called when an event of this name is queued. */
    void onRequestAttempt(String eventName);

    /** Called when a queued event got an answer below 500. */
    void onRestEvent(MetronRestEvent event);
}
