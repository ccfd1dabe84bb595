package com.peltara.security.threatnet.kb;

/**
 * A verdict of the knowledge base: id, name and severity.
 */
public class Assessment {
    public final long id;
    public final String name;
    public final Severity severity;

    public Assessment(long id, String name, Severity severity) {
        this.id = id;
        this.name = name;
        this.severity = severity;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Severity getSeverity() {
        return severity;
    }

    /** Ordered severity level; higher is worse. */
    public static class Severity {
        public static final Severity MODERATE = new Severity(50);
        public static final Severity HIGH = new Severity(75);

        public final int value;

        public Severity(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public boolean atLeast(Severity other) {
            return value >= other.value;
        }
    }
}
