package com.peltara.security.events;

import com.peltara.security.events.enums.Classification;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.ENUM;
import static com.squareup.wire.Message.Datatype.INT64;

/**
 * How many resources of one classification a scan found.
 */
public final class ClassificationCount extends Message {

    public static final Classification DEFAULT_CLASSIFICATION = Classification.UNKNOWN_RISKWARE;
    public static final Long DEFAULT_COUNT = 0L;

    @ProtoField(tag = 1, type = ENUM)
    public final Classification classification;

    @ProtoField(tag = 2, type = INT64)
    public final Long count;

    public ClassificationCount(Builder builder) {
        this(builder.classification, builder.count);
        setBuilder(builder);
    }

    public ClassificationCount(Classification classification, Long count) {
        this.classification = classification;
        this.count = count;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof ClassificationCount)) return false;
        ClassificationCount o = (ClassificationCount) other;
        return equals(classification, o.classification)
                && equals(count, o.count);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = classification != null ? classification.hashCode() : 0;
            result = result * 37 + (count != null ? count.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<ClassificationCount> {

        public Classification classification;
        public Long count;

        public Builder() {
        }

        public Builder(ClassificationCount message) {
            super(message);
            if (message == null) return;
            this.classification = message.classification;
            this.count = message.count;
        }

        public Builder classification(Classification classification) {
            this.classification = classification;
            return this;
        }

        public Builder count(Long count) {
            this.count = count;
            return this;
        }

        @Override
        public ClassificationCount build() {
            return new ClassificationCount(this);
        }
    }
}
