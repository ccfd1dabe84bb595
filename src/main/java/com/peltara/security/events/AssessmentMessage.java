package com.peltara.security.events;

import com.peltara.security.events.enums.Classification;
import com.peltara.security.events.enums.Response;
import com.peltara.security.events.enums.Severity;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.ENUM;
import static com.squareup.wire.Message.Datatype.INT64;

/**
 * One policy assessment of a detected resource.
 */
public final class AssessmentMessage extends Message {

    public static final Long DEFAULT_ASSESSMENT_ID = 0L;
    public static final Severity DEFAULT_SEVERITY = Severity.NONE_SEVERITY;
    public static final Classification DEFAULT_CLASSIFICATION = Classification.UNKNOWN_RISKWARE;
    public static final Response DEFAULT_RESPONSE = Response.NO_ACTION;

    @ProtoField(tag = 1, type = INT64)
    public final Long assessment_id;

    @ProtoField(tag = 2, type = ENUM)
    public final Severity severity;

    @ProtoField(tag = 3, type = ENUM)
    public final Classification classification;

    @ProtoField(tag = 4, type = ENUM)
    public final Response response;

    public AssessmentMessage(Builder builder) {
        this(builder.assessment_id, builder.severity, builder.classification, builder.response);
        setBuilder(builder);
    }

    public AssessmentMessage(Long assessment_id, Severity severity, Classification classification, Response response) {
        this.assessment_id = assessment_id;
        this.severity = severity;
        this.classification = classification;
        this.response = response;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof AssessmentMessage)) return false;
        AssessmentMessage o = (AssessmentMessage) other;
        return equals(assessment_id, o.assessment_id)
                && equals(severity, o.severity)
                && equals(classification, o.classification)
                && equals(response, o.response);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = assessment_id != null ? assessment_id.hashCode() : 0;
            result = result * 37 + (severity != null ? severity.hashCode() : 0);
            result = result * 37 + (classification != null ? classification.hashCode() : 0);
            result = result * 37 + (response != null ? response.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<AssessmentMessage> {

        public Long assessment_id;
        public Severity severity;
        public Classification classification;
        public Response response;

        public Builder() {
        }

        public Builder(AssessmentMessage message) {
            super(message);
            if (message == null) return;
            this.assessment_id = message.assessment_id;
            this.severity = message.severity;
            this.classification = message.classification;
            this.response = message.response;
        }

        public Builder assessment_id(Long assessment_id) {
            this.assessment_id = assessment_id;
            return this;
        }

        public Builder severity(Severity severity) {
            this.severity = severity;
            return this;
        }

        public Builder classification(Classification classification) {
            this.classification = classification;
            return this;
        }

        public Builder response(Response response) {
            this.response = response;
            return this;
        }

        @Override
        public AssessmentMessage build() {
            return new AssessmentMessage(this);
        }
    }
}
