/*
 * Converts APK inventory records between the app-side model classes and their protobuf presence
 * messages, in both directions, using only static methods and no shared state. Reading goes
 * getApkProfiles, then getApkProfile for each package, which hands installation details, parsed
 * metadata and splits to their reverse helpers. Writing goes getPBBinaryManifest, then
 * getPBAndroidPackageProfile for each profile, which uses the getPB helpers and then sorts the
 * packages by sha1. Optional fields are copied only when present, so absent values keep the target
 * builder's defaults.
 */
package com.peltara.newsroom.investigation.net;

import com.peltara.bluffdale.messages.presence.AndroidPackageProfile;
import com.peltara.bluffdale.messages.presence.AndroidSplitProfile;
import com.peltara.bluffdale.messages.presence.CertificateChain;
import com.peltara.bluffdale.messages.presence.CertificateIdentifier;
import com.peltara.bluffdale.messages.presence.ParsedMetadata;
import com.peltara.bluffdale.messages.types.BinaryManifest;
import com.peltara.newsroom.investigation.apk.ApkProfile;
import com.peltara.newsroom.investigation.apk.ApkSplit;
import com.peltara.newsroom.investigation.apk.InstallationDetails;
import com.peltara.newsroom.investigation.apk.SignerChain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import okio.ByteString;

/**
 * Utility class for converting between Protobuf Binary Manifest and Newsroom Model Mappings
 */
public final class ProtobufTypeConverter {

    /**
     * Every field is read into a local and then passed to the constructor positionally. The
     * constructor's order differs from the message's field order, and several arguments share a
     * type (two longs and five booleans). Reordering them would compile but silently swap values
     * such as first and last update time.
     */
    public static InstallationDetails getInstallationDetails(com.peltara.bluffdale.messages.presence.InstallationDetails details) {
        boolean classes_dex = details.classes_dex;
        boolean enabled = details.enabled;
        long first_install_time = details.first_install_time;
        int flags = details.flags;
        String installer = details.installer;
        long last_update_time = details.last_update_time;
        boolean odex = details.odex;
        String public_source_dir = details.public_source_dir;
        String source_dir = details.source_dir;
        boolean install_intent_observed = details.install_intent_observed;
        boolean install_observed = details.install_observed;
        return new InstallationDetails(installer,
                first_install_time,
                last_update_time,
                source_dir,
                public_source_dir,
                flags,
                enabled,
                odex,
                classes_dex,
                install_observed,
                install_intent_observed);
    }

    /**
     * Both directory strings become empty strings when null. Every other field goes to the builder
     * unchanged.
     */
    public static com.peltara.bluffdale.messages.presence.InstallationDetails getPBInstallationDetails(InstallationDetails details) {

        return new com.peltara.bluffdale.messages.presence.InstallationDetails.Builder()
                .classes_dex(details.classesDex)
                .enabled(details.enabled)
                .first_install_time(details.firstInstallTime)
                .flags(details.flags)
                .installer(details.installer)
                .last_update_time(details.lastUpdateTime)
                .odex(details.odex)
                .public_source_dir(details.publicSourceDir == null ? "" : details.publicSourceDir)
                .source_dir(details.sourceDir == null ? "" : details.sourceDir)
                .install_observed(details.installObserved)
                .install_intent_observed(details.installIntentObserved)
                .build();
    }

    public static ParsedMetadata getPBParsedMetadata(com.peltara.newsroom.investigation.apk.ParsedMetadata metadata) {
        ParsedMetadata.Builder builder = new ParsedMetadata.Builder()
                .package_name(metadata.packageName)
                .version_code(metadata.versionCode);

        // Wraps the signerChains array in a read-only list view, so the chains are emitted in
        // array order.
        Collection<SignerChain> chains = Collections.unmodifiableCollection(Arrays.asList(metadata.signerChains));
        List<CertificateChain> pz_chains = new ArrayList<>();

        if (chains != null) {  // chains, as of right now, can never be null, but playing it safe
            for (SignerChain chain : chains) {
                // Each signer chain becomes one CertificateChain whose identifiers keep the
                // chain's certificate order.
                CertificateChain.Builder pz_chain_builder = new CertificateChain.Builder();
                List<CertificateIdentifier> pz_identifiers = new ArrayList<>();

                List<SignerChain.SignerCertificate> chain_certificates =
                        Collections.unmodifiableList(Arrays.asList(chain.certificates));
                for (SignerChain.SignerCertificate certificate : chain_certificates) {
                    // Both hashes are cloned before ByteString.of, so the message is built from a
                    // copy and not from the model's own array.
                    pz_identifiers.add(new CertificateIdentifier.Builder()
                            .public_key_sha1(ByteString.of(certificate.publicKeySha1.clone()))
                            .signature_sha1(ByteString.of(certificate.signatureSha1.clone()))
                            .build());
                }
                pz_chain_builder.certificate_identifiers(pz_identifiers);
                pz_chains.add(pz_chain_builder.build());
            }
        }

        // certificate_chains is set even when the list is empty, unlike splits in
        // getPBAndroidPackageProfile.
        builder.certificate_chains(pz_chains);
        // version_name is set only when present; otherwise the builder keeps its default.
        if (metadata.versionName != null) {
            builder.version_name(metadata.versionName);
        }
        return builder.build();

    }

