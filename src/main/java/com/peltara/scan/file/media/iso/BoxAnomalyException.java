package com.peltara.scan.file.media.iso;

/**
 * An irregular ISO media box.
 */
public class BoxAnomalyException extends Exception {
    public BoxAnomalyException(String message) {
        super(message);
    }
}
