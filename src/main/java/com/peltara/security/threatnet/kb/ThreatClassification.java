package com.peltara.security.threatnet.kb;

/**
 * A threat classification of the knowledge base, such as "Trojan" or "Adware".
 */
public class ThreatClassification {
    private final long id;
    private final String internalName;

    public ThreatClassification(long id, String internalName) {
        this.id = id;
        this.internalName = internalName;
    }

    public long getId() {
        return id;
    }

    public String getInternalName() {
        return internalName;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ThreatClassification && ((ThreatClassification) other).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return internalName;
    }
}
