package com.peltara.enrollment;

/**
 * The device's enrollment; stop() ends it and forgets its state.
 */
public interface Enrollment {
    void stop();
}
