package com.peltara.androidcommons.log;

/**
 * Passed to a logger with a message to mark an error that the code has handled; it carries the
 * stack of the place that logged it.
 */
public class HandledLogEntry extends Exception {
    public static final HandledLogEntry INSTANCE = new HandledLogEntry();

    public HandledLogEntry() {
        super("handled");
    }
}
