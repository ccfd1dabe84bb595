package com.peltara.sdkappsecurity.internal;

import com.peltara.sdkappsecurity.SdkAppSecurityStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Holds the result of a scan. An empty status has no malicious apps and no malicious files.
 */
@Immutable
public final class SdkAppSecurityStatusImpl implements SdkAppSecurityStatus {

	/* The following fields have been written once and are visible to other threads */
	public final List<App> maliciousApps;
    /**
     * Both lists are read-only views. Changes that the creator makes to the lists it passed in are
     * still visible through them.
     */
    public final List<File> maliciousFiles;

    public SdkAppSecurityStatusImpl(final ArrayList<App> apps,
            final List<File> maliciousFiles2) {
        // A null list makes Collections.unmodifiableList throw NullPointerException, so both
        // arguments must be non-null.
        this.maliciousApps = Collections.unmodifiableList(apps);
        this.maliciousFiles = Collections.unmodifiableList(maliciousFiles2);
    }

    @Override
    public List<App> getMaliciousApps() {
        return maliciousApps;
    }

    @Override
    public List<File> getMaliciousFiles() {
        return maliciousFiles;
    }

    @Override
    public boolean isSafe() {
        // True only when both lists are empty.
        return maliciousApps.isEmpty() && maliciousFiles.isEmpty();
    }

    @Override
    public String toString() {
        return "SdkAppSecurityStatusImpl{" +
                "isSafe()=" + isSafe() +
                ", mMaliciousApps=" + maliciousApps +
                ", mMaliciousFiles=" + maliciousFiles +
                '}';
    }

    /*
     * Malicious app implementation
     */
    @Immutable
    public static final class MaliciousAppImpl implements App {

        /**
         * The fields are final and set once in the constructor, so they are safe to publish to
         * other threads after construction.
         */
        public final String packageName;
        public final String appName;
        public final List<Classification> classifications;
        public final String guid;
        public final String uri;
        public final long detectedAt;
        /**
         * Boxed Long, so the value may be null. detectedAt is a primitive and always holds a
         * value.
         */
        public final Long resolvedAt;
        public final String signer;
        public final String path;
        public final String version;
        public final Severity severity;
        public final ResponseKind responseKind;
        public final boolean known;

        /**
         * The arguments are not in field order: uri, signer, path and version come before
         * classifications.
         */
        public MaliciousAppImpl(final String packageName,
                                final String appName,
                                final String uri,
                                final String signer,
                                final String path,
                                final String version,
                                final List<Classification> classifications,
                                final String guid,
                                final long detectedAt,
                                final Long resolvedAt,
                                final Severity severity,
                                final ResponseKind responseKind,
                                final boolean isKnown) {
            // A null package name or app name becomes "", so these two getters never return null.
            // The other string fields keep null as passed.
            this.packageName = (packageName == null) ? "" : packageName;
            this.appName = (appName == null) ? "" : appName;
            this.uri = uri;
            this.signer = signer;
            this.path = path;
            this.version = version;
            // The classifications list must be non-null. The list is wrapped as a view, not
            // copied.
            this.classifications = Collections.unmodifiableList(classifications);
            this.guid = guid;
            this.detectedAt = detectedAt;
            this.resolvedAt = resolvedAt;
            this.severity = severity;
            this.responseKind = responseKind;
            this.known = isKnown;
        }

        /**
         * Returns the package name of the App.
         * @return package name
         */
        @Override
        public String getPackageName() {
            return packageName;
        }

        /**
         * Returns the application name of the App.
         * @return application name
         */
        @Override
        public String getAppName() {
            return appName;
        }

        /**
         * Returns the uri the App is associated with.
         * @return the uri the app is associated with
         */
        @Override
        public String getUri() {
            return uri;
        }

        /**
         * Returns signer of the App.
         * @return signer
         */
        @Override
        public String getSigner() {
            return signer;
        }

        /**
         * Returns file-system path of the App.
         * @return file-system path
         */
        @Override
        public String getPath() {
            return path;
        }

        /**
         * Version of the App.
         * @return version
         */
        @Override
        public String getVersion() {
            return version;
        }

        /**
         * Returns the sequence of classifications for the App.
         * @return classification sequence
         */
        @Override
        public List<Classification> getClassifications() {
            return classifications;
        }

        /**
         * Returns the guid the App is associated with.
         * @return guid identifier
         */
        @Override
        public String getGuid() {
            return guid;
        }

