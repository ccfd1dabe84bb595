package com.peltara.bluffdale.messages.presence;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import static com.squareup.wire.Message.Datatype.INT32;
import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Label.REPEATED;

/**
 * Metadata read from a package's manifest and signature.
 */
public final class ParsedMetadata extends Message {

    public static final String DEFAULT_PACKAGE_NAME = "";
    public static final Integer DEFAULT_VERSION_CODE = 0;
    public static final String DEFAULT_VERSION_NAME = "";
    public static final List<CertificateChain> DEFAULT_CERTIFICATE_CHAINS = Collections.emptyList();

    @ProtoField(tag = 1, type = STRING)
    public final String package_name;

    @ProtoField(tag = 2, type = INT32)
    public final Integer version_code;

    @ProtoField(tag = 3, type = STRING)
    public final String version_name;

    @ProtoField(label = REPEATED, messageType = CertificateChain.class, tag = 4)
    public final List<CertificateChain> certificate_chains;

    public ParsedMetadata(Builder builder) {
        this(builder.package_name, builder.version_code, builder.version_name, builder.certificate_chains);
        setBuilder(builder);
    }

    public ParsedMetadata(String package_name, Integer version_code, String version_name, List<CertificateChain> certificate_chains) {
        this.package_name = package_name;
        this.version_code = version_code;
        this.version_name = version_name;
        this.certificate_chains = immutableCopyOf(certificate_chains);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof ParsedMetadata)) return false;
        ParsedMetadata o = (ParsedMetadata) other;
        return equals(package_name, o.package_name)
                && equals(version_code, o.version_code)
                && equals(version_name, o.version_name)
                && equals(certificate_chains, o.certificate_chains);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = package_name != null ? package_name.hashCode() : 0;
            result = result * 37 + (version_code != null ? version_code.hashCode() : 0);
            result = result * 37 + (version_name != null ? version_name.hashCode() : 0);
            result = result * 37 + (certificate_chains != null ? certificate_chains.hashCode() : 1);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<ParsedMetadata> {

        public String package_name;
        public Integer version_code;
        public String version_name;
        public List<CertificateChain> certificate_chains;

        public Builder() {
        }

        public Builder(ParsedMetadata message) {
            super(message);
            if (message == null) return;
            this.package_name = message.package_name;
            this.version_code = message.version_code;
            this.version_name = message.version_name;
            this.certificate_chains = copyOf(message.certificate_chains);
        }

        public Builder package_name(String package_name) {
            this.package_name = package_name;
            return this;
        }

        public Builder version_code(Integer version_code) {
            this.version_code = version_code;
            return this;
        }

        public Builder version_name(String version_name) {
            this.version_name = version_name;
            return this;
        }

        public Builder certificate_chains(List<CertificateChain> certificate_chains) {
            this.certificate_chains = checkForNulls(certificate_chains);
            return this;
        }

        @Override
        public ParsedMetadata build() {
            return new ParsedMetadata(this);
        }
    }
}
