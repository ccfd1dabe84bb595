/*
 * Scans the process's memory-map snapshot for loaded library files and keeps a URI-keyed map of
 * library profiles in step with it, publishing results through a profile callback. investigate
 * hands the caller's map to a fresh LibraryScanTask that runs through a RejectionLoggingSubmitter,
 * refresh only logs, and close stops any further scans. The task takes every URI it finds out of
 * the map and republishes or records a profile for it. Whatever is left over is treated as no
 * longer loaded: it is republished as unloaded, or deleted once the stored OS version is lower
 * than the current one.
 */
package com.peltara.newsroom.telemetry.reporter.libraries

import com.peltara.androidcommons.util.DateUtils
import com.peltara.androidcommons.util.LogUtils
import com.peltara.bluffdale.messages.security.Library
import com.peltara.file.MediaTypeValues
import com.peltara.javacommons.util.HashUtils
import com.peltara.newsroom.NewsroomService
import com.peltara.newsroom.ProfileSink
import com.peltara.newsroom.investigation.IInvestigator
import com.peltara.newsroom.util.NewsroomState
import com.peltara.newsroom.util.RejectionLoggingSubmitter
import com.peltara.newsroom.util.UriFactory
import com.peltara.os.ErrnoException
import com.peltara.os.Os
import com.peltara.os.struct.Stat
import com.peltara.policymanager.PolicyManager
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory
import org.apache.commons.collections4.CollectionUtils
import org.apache.commons.lang3.StringUtils
import org.apache.tika.mime.MediaType
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.security.NoSuchAlgorithmException
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

