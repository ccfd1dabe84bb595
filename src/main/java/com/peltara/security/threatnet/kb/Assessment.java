package com.peltara.security.threatnet.kb;

/**
 * A verdict of the knowledge base: id, name, type, severity and the response it calls for.
 */
public class Assessment {
    public final long id;
    public final String name;
    public final AssessmentType type;
    public final Severity severity;
    public final ResponseKind response;
    public final ThreatClassification classification;
    /** The policy version this assessment came with. */
    public final double policyVersion;

    public Assessment(long id, String name, AssessmentType type, Severity severity, ResponseKind response) {
        this(id, name, type, severity, response, null, 0);
    }

    public Assessment(long id, String name, AssessmentType type, Severity severity, ResponseKind response,
                      ThreatClassification classification, double policyVersion) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.severity = severity;
        this.response = response;
        this.classification = classification;
        this.policyVersion = policyVersion;
    }

    public ThreatClassification getClassification() {
        return classification;
    }

    public double getPolicyVersion() {
        return policyVersion;
    }

    /** Whether this copy comes from a later policy than other (or other is missing). */
    public boolean isNewer(Assessment other) {
        return other == null || policyVersion > other.policyVersion;
    }

    public AssessmentType getType() {
        return type;
    }

    public ResponseKind getResponse() {
        return response;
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
        public static final Severity NONE = new Severity(0);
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
