package com.peltara.newsroom.investigation;

/**
 * Stored form of a profile type.
 */
public interface IProfileSerializer<T> {
    byte[] serialize(T profile) throws SerializationException;

    T deserialize(byte[] bytes) throws SerializationException;

    class SerializationException extends RuntimeException {
        public SerializationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
