/*
 * Builds ApkProfiles for installed apps on a background executor. Both investigate and refresh
 * only hand work to the submitter. The queued task pairs each URI with a signature-bearing
 * PackageInfo from the package manager. It then runs every pre-investigator over the
 * investigations still in state 1 or 4, and on the investigate path every post-investigator too.
 * storeProfiles turns each final state into a store, a removal or a deferral through the sink.
 * Deferred ones are retried once after a delay with fresh contexts, and the "package" completion
 * signal is sent once nothing is left. close sets open to false, after which calls are only
 * logged.
 */
package com.peltara.newsroom.investigation;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.peltara.androidcommons.BuildInfo;
import com.peltara.androidcommons.util.FileUtils;
import com.peltara.androidcommons.util.URIUtils;
import com.peltara.newsroom.NewsroomService;
import com.peltara.newsroom.ProfileSink;
import com.peltara.newsroom.investigation.apk.ApkMaterialsInvestigator;
import com.peltara.newsroom.investigation.apk.ApkProfile;
import com.peltara.newsroom.util.RejectionLoggingSubmitter;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

/**
 * A set of ApkProfiles is fed to the investigator along with their URIs. Each is paired with the
 * installed package info, run through the registered investigators, and the resulting profiles
 * are handed to the callback.
 */
public final class ApkInvestigator implements IInvestigator<ApkProfile> {

    public static final Logger LOGGER = LoggerFactory.getLogger(ApkInvestigator.class);

    /**
     * Set true by the main constructor and false by close; investigate and refresh check it before
     * submitting anything.
     */
    public boolean open;
    public final PackageManager packageManager;
    public final List<? extends ApkMaterialsInvestigator> preInvestigators;
    public final List<? extends ApkMaterialsInvestigator> postInvestigators;
    /**
     * Wraps both executors: immediate work goes through submit and retries through submitDelayed.
     */
    public final RejectionLoggingSubmitter submitter;
    public final BuildInfo buildInfo;

    // Always fails; an investigator needs its collaborators.
    public ApkInvestigator() {
        throw new NullPointerException();
    }

    public ApkInvestigator(PackageManager packageManager,
                           ArrayList<? extends ApkMaterialsInvestigator> preInvestigators,
                           ArrayList<? extends ApkMaterialsInvestigator> postInvestigators,
                           ExecutorService executorService,
                           ScheduledExecutorService scheduledExecutorService, BuildInfo buildInfo) {
        open = true;
        submitter = new RejectionLoggingSubmitter(LOGGER,executorService,scheduledExecutorService);
        this.packageManager = packageManager;
        this.preInvestigators = preInvestigators;
        this.postInvestigators = postInvestigators;
        this.buildInfo = buildInfo;
    }

    @Override
    public final void investigate(HashMap<URI, ApkProfile> map, final NewsroomService.ProfileCallback sink) {
        // After close, the request is dropped with a warning; the URIs are printed only in debug
        // builds.
        if (!open) {
            final String uris = buildInfo.isDebug() ? Arrays.toString(map.keySet().toArray()) : "* URIs removed *";
            LOGGER.warn("This investigator has already closed, refusing to investigate: {}",
                    uris);
            return;
        }
        final HashMap<URI, ApkProfile> materialToObserveCopy = map;
        // The map's entries are read later, on the executor thread. This path runs the
        // post-investigators and does not add installed packages that are missing from the map.
        submitter.submit(() -> queueMaterialsWithPostPass(materialToObserveCopy, sink));
    }



    @Override
    public final void refresh(HashMap<URI, ApkProfile> map, final NewsroomService.ProfileCallback callback) {
        if (!open) {
            final String uris = Arrays.toString(map.keySet().toArray());
            LOGGER.warn("This investigator has already closed, refusing to investigate: {}",
                    uris);
            return;
        }
        final HashMap<URI, ApkProfile> materialMap = map;

        // Refresh covers every installed package, including ones absent from the map, and skips
        // the post-investigators.
        submitter.submit(() -> queueMaterials(materialMap, callback));
    }