    /**
     * A null list gives an empty result. A split with a null sha1 is written as ByteString.EMPTY,
     * so two splits with one null hash give two profiles, the second with an empty sha1.
     */
    public static List<AndroidSplitProfile> getPBSplits(List<ApkSplit> splits) {
        ArrayList<AndroidSplitProfile> pz_splits = new ArrayList<>();
        if (splits != null) {
            for (ApkSplit split : splits) {
                pz_splits.add(new AndroidSplitProfile.Builder()
                        .sha1(split.sha1 == null ? ByteString.EMPTY : ByteString.of(split.sha1))
                        .size(split.size)
                        .split_name(split.splitName)
                        .split_source_dir(split.splitSourceDir)
                        .split_public_source_dir(split.splitPublicSourceDir)
                        .odex(split.odex)
                        .classes_dex(split.classesDex)
                        .build());
            }

        }
        return pz_splits;
    }


    public static com.peltara.newsroom.investigation.apk.ParsedMetadata
    getParsedMetadata(ParsedMetadata metadata) {
        String package_name = metadata.package_name;
        int version_code = metadata.version_code;
        String version_name = metadata.version_name != null ? metadata.version_name : null;

        // Get the Certificate Chains
        List<CertificateChain> chains = metadata.certificate_chains;
        List<SignerChain> signer_chains = new ArrayList<>();

        // A message with no chains yields an empty collection. Each identifier's ByteStrings are
        // turned into fresh byte arrays.
        for (CertificateChain chain : chains) {
            List<SignerChain.SignerCertificate> signer_cert_chain = new ArrayList<>();
            for (CertificateIdentifier certificate_identifier : chain.certificate_identifiers) {
                byte[] public_key_sha1 = certificate_identifier.public_key_sha1.toByteArray();
                byte[] signature_sha1 = certificate_identifier.signature_sha1.toByteArray();

                public_key_sha1 = public_key_sha1 == null ? null : public_key_sha1.clone();
                signature_sha1 = signature_sha1 == null ? null : signature_sha1.clone();

                signer_cert_chain.add(new SignerChain.SignerCertificate(public_key_sha1, signature_sha1));
            }
            // Each inner certificate list is made unmodifiable before it is wrapped, and the outer
            // collection is wrapped at the next step, so callers can change neither level.
            signer_cert_chain = Collections.unmodifiableList(signer_cert_chain);
            signer_chains.add(new SignerChain(signer_cert_chain));
        }

        Collection<SignerChain> immutableChains = Collections.unmodifiableCollection(signer_chains);

        return new com.peltara.newsroom.investigation.apk.ParsedMetadata(package_name, version_code, version_name, immutableChains);

    }

    /**
     * Reverse of getPBSplits. Note that a null sha1 written as ByteString.EMPTY comes back as a
     * zero-length array, not null, so that case does not round-trip exactly. The constructor takes
     * split_source_dir before split_public_source_dir.
     */
    public static List<ApkSplit> getSplits(List<AndroidSplitProfile> splits) {
        // Splits may be null, so check for it
        ArrayList<ApkSplit> res = new ArrayList<>();
        if (splits != null) {
            for (AndroidSplitProfile split : splits) {
                byte[] sha1 = split.sha1.toByteArray();
                Long size = split.size;
                String split_name = split.split_name;
                String split_public_source_dir = split.split_public_source_dir;
                String split_source_dir = split.split_source_dir;
                boolean odex = split.odex;
                boolean classes_dex = split.classes_dex;
                res.add(new ApkSplit(sha1, size, split_name, split_source_dir, split_public_source_dir, odex,
                        classes_dex));
            }
        }
        return res;
    }

