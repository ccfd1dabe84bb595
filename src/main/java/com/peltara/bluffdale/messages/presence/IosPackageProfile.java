package com.peltara.bluffdale.messages.presence;

import com.squareup.wire.Message;

/**
 * An iOS package. Android clients send none, so it has no fields here.
 */
public final class IosPackageProfile extends Message {

    public IosPackageProfile(Builder builder) {
        setBuilder(builder);
    }

    public IosPackageProfile() {
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        return other instanceof IosPackageProfile;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    public static final class Builder extends Message.Builder<IosPackageProfile> {

        public Builder() {
        }

        public Builder(IosPackageProfile message) {
            super(message);
        }

        @Override
        public IosPackageProfile build() {
            return new IosPackageProfile(this);
        }
    }
}