    // Runs on the submitter's executor.
    private void queueMaterials(Map<URI, ApkProfile> uriApkMaterialsMap, final ProfileSink callback) {
        ArrayList<ApkInvestigation> toInvestigate = new ArrayList<>();
        Map<URI, PackageInfo> infoByURI = new HashMap<>();
        // Flag 0 returns only basic info, so each package is fetched again with GET_SIGNATURES so
        // that investigators get signatures. A package that throws NameNotFoundException on that
        // second lookup is left out.
        List<PackageInfo> packagesToFetch = packageManager.getInstalledPackages(0);

        for (PackageInfo packageInfo : packagesToFetch) {
            try {
                PackageInfo fullPackageInfo = packageManager
                        .getPackageInfo(packageInfo.packageName, PackageManager.GET_SIGNATURES);
                // This URI must equal the key used in the given map; otherwise the package counts
                // as not listed, and the map entry for it gets a null PackageInfo.
                URI uri = URI.create(URIUtils.getAppUriFromPackageName(packageInfo.packageName));
                infoByURI.put(uri, fullPackageInfo);
            } catch (PackageManager.NameNotFoundException e) {
                // The package is skipped.
            }
        }
        for (Map.Entry<URI, ApkProfile> entry : uriApkMaterialsMap.entrySet()) {
            URI uri = entry.getKey();
            ApkProfile profile = entry.getValue();
            // remove is used rather than get, so whatever is left in infoByURI afterwards is an
            // installed package the caller did not list. A URI with no installed package gets a
            // null packageInfo here.
            PackageInfo packageInfo = infoByURI.remove(uri);
            InvestigationContext detailsProviderContext = new InvestigationContext();
            toInvestigate.add(new ApkInvestigation(uri, profile, packageInfo, detailsProviderContext));
        }

        // Installed packages that were not in the given map.
        for (Map.Entry<URI, PackageInfo> entry : infoByURI.entrySet()) {
            URI uri = entry.getKey();
            PackageInfo packageInfo = entry.getValue();
            InvestigationContext detailsProviderContext = new InvestigationContext();
            // These unlisted installed packages enter with a null profile.
            toInvestigate.add(new ApkInvestigation(uri, null, packageInfo, detailsProviderContext));
        }

        investigateMaterials(toInvestigate, false, callback);
    }

    // Runs on the submitter's executor.
    private void queueMaterialsWithPostPass(Map<URI, ApkProfile> uriApkMaterialsMap, final ProfileSink callback) {
        ArrayList<ApkInvestigation> toInvestigate = new ArrayList<>();
        Map<URI, PackageInfo> infoByURI = new HashMap<>();
        List<PackageInfo> packagesToFetch = packageManager.getInstalledPackages(0);

        for (PackageInfo packageInfo : packagesToFetch) {
            try {
                PackageInfo fullPackageInfo = packageManager
                        .getPackageInfo(packageInfo.packageName, PackageManager.GET_SIGNATURES);
                URI uri = URI.create(URIUtils.getAppUriFromPackageName(packageInfo.packageName));
                infoByURI.put(uri, fullPackageInfo);
            } catch (PackageManager.NameNotFoundException e) {
                // The package is skipped.
            }
        }
        for (Map.Entry<URI, ApkProfile> entry : uriApkMaterialsMap.entrySet()) {
            URI uri = entry.getKey();
            ApkProfile profile = entry.getValue();
            PackageInfo packageInfo = infoByURI.remove(uri);
            InvestigationContext detailsProviderContext = new InvestigationContext();
            toInvestigate.add(new ApkInvestigation(uri, profile, packageInfo, detailsProviderContext));
        }

        investigateMaterials(toInvestigate, true, callback);
    }

    /**
     * State is re-read before every investigator, so an investigation that an earlier investigator
     * moves out of state 1 or 4 drops out of all later ones. Each investigator gets a new list,
     * while the ApkInvestigation objects and their contexts are shared across all of them.
     */
    public final void investigateMaterials(ArrayList<ApkInvestigation> toInvestigate, boolean shouldBuildOdex, final ProfileSink sink) {
        for (ApkMaterialsInvestigator preInvestigator : preInvestigators) {
            // Only investigations in raw state 1 or 4 are passed on.
            LinkedList<ApkInvestigation> pending = new LinkedList<>();
            for (ApkInvestigation investigation : toInvestigate) {
                int state = investigation.context.state;
                if (1 != state && 4 != state) {
                    continue;
                }
                pending.add(investigation);
            }
            preInvestigator.investigate(pending);
        }

        if (shouldBuildOdex) {
            for (ApkMaterialsInvestigator postInvestigator : postInvestigators) {
                LinkedList<ApkInvestigation> pending = new LinkedList<>();
                for (ApkInvestigation investigation : toInvestigate) {
                    int state = investigation.context.state;
                    if (1 != state && 4 != state) {
                        continue;
                    }
                    pending.add(investigation);
                }
                postInvestigator.investigate(pending);
            }
        }

        // requestRerun is true, so investigations ending in raw state 4 are returned for a retry
        // instead of stored.
        ArrayList<ApkInvestigation> delayedProcessing = storeProfiles(toInvestigate, true, sink);

        // Precondition: sink must be a NewsroomService.InvestigationCallback, or the cast throws
        // ClassCastException.
        if (delayedProcessing.isEmpty()) {
            ((NewsroomService.InvestigationCallback) sink).onInvestigationComplete("package");
        } else {
            LOGGER.warn("Unable to examine {} ApkMaterials. Scheduling reevaluation.", delayedProcessing.size());
            final List<ApkInvestigation> toInvestigateCopy = delayedProcessing;
            // shouldBuildOdex is captured so the retry repeats the same passes. Example: of 10
            // investigations, 2 end in state 4 and are not stored yet; after the delay only those
            // 2 are rerun, and the completion signal is sent only then.
            Runnable command = () -> runInvestigators(toInvestigateCopy, shouldBuildOdex, sink);
            // The delay is 2L in whatever time unit the submitter's submitDelayed applies.
            submitter.submitDelayed(2L, command);
        }
    }

