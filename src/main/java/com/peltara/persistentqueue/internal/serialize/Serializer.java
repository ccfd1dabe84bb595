package com.peltara.persistentqueue.internal.serialize;

/**
 * Turns queued requests into text and back.
 */
public interface Serializer {
    class SerializationException extends Exception {
        public SerializationException(Throwable cause) {
            super(cause);
        }
    }
}