    /**
     * Each optional message field is copied only when non-null, so unset fields stay at
     * ApkProfile.Builder's defaults. Nested messages go through getInstallationDetails,
     * getParsedMetadata and getSplits.
     */
    public static ApkProfile getApkProfile(AndroidPackageProfile profile) {
        ApkProfile.Builder builder = ApkProfile.newBuilder();
        Long size = profile.size;
        if (size != null) {
            builder.size(size);
        }

        ByteString sha1 = profile.sha1;
        if (sha1 != null) {
            builder.sha1(sha1.toByteArray());
        }

        com.peltara.bluffdale.messages.presence.InstallationDetails id = profile.installation_details;
        if (id != null) {
            builder.installationDetails(getInstallationDetails(id));
        }

        ParsedMetadata parsed_metadata = profile.parsed_metadata;
        if (parsed_metadata != null) {
            builder.parsedMetadata(getParsedMetadata(parsed_metadata));
        }

        String app_name = profile.app_name;
        if (app_name != null) {
            builder.appName(app_name);
        }

        List<AndroidSplitProfile> splits = profile.splits;
        if (splits != null) {
            builder.splits(getSplits(splits));
        }

        return builder.build();
    }

    /**
     * Returns one profile per manifest package, in the manifest's order.
     */
    public static Collection<ApkProfile>
    getApkProfiles(BinaryManifest binary_manifest) {
        List<ApkProfile> profiles = new ArrayList<>();
        List<AndroidPackageProfile> android_package_profiles =
                binary_manifest.android_package_profiles;

        for (AndroidPackageProfile pkg : android_package_profiles) {
            profiles.add(getApkProfile(pkg));
        }

        return profiles;
    }

    /**
     * Mirrors getApkProfile in the other direction. Splits are set only when the list is
     * non-empty, so an empty split list is left unset instead of being written as an empty field.
     */
    public static AndroidPackageProfile getPBAndroidPackageProfile(ApkProfile profile) {
        AndroidPackageProfile.Builder profile_builder =
                new AndroidPackageProfile.Builder();

        if (profile.getSize() != null) {
            profile_builder.size(profile.getSize());
        }
        if (profile.getSha1() != null) {
            profile_builder.sha1(ByteString.of(profile.getSha1()));
        }
        if (profile.getAppName() != null) {
            profile_builder.app_name(profile.getAppName());
        }
        if (profile.getInstallationDetails() != null) {
            profile_builder.installation_details(getPBInstallationDetails(profile.getInstallationDetails()));
        }
        if (profile.getParsedMetadata() != null) {
            profile_builder.parsed_metadata(getPBParsedMetadata(profile.getParsedMetadata()));
        }
        if (profile.getSplits() != null && !profile.getSplits().isEmpty()) {
            profile_builder.splits(getPBSplits(profile.getSplits()));
        }

        return profile_builder.build();
    }

    /**
     * Converts every profile, then sorts by sha1, so the same set of profiles yields the same
     * package order whatever order the collection iterates in.
     */
    public static BinaryManifest getPBBinaryManifest(Collection<ApkProfile> profiles) {
        List<AndroidPackageProfile> android_package_profiles = new ArrayList<>();

        for (ApkProfile profile : profiles) {
            android_package_profiles.add(getPBAndroidPackageProfile(profile));
        }

        // Null entries, or entries with a null sha1, sort first and compare equal to each other;
        // all others use ByteString's own ordering. Collections.sort is stable, so equal entries
        // keep their input order: sha1s [B, null, A] with A before B become [null, A, B].
        Collections.sort(android_package_profiles, (profile1, profile2) -> {

                    // Put null profile as first element
                    if ((profile1 == null && profile2 == null)
                            || (profile1 != null
                            && profile2 != null
                            && profile1.sha1 == null
                            && profile2.sha1 == null)) {

                        return 0;
                    } else if (profile1 == null
                            || profile1.sha1 == null) {

                        return -1;
                    } else if (profile2 == null
                            || profile2.sha1 == null) {

                        return 1;
                    }

                    return profile1.sha1.compareTo(profile2.sha1);
                });

        // The sorted list becomes the manifest's only field.
        return new BinaryManifest.Builder().android_package_profiles(android_package_profiles).build();
    }
}