class LibrariesInvestigator(private val ignoredPaths: HashSet<String>,
                            service: ExecutorService,
                            scheduledExecutor: ScheduledExecutorService,
                            private val logUtils: LogUtils,
                            private val procParser : ProcParser,
                            private val policyManager: PolicyManager,
                            private val deviceState : NewsroomState,
                            private val uriMatcher: LibraryUriMatcher):IInvestigator<LoadedLibraryProfile> {
	private val submitter : RejectionLoggingSubmitter
	/**
	 * Once close sets this, investigate and refresh do nothing, and it is never reset.
	 */
	private var closed = false

	init {
		submitter = RejectionLoggingSubmitter(LOG, service, scheduledExecutor)
	}

	/**
	 * Each call builds a new task with its own UriFactory and scan state. The task works directly
	 * on the caller's map and removes entries as it goes.
	 */
	override fun investigate(profilesByUri:HashMap<URI, LoadedLibraryProfile>, profileCallback: NewsroomService.ProfileCallback) {
		if (!closed) {
			submitter.submit(LibraryScanTask(ignoredPaths, profilesByUri, profileCallback, logUtils, UriFactory(), procParser, LibraryScanState(), policyManager, deviceState, uriMatcher))
		}
	}

	/**
	 * Single-URI refresh is not implemented. An open investigator only logs a warning and never
	 * calls the callback.
	 */
	override fun refresh(uriToProfiles : HashMap<URI, LoadedLibraryProfile>, callback : NewsroomService.ProfileCallback) {
		if (closed) {
			return
		} else {
			LOG.warn("LIBRARIES_SCHEME single URI refresh not supported yet")
		}
	}

	override fun close() {
		closed = true
	}

	/**
	 * Carries no fields, and each task gets a fresh instance.
	 */
	class LibraryScanState {
	}

	/**
	 * Performs one full scan. A new instance is built for each investigate call, so its collected
	 * list starts empty.
	 */
	class LibraryScanTask(ignoredPathRegexes:Set<String>,
	                      private val profilesByUri:HashMap<URI, LoadedLibraryProfile>,
	                      sink : NewsroomService.ProfileCallback,
	                      private val logUtils : LogUtils,
	                      private val uriFactory: UriFactory,
	                      private val procParser : ProcParser,
	                      private val scanState : LibraryScanState,
	                      @JvmField val policyManager: PolicyManager,
	                      private val deviceState : NewsroomState,
	                      private val uriMatcher: LibraryUriMatcher):Runnable {

        /**
         * A private copy of the ignored set, so later changes to the caller's set do not reach a
         * running task.
         */
        @JvmField val ignoredPaths = HashSet(ignoredPathRegexes)

        /**
         * The constructor takes a ProfileCallback but stores it as a ProfileSink. run casts it
         * back to reach the service when it needs to remove entries.
         */
        private val sink : ProfileSink<LoadedLibraryProfile> = sink

		companion object {

			@JvmField val SUPPORTED_TYPES = listOf<MediaType>(MediaTypeValues.JAR, MediaTypeValues.DEX, MediaTypeValues.ELF_DSO, MediaTypeValues.ELF_EXE, MediaTypeValues.ELF_UNKNOWN)

		}

        /**
         * URIs recorded in this run whose paths contain the app's package name. They are used to
         * skip repeat copies during the scan and to delete stale stored copies afterwards, then
         * cleared.
         */
        private val collectedUris = ArrayList<URI>()

		override fun run() {
			val mapsSnapshot : ProcSnapshot
			try {
				// A parse failure is logged and rethrown unchecked, so nothing is published and
				// complete is not sent for this run.
				mapsSnapshot = procParser.parse()
			} catch (e: ProcParseException) {
				LOG.error("Proc parsing error", e)
				throw RuntimeException(e)
			}


			val candidateEntries = ArrayList<ProcSnapshot.ProcEntry>(mapsSnapshot.entries)
			// CollectionUtils.filter removes rejected items in place, so a copy is filtered and
			// the snapshot's own list is left as it was.
			CollectionUtils.filter(candidateEntries, LibraryPathPredicate(this))

            var currentOsVersion = deviceState.deviceInfo.sdkVersion
            // -1 means no version has been stored yet.
            var previousOsVersion = deviceState.prefs.sharedPreferences.getInt("stored_os_version", -1)

            // On the first run the current version is stored and reused as the previous one, so a
            // first scan never counts as an upgrade; for example, stored -1 with SDK 30 compares
            // 30 against 30.
            if (previousOsVersion == -1) {
                deviceState.prefs.storeOsVersion(currentOsVersion)
                previousOsVersion = currentOsVersion
            }

            // Only a rise counts as an upgrade: stored 30 with SDK 31 is one, while equal or lower
            // values are not.
            var osVersionHasBeenUpgraded = currentOsVersion > previousOsVersion


			for (entry in candidateEntries) {
				var scheme:URI
				try {
					// This constructor throws when a scheme is given with a relative path, such as
					// one without a leading slash, and such entries are skipped.
					scheme = URI("libraries", "", entry.path, null, null)
				} catch (e: URISyntaxException) {
					LOG.error("Unexpected encoding exception: {}", e)
					continue
				}

                // An entry under the app's package is skipped when an already collected URI has
                // the same path after the package segment, so only the first such copy in the
                // snapshot is recorded.
                if (!(scheme.path.contains(uriMatcher.context.packageName) && collectedUris.any { uriMatcher.isSameLibrary(it, scheme) })) {
                    // Removing the URI marks it as seen, so whatever stays in the map after this
                    // loop was absent from the snapshot.
                    var existingProfile = profilesByUri.remove(scheme)
                    // Without an upgrade, a known library is republished as loaded with a fresh
                    // last-observed time. After an upgrade, or for a new URI, it is recorded
                    // afresh from lstat and hashing.
                    if (!osVersionHasBeenUpgraded && existingProfile != null) {
                        try {
	                        val updatedProfile = buildLibraryProfile(existingProfile, true)
	                        sink.publish(scheme, updatedProfile)
                        } catch (e: IOException) {
                            LOG.error("Unexpected IOException", e)
                        }
                    } else {
                        try {
                            recordLibrary(scheme, entry.path)
	                        // The URI is collected only after recordLibrary returns normally, so a
	                        // library whose recording threw is not used for matching.
	                        if(scheme.path.contains(uriMatcher.context.packageName)) {
		                        collectedUris.add(scheme)
	                        }
                        } catch (e: IOException) {
                            LOG.error("Unexpected IOException", e)
                        }
                    }
                }
			}

			// A copy of the keys is iterated because matching entries are removed from the map
			// inside the loop. A stored URI whose path after the package segment matches one
			// recorded in this run is deleted through the service's RemoveUriTask.
			for(knownUri in profilesByUri.keys.toList()) {
                for(scannedUri in collectedUris) {
	                if (uriMatcher.isSameLibrary(scannedUri, knownUri)){
		                val service = (sink as NewsroomService.ProfileCallback).service
		                service.taskExecutor.submit(service.RemoveUriTask(knownUri))
		                profilesByUri.remove(knownUri)
	                }
                }
            }

            collectedUris.clear()

            //If the OS has been upgraded, the remaining stored profiles are dropped
            if(osVersionHasBeenUpgraded) {
                for (apkUri in profilesByUri.keys) {
                    val service = (sink as NewsroomService.ProfileCallback).service
                    service.taskExecutor.submit(service.RemoveUriTask(apkUri))
                }
            } else {
                // Each stored library not seen in this scan is republished as not loaded, with
                // both of its observed times kept.
                for (apkUri in profilesByUri.keys) {
                    val apkProfile = profilesByUri[apkUri];
                    if (apkProfile != null) {
                        try {
                            val updatedProfile = buildLibraryProfile(apkProfile, false)
                            sink.publish(apkUri, updatedProfile)
                        } catch (e:IOException) {
                            LOG.error("Unexpected IOException", e)
                        }
                    }
                }
            }

            // The OS version is saved only after complete. An exception that escapes run before
            // this point leaves the old version stored, so the next scan still sees the upgrade.
            sink.complete("libraries")
            deviceState.prefs.storeOsVersion(deviceState.deviceInfo.sdkVersion)
		}

		/**
		 * Copies file attributes, install name and version into a new Library with the given
		 * loaded flag. When loaded, first_observed keeps the stored time unless it is empty, in
		 * which case it becomes now, and last_observed becomes now. When not loaded, both times
		 * are copied unchanged.
		 */
		fun buildLibraryProfile(profile:LoadedLibraryProfile, isCurrentlyLoaded:Boolean): LoadedLibraryProfile {
            val builder = Library.Builder()
            builder.file_attributes(profile.fileAttributes)
                .install_name(profile.installName)
		        .version(profile.version)
                .currently_loaded(isCurrentlyLoaded)
            if (isCurrentlyLoaded) {
                val nowTimeStamp = DateUtils.dateToISO8601(Date())
                if (StringUtils.isEmpty(profile.firstObservedTimeStamp)) {
                    builder.first_observed(nowTimeStamp)
                } else {
                    builder.first_observed(profile.firstObservedTimeStamp)
                }
                builder.last_observed(nowTimeStamp)
            } else {
                builder.first_observed(profile.firstObservedTimeStamp)
                builder.last_observed(profile.lastObservedTimeStamp)
            }

            return LoadedLibraryProfile(builder.build())
		}

		/**
		 * Stats the path without following symlinks and publishes a profile marked loaded, with
		 * both observed times set to now. If lstat fails, a profile with only the path and the
		 * times is still published, and failures with errno 13 are not logged.
		 */
		@Throws(IOException::class)
		fun recordLibrary(uri:URI, path:String) {
			var stat : Stat?
			try {
				stat = Os.lstat(path)
			} catch (e1: ErrnoException) {
				stat = null
				if (e1.errno != 13) {
					LOG.warn("Failure while constructing loaded library profile: {}, {}", e1.message, logUtils.getSanitizedUriOrPath(path))
				}
			}

			val builder = LoadedLibraryProfile.Builder()
			builder.path(path)

            val nowTimeStamp = DateUtils.dateToISO8601(Date())
			builder.first_observed(nowTimeStamp)
			builder.last_observed(nowTimeStamp)
            builder.currently_loaded(true)

			if (stat != null) {
				builder.size(stat.size)
						.mode(stat.mode)
						.uid(stat.uid)
						.gid(stat.gid)
						.atime(stat.atime)
						.mtime(stat.mtime)
						.ctime(stat.ctime)

				// Only regular files are hashed
				if ((stat.mode and 0xf000) == 32768) {
					// For example, mode 0x81A4 (a 0644 regular file) masks to 0x8000, which is
					// 32768, and is hashed, while a symlink's 0xA000 is not.
					val file = File(path)
					try {
						// A read failure while hashing is logged, and the profile is published
						// without a hash. A missing SHA-256 algorithm becomes an IOException,
						// which run logs, and then nothing is published for that entry.
						builder.sha256(HashUtils.SHA256(file))
					} catch (e: IOException) {
						LOG.warn("Failure while constructing loaded library profile: Could not hash: {}", logUtils.getSanitizedUriOrPath(path))
					} catch (e: NoSuchAlgorithmException) {
						throw IOException("Failure while constructing loaded library profile: ", e)
					}

				}
			}

			val profile = builder.build()
			sink.publish(uri, profile)
		}

	}

	companion object {
		private val LOG : Logger
		@JvmField val CLASS_NAME : String
		@JvmField val SCHEDULED_TAG : String
		@JvmField val EMPTY_SET = HashSet<String>()

		init {
			LOG = LoggerFactory.getLogger(LibrariesInvestigator::class.java)
			CLASS_NAME = LibrariesInvestigator::class.java.name
			SCHEDULED_TAG = "Scheduled" + CLASS_NAME
		}
	}
}
