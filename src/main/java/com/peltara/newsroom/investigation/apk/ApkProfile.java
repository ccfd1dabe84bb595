/*
 * Holds the assessment results for one APK: its SHA-1, size, app name, parsed metadata,
 * installation details, effective assessment id, assessments and splits, under the JSON names
 * given by Gson's @SerializedName. Callers can assemble one field by field with the nested
 * Builder, which copies the SHA-1 array and both lists as they are set, and then call build().
 * Callers can also use the full constructor, which stores its arguments as given. Equality and
 * hashing cover every field, comparing the SHA-1 by content, and toProtobuf hands the whole
 * profile to ProtobufTypeConverter.
 */
package com.peltara.newsroom.investigation.apk;

import com.google.gson.annotations.SerializedName;
import com.peltara.bluffdale.messages.presence.AndroidPackageProfile;
import com.peltara.newsroom.investigation.net.ProtobufTypeConverter;
import com.peltara.security.threatnet.kb.Assessment;
import com.peltara.utils.Hex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A structure to hold the results of the assessment.
 */
public class ApkProfile {

    /**
     * Mutable staging area for an ApkProfile. Each setter returns this so calls can be chained,
     * and build() passes the current values straight to the full constructor. Unset fields stay
     * null, except effectiveAssessmentId, which stays 0, and the two lists, which stay empty.
     */
    public static class Builder {
        public byte[] sha1;
        public Long size;
        public String appName;
        public ParsedMetadata parsedMetadata;
        public InstallationDetails installationDetails;
        public long effectiveAssessmentId;
        public List<Assessment> assessments;
        public List<ApkSplit> splits;

        public Builder appName(String name) {
            this.appName = name;
            return this;
        }

        public Builder assessments(List<Assessment> assessments) {
            // The list is copied, so later changes to the caller's list do not reach the built
            // profile; a null argument makes the ArrayList constructor throw NullPointerException.
            this.assessments = new ArrayList<>(assessments);
            return this;
        }

        public ApkProfile build() {
            return new ApkProfile(sha1, size, appName, parsedMetadata, installationDetails,
                    effectiveAssessmentId, assessments, splits);
        }

        public Builder effectiveAssessmentId(long effectiveId) {
            this.effectiveAssessmentId = effectiveId;
            return this;
        }

        public Builder installationDetails(InstallationDetails details) {
            this.installationDetails = details;
            return this;
        }

        public Builder parsedMetadata(ParsedMetadata metadata) {
            this.parsedMetadata = metadata;
            return this;
        }

        public Builder sha1(byte[] sha1) {
            if(sha1 == null) {
                this.sha1 = null;
            } else {
                // The array is cloned, so writes to the caller's array after this call leave the
                // stored hash unchanged.
                this.sha1 = sha1.clone();
            }
            return this;
        }

        public Builder size(Long size) {
            this.size = size;
            return this;
        }

        public Builder splits(List<ApkSplit> splits) {
            // The list is copied for the same reason as in assessments(List), and a null argument
            // throws in the same way.
            this.splits = new ArrayList<>(splits);
            return this;
        }

        /**
         * Empty lists are the defaults, so build() yields non-null lists even when assessments()
         * or splits() is never called.
         */
        public Builder()  {
            this.assessments = Collections.emptyList();
            this.splits = Collections.emptyList();
        }
    }

    /**
     * These names are the keys Gson writes and reads, so renaming a Java field does not change the
     * JSON format.
     */
    @SerializedName("assessments")
    public final List<Assessment> mAssessments;

    @SerializedName("sha1")
    public final byte[] mSha1;

    @SerializedName("size")
    public final Long mSize;

    @SerializedName("app_name")
    public final String mAppName;

    @SerializedName("parsed_metadata")
    public final ParsedMetadata mParsedMetadata;

    @SerializedName("installation_details")
    public final InstallationDetails mInstallationDetails;

    @SerializedName("effective_assessment_id")
    public final long mEffectiveAssessmentId;

    @SerializedName("splits")
    public final List<ApkSplit> mSplits;

