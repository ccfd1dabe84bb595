package com.peltara.bluffdale.messages.presence;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.BOOL;
import static com.squareup.wire.Message.Datatype.INT32;
import static com.squareup.wire.Message.Datatype.INT64;
import static com.squareup.wire.Message.Datatype.STRING;

/**
 * How and where a package is installed.
 */
public final class InstallationDetails extends Message {

    public static final String DEFAULT_INSTALLER = "";
    public static final Long DEFAULT_FIRST_INSTALL_TIME = 0L;
    public static final Long DEFAULT_LAST_UPDATE_TIME = 0L;
    public static final String DEFAULT_SOURCE_DIR = "";
    public static final String DEFAULT_PUBLIC_SOURCE_DIR = "";
    public static final Integer DEFAULT_FLAGS = 0;
    public static final Boolean DEFAULT_ENABLED = false;
    public static final Boolean DEFAULT_ODEX = false;
    public static final Boolean DEFAULT_CLASSES_DEX = false;
    public static final Boolean DEFAULT_INSTALL_OBSERVED = false;
    public static final Boolean DEFAULT_INSTALL_INTENT_OBSERVED = false;

    @ProtoField(tag = 1, type = STRING)
    public final String installer;

    @ProtoField(tag = 2, type = INT64)
    public final Long first_install_time;

    @ProtoField(tag = 3, type = INT64)
    public final Long last_update_time;

    @ProtoField(tag = 4, type = STRING)
    public final String source_dir;

    @ProtoField(tag = 5, type = STRING)
    public final String public_source_dir;

    @ProtoField(tag = 6, type = INT32)
    public final Integer flags;

    @ProtoField(tag = 7, type = BOOL)
    public final Boolean enabled;

    @ProtoField(tag = 8, type = BOOL)
    public final Boolean odex;

    @ProtoField(tag = 9, type = BOOL)
    public final Boolean classes_dex;

    @ProtoField(tag = 10, type = BOOL)
    public final Boolean install_observed;

    @ProtoField(tag = 11, type = BOOL)
    public final Boolean install_intent_observed;

    public InstallationDetails(Builder builder) {
        this(builder.installer, builder.first_install_time, builder.last_update_time, builder.source_dir, builder.public_source_dir, builder.flags, builder.enabled, builder.odex, builder.classes_dex, builder.install_observed, builder.install_intent_observed);
        setBuilder(builder);
    }

    public InstallationDetails(String installer, Long first_install_time, Long last_update_time, String source_dir, String public_source_dir, Integer flags, Boolean enabled, Boolean odex, Boolean classes_dex, Boolean install_observed, Boolean install_intent_observed) {
        this.installer = installer;
        this.first_install_time = first_install_time;
        this.last_update_time = last_update_time;
        this.source_dir = source_dir;
        this.public_source_dir = public_source_dir;
        this.flags = flags;
        this.enabled = enabled;
        this.odex = odex;
        this.classes_dex = classes_dex;
        this.install_observed = install_observed;
        this.install_intent_observed = install_intent_observed;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof InstallationDetails)) return false;
        InstallationDetails o = (InstallationDetails) other;
        return equals(installer, o.installer)
                && equals(first_install_time, o.first_install_time)
                && equals(last_update_time, o.last_update_time)
                && equals(source_dir, o.source_dir)
                && equals(public_source_dir, o.public_source_dir)
                && equals(flags, o.flags)
                && equals(enabled, o.enabled)
                && equals(odex, o.odex)
                && equals(classes_dex, o.classes_dex)
                && equals(install_observed, o.install_observed)
                && equals(install_intent_observed, o.install_intent_observed);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = installer != null ? installer.hashCode() : 0;
            result = result * 37 + (first_install_time != null ? first_install_time.hashCode() : 0);
            result = result * 37 + (last_update_time != null ? last_update_time.hashCode() : 0);
            result = result * 37 + (source_dir != null ? source_dir.hashCode() : 0);
            result = result * 37 + (public_source_dir != null ? public_source_dir.hashCode() : 0);
            result = result * 37 + (flags != null ? flags.hashCode() : 0);
            result = result * 37 + (enabled != null ? enabled.hashCode() : 0);
            result = result * 37 + (odex != null ? odex.hashCode() : 0);
            result = result * 37 + (classes_dex != null ? classes_dex.hashCode() : 0);
            result = result * 37 + (install_observed != null ? install_observed.hashCode() : 0);
            result = result * 37 + (install_intent_observed != null ? install_intent_observed.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<InstallationDetails> {

        public String installer;
        public Long first_install_time;
        public Long last_update_time;
        public String source_dir;
        public String public_source_dir;
        public Integer flags;
        public Boolean enabled;
        public Boolean odex;
        public Boolean classes_dex;
        public Boolean install_observed;
        public Boolean install_intent_observed;

        public Builder() {
        }

        public Builder(InstallationDetails message) {
            super(message);
            if (message == null) return;
            this.installer = message.installer;
            this.first_install_time = message.first_install_time;
            this.last_update_time = message.last_update_time;
            this.source_dir = message.source_dir;
            this.public_source_dir = message.public_source_dir;
            this.flags = message.flags;
            this.enabled = message.enabled;
            this.odex = message.odex;
            this.classes_dex = message.classes_dex;
            this.install_observed = message.install_observed;
            this.install_intent_observed = message.install_intent_observed;
        }

        public Builder installer(String installer) {
            this.installer = installer;
            return this;
        }

        public Builder first_install_time(Long first_install_time) {
            this.first_install_time = first_install_time;
            return this;
        }

        public Builder last_update_time(Long last_update_time) {
            this.last_update_time = last_update_time;
            return this;
        }

        public Builder source_dir(String source_dir) {
            this.source_dir = source_dir;
            return this;
        }

        public Builder public_source_dir(String public_source_dir) {
            this.public_source_dir = public_source_dir;
            return this;
        }

        public Builder flags(Integer flags) {
            this.flags = flags;
            return this;
        }

        public Builder enabled(Boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder odex(Boolean odex) {
            this.odex = odex;
            return this;
        }

        public Builder classes_dex(Boolean classes_dex) {
            this.classes_dex = classes_dex;
            return this;
        }

        public Builder install_observed(Boolean install_observed) {
            this.install_observed = install_observed;
            return this;
        }

        public Builder install_intent_observed(Boolean install_intent_observed) {
            this.install_intent_observed = install_intent_observed;
            return this;
        }

        @Override
        public InstallationDetails build() {
            return new InstallationDetails(this);
        }
    }
}