    /* runs in submitter's thread */
    private void runInvestigators(List<ApkInvestigation> toInvestigate, boolean shouldBuildOdex, final ProfileSink sink) {
        // New contexts reset each investigation's state and profile builder, so the rerun starts
        // from the original uri, profile and packageInfo only.
        ArrayList<ApkInvestigation> toInvestigateCopy = new ArrayList<>();
        for (ApkInvestigation investigation : toInvestigate){
            // We flush the context as it is reused between multiple runs.
            toInvestigateCopy.add(new ApkInvestigation(investigation.uri, investigation.profile, investigation.packageInfo,
                    new InvestigationContext() ));
        }

        for (ApkMaterialsInvestigator preInvestigator : preInvestigators) {
            LinkedList<ApkInvestigation> pending = new LinkedList<>();
            for (ApkInvestigation investigation : toInvestigateCopy) {
                int state = investigation.context.state;
                if (1 != state && 4 != state) {
                    continue;
                }
                pending.add(investigation);
            }
            preInvestigator.investigate(pending);
        }
        if (shouldBuildOdex) {
            for (ApkMaterialsInvestigator postInvestigator : postInvestigators) {
                LinkedList<ApkInvestigation> pending = new LinkedList<>();
                for (ApkInvestigation investigation : toInvestigateCopy) {
                    int state = investigation.context.state;
                    if (1 != state && 4 != state) {
                        continue;
                    }
                    pending.add(investigation);
                }
                postInvestigator.investigate(pending);
            }
        }
        // requestRerun is false here, so state 4 is stored as built and the returned list is
        // always empty. This limits each batch to at most one retry.
        storeProfiles(toInvestigateCopy, false, sink);
        ((NewsroomService.InvestigationCallback) sink).onInvestigationComplete("package");
    }

    /**
     * Maps each context state through toZeroBased. Raw 1 (case 0) stores the built profile, and
     * raw 3 (case 2) removes the stored profile. Raw 4 (case 3) is deferred when requestRerun is
     * true and stored otherwise; any other state is left alone. Returns the deferred
     * investigations.
     */
    public static ArrayList<ApkInvestigation> storeProfiles(ArrayList<ApkInvestigation> toInvestigate, boolean requestRerun,
                                                            final ProfileSink sink) {
        ArrayList<ApkInvestigation> delayedProcessing = new ArrayList<>();
        for (ApkInvestigation investigation : toInvestigate) {
            switch (com.peltara.newsroom.NewsroomIndexUtils.toZeroBased(investigation.context.state)) {
              case 0:
                try {
                    // A SerializationException from build or storeProfile is logged and only this
                    // investigation is skipped; the loop carries on.
                    ApkProfile apkProfile = investigation.context.profileBuilder.build();
                    ((NewsroomService.InvestigationCallback) sink).storeProfile(investigation.uri, apkProfile);
                } catch (IProfileSerializer.SerializationException e) {
                    LOGGER.error("Unable to store profile for {} : {}", investigation.uri, e);
                }
                break;

              case 2:
                ((NewsroomService.InvestigationCallback) sink).removeProfile(investigation.uri);
                break;

              case 3:
                if(requestRerun){
                    delayedProcessing.add(investigation);
                } else{
                    try {
                        ApkProfile apkProfile = investigation.context.profileBuilder.build();
                        ((NewsroomService.InvestigationCallback) sink).storeProfile(investigation.uri, apkProfile);
                    } catch (IProfileSerializer.SerializationException e) {
                        LOGGER.error("Unable to store profile for {} : {}", investigation.uri, e);
                    }
                }
                break;

              default:
                break;
            }
        }
        return delayedProcessing;
    }

    @Override
    public final void close() {
        // open is cleared before the submitter is closed, so calls arriving afterwards are refused
        // by the open check.
        open = false;
        FileUtils.closeQuietly(submitter);
    }
}