    /**
     * Empty profile. The size here is 0L, while a Builder that never calls size() yields null, so
     * the two paths give profiles that are not equal.
     */
    public ApkProfile() {
        mSha1 = null;
        mSize = 0L;
        mAppName = null;
        mParsedMetadata = null;
        mInstallationDetails = null;
        mEffectiveAssessmentId = 0;
        mAssessments = Collections.emptyList();
        mSplits = Collections.emptyList();
    }

    /**
     * Arguments are stored without copying, unlike the Builder setters, so callers that pass
     * arrays or lists directly share them with the profile.
     */
    public ApkProfile(byte[] sha1, Long size, String appName, ParsedMetadata metadata,
                      InstallationDetails installationDetails, long effectiveAssessmentId,
                      List<Assessment> assessments, List<ApkSplit> splits) {
        this.mSha1 = sha1;
        this.mSize = size;
        this.mAppName = appName;
        this.mParsedMetadata = metadata;
        this.mInstallationDetails = installationDetails;
        this.mEffectiveAssessmentId = effectiveAssessmentId;
        this.mAssessments = assessments;
        this.mSplits = splits;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getAppName() {
        return mAppName;
    }

    public List<Assessment> getAssessments() {
        return mAssessments;
    }

    public long getEffectiveAssessmentId() {
        return mEffectiveAssessmentId;
    }

    public String getHexSha1() {
        return Hex.toHexString(mSha1);
    }

    public InstallationDetails getInstallationDetails() {
        return mInstallationDetails;
    }

    /**
     * Gives the installation source directory, or null when no installation details were recorded.
     */
    public String getPath() {
        if(mInstallationDetails == null) {
            return null;
        }
        return mInstallationDetails.sourceDir;
    }

    public ParsedMetadata getParsedMetadata() {
        return mParsedMetadata;
    }

    /**
     * Returns a copy so callers cannot alter the stored hash; the result is null when the profile
     * has no SHA-1.
     */
    public byte[] getSha1() {
        if(mSha1 == null) {
            return null;
        }
        return mSha1.clone();
    }

    public Long getSize() {
        return mSize;
    }

    public List<ApkSplit> getSplits() {
        return mSplits;
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder hashes the byte array by content, which keeps the result consistent with
        // equals, where EqualsBuilder also compares the array by content.
        return new HashCodeBuilder().append(mSha1).append(mSize).append(mAppName)
                .append(mParsedMetadata).append(mInstallationDetails)
                .append(mEffectiveAssessmentId).append(mAssessments).append(mSplits)
                .toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;

        if(obj == null) {
            equals = false;
        } else if(obj == this) {
            equals = true;
        } else if(obj.getClass() != getClass()) {
            equals = false;
        } else {
            ApkProfile profile = (ApkProfile) obj;
            // Scalar and object fields go through EqualsBuilder, and the two lists are compared
            // with List.equals, so both profiles need the same elements in the same order.
            equals = new EqualsBuilder()
                    .append(mSha1, profile.mSha1)
                    .append(mSize, profile.mSize)
                    .append(mAppName, profile.mAppName)
                    .append(mParsedMetadata, profile.mParsedMetadata)
                    .append(mInstallationDetails, profile.mInstallationDetails)
                    .append(mEffectiveAssessmentId, profile.mEffectiveAssessmentId)
                    .isEquals() &&
                    mAssessments.equals(profile.getAssessments()) &&
                    mSplits.equals(profile.getSplits());
        }
        return equals;
    }

    public AndroidPackageProfile toProtobuf() {
        return ProtobufTypeConverter.getPBAndroidPackageProfile(this);
    }

    @Override
    public String toString() {
        // The SHA-1 is rendered as hex so the output shows the hash rather than the array's
        // identity.
        return "ApkProfile{" +
                "mSha1=" + Hex.toHexString(mSha1) +
                ", mSize=" + mSize +
                ", mAppName=" + mAppName +
                ", mParsedMetadata=" + mParsedMetadata +
                ", mInstallationDetails=" + mInstallationDetails +
                ", mEffectiveAssessmentId=" + mEffectiveAssessmentId +
                ", mAssessments=" + mAssessments +
                ", mSplits=" + mSplits +
                '}';
    }
}
