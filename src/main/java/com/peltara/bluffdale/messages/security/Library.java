package com.peltara.bluffdale.messages.security;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.BOOL;
import static com.squareup.wire.Message.Datatype.STRING;

/**
 * A native library seen loaded in a process.
 */
public final class Library extends Message {

    public static final String DEFAULT_INSTALL_NAME = "";
    public static final String DEFAULT_VERSION = "";
    public static final Boolean DEFAULT_CURRENTLY_LOADED = false;
    public static final String DEFAULT_FIRST_OBSERVED = "";
    public static final String DEFAULT_LAST_OBSERVED = "";

    @ProtoField(messageType = File.class, tag = 1)
    public final File file_attributes;

    @ProtoField(tag = 2, type = STRING)
    public final String install_name;

    @ProtoField(tag = 3, type = STRING)
    public final String version;

    @ProtoField(tag = 4, type = BOOL)
    public final Boolean currently_loaded;

    @ProtoField(tag = 5, type = STRING)
    public final String first_observed;

    @ProtoField(tag = 6, type = STRING)
    public final String last_observed;

    public Library(Builder builder) {
        this(builder.file_attributes, builder.install_name, builder.version, builder.currently_loaded, builder.first_observed, builder.last_observed);
        setBuilder(builder);
    }

    public Library(File file_attributes, String install_name, String version, Boolean currently_loaded, String first_observed, String last_observed) {
        this.file_attributes = file_attributes;
        this.install_name = install_name;
        this.version = version;
        this.currently_loaded = currently_loaded;
        this.first_observed = first_observed;
        this.last_observed = last_observed;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof Library)) return false;
        Library o = (Library) other;
        return equals(file_attributes, o.file_attributes)
                && equals(install_name, o.install_name)
                && equals(version, o.version)
                && equals(currently_loaded, o.currently_loaded)
                && equals(first_observed, o.first_observed)
                && equals(last_observed, o.last_observed);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = file_attributes != null ? file_attributes.hashCode() : 0;
            result = result * 37 + (install_name != null ? install_name.hashCode() : 0);
            result = result * 37 + (version != null ? version.hashCode() : 0);
            result = result * 37 + (currently_loaded != null ? currently_loaded.hashCode() : 0);
            result = result * 37 + (first_observed != null ? first_observed.hashCode() : 0);
            result = result * 37 + (last_observed != null ? last_observed.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<Library> {

        public File file_attributes;
        public String install_name;
        public String version;
        public Boolean currently_loaded;
        public String first_observed;
        public String last_observed;

        public Builder() {
        }

        public Builder(Library message) {
            super(message);
            if (message == null) return;
            this.file_attributes = message.file_attributes;
            this.install_name = message.install_name;
            this.version = message.version;
            this.currently_loaded = message.currently_loaded;
            this.first_observed = message.first_observed;
            this.last_observed = message.last_observed;
        }

        public Builder file_attributes(File file_attributes) {
            this.file_attributes = file_attributes;
            return this;
        }

        public Builder install_name(String install_name) {
            this.install_name = install_name;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public Builder currently_loaded(Boolean currently_loaded) {
            this.currently_loaded = currently_loaded;
            return this;
        }

        public Builder first_observed(String first_observed) {
            this.first_observed = first_observed;
            return this;
        }

        public Builder last_observed(String last_observed) {
            this.last_observed = last_observed;
            return this;
        }

        @Override
        public Library build() {
            return new Library(this);
        }
    }
}