        /**
         * Returns the time that App was detected.
         * @return the time (in millis) the App was detected
         */
        @Override
        public long getDetectedAt() {
            return detectedAt;
        }

        /**
         * Returns the time that App was resolved.
         * @return resolved at.
         */
        @Override
        public Long getResolvedAt() {
            return resolvedAt;
        }

        /**
         * Returns severity of the App.
         * @return severity
         */
        @Override
        public Severity getSeverity() {
            return severity;
        }

        /**
         * Response Kind of the app.
         * @return response kind
         */
        @Override
        public ResponseKind getResponseKind() {
            return responseKind;
        }

        /**
         * Whether the app is known or not
         * @return isKnown
         */
        @Override
        public boolean isKnown() {
            return known;
        }

        @Override
        public String toString() {
            // uri, signer, path, version and resolvedAt are left out of this text.
            return "MaliciousApp{" +
                    "mPackageName='" + packageName + '\'' +
                    ", mAppName='" + appName + '\'' +
                    ", mClassifications=" + classifications +
                    ", mGuid=" + guid +
                    ", mDetectedAt=" + detectedAt +
                    ", mSeverity=" + severity +
                    ", mResponseKind=" + responseKind +
                    ", isKnown=" + known +
                    '}';
        }
    }

    @Immutable
    public static final class MaliciousFileImpl implements File {

        public final String filePath;
        public final String fileName;
        public final List<Classification> classifications;
        public final String guid;
        public final long detectedAt;
        public final Long resolvedAt;
        public final Severity severity;
        public final ResponseKind responseKind;
        public final boolean known;

        /**
         * The argument order differs from MaliciousAppImpl: severity comes before guid.
         */
        public MaliciousFileImpl(final String filePath,
                                 final String fileName,
                                 final List<Classification> classifications,
                                 final Severity severity,
                                 final String guid,
                                 final long detectedAt,
                                 final Long resolvedAt,
                                 final ResponseKind responseKind,
                                 final boolean isKnown) {
            // filePath is stored as given, so it may be null. Only fileName defaults to "".
            this.filePath= filePath;
            this.fileName = (fileName == null) ? "" : fileName;
            // The classifications list must be non-null and is wrapped as a view, not copied.
            this.classifications = Collections.unmodifiableList(classifications);
            this.guid = guid;
            this.detectedAt = detectedAt;
            this.resolvedAt = resolvedAt;
            this.severity = severity;
            this.responseKind = responseKind;
            this.known = isKnown;
        }

        /**
         * Returns the path of the File.
         * @return file path
         */
        @Override
        public String getFilePath() {
            return filePath;
        }

        /**
         * Returns the name of the File.
         * @return file name
         */
        @Override
        public String getFileName() {
            return fileName;
        }

        /**
         * Returns the sequence of classifications for the File.
         * @return classification sequence
         */
        @Override
        public List<Classification> getClassifications() {
            return classifications;
        }

        /**
         * Returns the guid the File is associated with.
         * @return guid identifier
         */
        @Override
        public String getGuid() {
            return guid;
        }

        /**
         * Returns the time that File was detected.
         * @return the time (in millis) the File was detected
         */
        @Override
        public long getDetectedAt() {
            return detectedAt;
        }
        
        /**
         * Returns the time that File was resolved.
         * @return resolved at.
         */
        @Override
        public Long getResolvedAt() {
            return resolvedAt;
        }

        /**
         * Returns severity of the File.
         * @return severity
         */
        @Override
        public Severity getSeverity() {
            return severity;
        }

        /**
         * Response Kind of the File.
         * @return response kind
         */
        @Override
        public ResponseKind getResponseKind() {
            return responseKind;
        }

        /**
         * Whether the file is known or not
         * @return isKnown
         */
        @Override
        public boolean isKnown() {
            return known;
        }
        
        @Override
        public String toString() {
            return "MaliciousFile{" +
                    "mFilePath='" + filePath + '\'' +
                    ", mFileName='" + fileName + '\'' +
                    ", mClassifications=" + classifications +
                    ", mGuid=" + guid +
                    ", mDetectedAt=" + detectedAt +
                    ", mSeverity=" + severity +
                    ", mResponseKind=" + responseKind +
                    ", mIsKnown=" + known +                                        
                    '}';
        }
    }
}
