package com.peltara.bluffdale.messages.presence;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import okio.ByteString;

import static com.squareup.wire.Message.Datatype.BYTES;
import static com.squareup.wire.Message.Datatype.INT64;
import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Label.REPEATED;

/**
 * An installed Android package.
 */
public final class AndroidPackageProfile extends Message {

    public static final Long DEFAULT_SIZE = 0L;
    public static final ByteString DEFAULT_SHA1 = ByteString.EMPTY;
    public static final String DEFAULT_APP_NAME = "";
    public static final List<AndroidSplitProfile> DEFAULT_SPLITS = Collections.emptyList();

    @ProtoField(tag = 1, type = INT64)
    public final Long size;

    @ProtoField(tag = 2, type = BYTES)
    public final ByteString sha1;

    @ProtoField(tag = 3, type = STRING)
    public final String app_name;

    @ProtoField(messageType = InstallationDetails.class, tag = 4)
    public final InstallationDetails installation_details;

    @ProtoField(messageType = ParsedMetadata.class, tag = 5)
    public final ParsedMetadata parsed_metadata;

    @ProtoField(label = REPEATED, messageType = AndroidSplitProfile.class, tag = 6)
    public final List<AndroidSplitProfile> splits;

    public AndroidPackageProfile(Builder builder) {
        this(builder.size, builder.sha1, builder.app_name, builder.installation_details, builder.parsed_metadata, builder.splits);
        setBuilder(builder);
    }

    public AndroidPackageProfile(Long size, ByteString sha1, String app_name, InstallationDetails installation_details, ParsedMetadata parsed_metadata, List<AndroidSplitProfile> splits) {
        this.size = size;
        this.sha1 = sha1;
        this.app_name = app_name;
        this.installation_details = installation_details;
        this.parsed_metadata = parsed_metadata;
        this.splits = immutableCopyOf(splits);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof AndroidPackageProfile)) return false;
        AndroidPackageProfile o = (AndroidPackageProfile) other;
        return equals(size, o.size)
                && equals(sha1, o.sha1)
                && equals(app_name, o.app_name)
                && equals(installation_details, o.installation_details)
                && equals(parsed_metadata, o.parsed_metadata)
                && equals(splits, o.splits);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = size != null ? size.hashCode() : 0;
            result = result * 37 + (sha1 != null ? sha1.hashCode() : 0);
            result = result * 37 + (app_name != null ? app_name.hashCode() : 0);
            result = result * 37 + (installation_details != null ? installation_details.hashCode() : 0);
            result = result * 37 + (parsed_metadata != null ? parsed_metadata.hashCode() : 0);
            result = result * 37 + (splits != null ? splits.hashCode() : 1);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<AndroidPackageProfile> {

        public Long size;
        public ByteString sha1;
        public String app_name;
        public InstallationDetails installation_details;
        public ParsedMetadata parsed_metadata;
        public List<AndroidSplitProfile> splits;

        public Builder() {
        }

        public Builder(AndroidPackageProfile message) {
            super(message);
            if (message == null) return;
            this.size = message.size;
            this.sha1 = message.sha1;
            this.app_name = message.app_name;
            this.installation_details = message.installation_details;
            this.parsed_metadata = message.parsed_metadata;
            this.splits = copyOf(message.splits);
        }

        public Builder size(Long size) {
            this.size = size;
            return this;
        }

        public Builder sha1(ByteString sha1) {
            this.sha1 = sha1;
            return this;
        }

        public Builder app_name(String app_name) {
            this.app_name = app_name;
            return this;
        }

        public Builder installation_details(InstallationDetails installation_details) {
            this.installation_details = installation_details;
            return this;
        }

        public Builder parsed_metadata(ParsedMetadata parsed_metadata) {
            this.parsed_metadata = parsed_metadata;
            return this;
        }

        public Builder splits(List<AndroidSplitProfile> splits) {
            this.splits = checkForNulls(splits);
            return this;
        }

        @Override
        public AndroidPackageProfile build() {
            return new AndroidPackageProfile(this);
        }
    }
}
