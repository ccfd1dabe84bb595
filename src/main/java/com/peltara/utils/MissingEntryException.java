package com.peltara.utils;

import java.io.IOException;

/**
 * An archive lacks an entry that is required.
 */
public class MissingEntryException extends IOException {
    public MissingEntryException(String message) {
        super(message);
    }
}
