package com.peltara.appssecurity.otto.event;

/**
 * Posted on the event bus when a threat is warned about.
 */
public class SecurityEvent {
}
