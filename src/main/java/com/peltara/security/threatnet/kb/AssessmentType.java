package com.peltara.security.threatnet.kb;

/**
 * The domain an assessment belongs to; its id is what the threat tables store.
 */
public enum AssessmentType {
    SECURITY(1);

    public final int id;

    AssessmentType(int id) {
        this.id = id;
    }

    public int getID() {
        return id;
    }
}
