/*
 * Immutable Wire protobuf message listing binary artifacts from a device. It holds a repeated
 * AndroidPackageProfile list at tag 1, a repeated IosPackageProfile list at tag 2 and an optional
 * BinaryManifestSource enum at tag 3. The constructor stores immutable copies of both lists. The
 * builder copy constructor takes mutable copies through the static copy helpers, while the list
 * setters screen out null elements with checkForNulls. Nothing is REQUIRED, so build never checks
 * fields. Equality uses all three fields, and the hash is cached in the inherited hashCode field.
 */
package com.peltara.bluffdale.messages.types;

import com.peltara.bluffdale.enums.BinaryManifestSource;
import com.peltara.bluffdale.messages.presence.AndroidPackageProfile;
import com.peltara.bluffdale.messages.presence.IosPackageProfile;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import static com.squareup.wire.Message.Datatype.ENUM;
import static com.squareup.wire.Message.Label.REPEATED;

/**
 * Contains artifacts found in binaries collected from a device.
 */
public final class BinaryManifest extends Message {

    /**
     * None of these defaults is applied by the constructors or builder; unset lists and source
     * stay as passed in.
     */
    public static final List<AndroidPackageProfile> DEFAULT_ANDROID_PACKAGE_PROFILES = Collections.emptyList();
    public static final List<IosPackageProfile> DEFAULT_IOS_PACKAGE_PROFILES = Collections.emptyList();
    public static final BinaryManifestSource DEFAULT_SOURCE = BinaryManifestSource.BINARY_MANIFEST_SOURCE_UNKNOWN;

    /**
     * Type:  MESSAGE
     * Label: REPEATED
     */
    @ProtoField(label = REPEATED, messageType = AndroidPackageProfile.class, tag = 1)
    public final List<AndroidPackageProfile> android_package_profiles;

    /**
     * Type:  MESSAGE
     * Label: REPEATED
     */
    @ProtoField(label = REPEATED, messageType = IosPackageProfile.class, tag = 2)
    public final List<IosPackageProfile> ios_package_profiles;

    /**
     * Type:  ENUM
     * Label: NONE
     */
    @ProtoField(tag = 3, type = ENUM)
    public final BinaryManifestSource source;

    public BinaryManifest(BinaryManifest.Builder builder) {
        this(builder.android_package_profiles, builder.ios_package_profiles, builder.source);
        setBuilder(builder);
    }

    public BinaryManifest(List<AndroidPackageProfile> android_package_profiles, List<IosPackageProfile> ios_package_profiles, BinaryManifestSource source) {
        // Each list is copied through immutableCopyOf, so later changes to the caller's or
        // builder's lists do not alter this message.
        this.android_package_profiles = immutableCopyOf(android_package_profiles);
        this.ios_package_profiles = immutableCopyOf(ios_package_profiles);
        this.source = source;
    }

    /**
     * Raw-typed wrappers over Message.copyOf, one per repeated field. The builder copy constructor
     * uses them to get lists it can change independently of the message.
     */
    public static List copyAndroidPackageProfiles(List list) {
        return copyOf(list);
    }

    public static List copyIosPackageProfiles(List list) {
        return copyOf(list);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof BinaryManifest)) return false;
        BinaryManifest o = (BinaryManifest) other;
        // All three fields must match for two manifests to be equal; list comparison is
        // order-sensitive, following the List contract.
        return equals(android_package_profiles, o.android_package_profiles)
                && equals(ios_package_profiles, o.ios_package_profiles)
                && equals(source, o.source);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            // Null lists contribute 1, matching the hash of an empty list. Worked example: with
            // both lists null and source null, the sum runs 1, then 1 * 37 + 1 = 38, then 38 * 37
            // + 0 = 1406. Empty lists give the same 1406.
            result = android_package_profiles != null ? android_package_profiles.hashCode() : 1;
            result = result * 37 + (ios_package_profiles != null ? ios_package_profiles.hashCode() : 1);
            // Enum hashes are identity-based, so once source is set the cached value can vary
            // between JVM runs.
            result = result * 37 + (source != null ? source.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<BinaryManifest> {

        public List<AndroidPackageProfile> android_package_profiles;
        public List<IosPackageProfile> ios_package_profiles;
        public BinaryManifestSource source;

        public Builder() {
        }

        public Builder(BinaryManifest message) {
            super(message);
            // A null source message leaves all three builder fields null.
            if (message == null) return;
            // Both lists are copied so that editing the builder's lists does not alter the message
            // they came from.
            this.android_package_profiles = BinaryManifest.copyAndroidPackageProfiles(message.android_package_profiles);
            this.ios_package_profiles = BinaryManifest.copyIosPackageProfiles(message.ios_package_profiles);
            this.source = message.source;
        }

        /**
         * Type:  MESSAGE
         * Label: REPEATED
         */
        public BinaryManifest.Builder android_package_profiles(List<AndroidPackageProfile> android_package_profiles) {
            // Throws if the list holds a null element. The list reference itself is kept as given
            // until build copies it.
            this.android_package_profiles = checkForNulls(android_package_profiles);
            return this;
        }

        /**
         * Type:  MESSAGE
         * Label: REPEATED
         */
        public BinaryManifest.Builder ios_package_profiles(List<IosPackageProfile> ios_package_profiles) {
            this.ios_package_profiles = checkForNulls(ios_package_profiles);
            return this;
        }

        /**
         * Type:  ENUM
         * Label: NONE
         */
        public BinaryManifest.Builder source(BinaryManifestSource source) {
            this.source = source;
            return this;
        }

        @Override
        public BinaryManifest build() {
            // Always constructs the message, since no field is required; null lists and a null
            // source are all accepted.
            return new BinaryManifest(this);
        }
    }

}
