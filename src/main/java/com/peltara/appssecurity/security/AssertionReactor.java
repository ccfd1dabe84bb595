/*
 * Turns the assertions a scan produces for one resource into stored threat records, user warnings
 * and incident events. The abstract reactor's execute gathers the assertions, skips work until an
 * app's base APK and splits have all reported, and maps assertion ids to assessments held in the
 * SecurityDB. It then either clears and resolves a previously active threat when no assessment
 * remains, or records the new or updated threat and warns, monitors or ignores it according to the
 * assessment's response kind. Subclasses decide which assessments count as security assessments
 * and supply the ThreatWarningTracker whose context, bus and category counters receive the
 * results. The class keeps mutable counters and is marked not thread-safe, so calls to execute on
 * one instance must not overlap.
 */
package com.peltara.appssecurity.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.LookoutJobIntentService;

import com.peltara.acquisition.InstalledBinary;
import com.peltara.acquisition.otto.event.FlightRiskEvent;
import com.peltara.android.apk.file.PackageSignerEquivalenceHeuristic;
import com.peltara.android.apk.file.SignatureIntegrityValidationHeuristic;
import com.peltara.android.apk.heuristic.KnownSignerHeuristic;
import com.peltara.androidcommons.util.URIUtils;
import com.peltara.androidcommons.util.UuidUtils;
import com.peltara.appssecurity.android.scan.ApplicationApkFile;
import com.peltara.appssecurity.android.scan.ScanHeuristic;
import com.peltara.appssecurity.android.scan.ScannableApplication;
import com.peltara.appssecurity.android.security.ThreatWarningTracker;
import com.peltara.appssecurity.android.security.heuristic.PackageNameHashHeuristic;
import com.peltara.appssecurity.android.security.heuristic.PackageVersionHashHeuristic;
import com.peltara.appssecurity.android.security.heuristic.ResourceHashKnownFileHeuristic;
import com.peltara.appssecurity.db.SecurityDB;
import com.peltara.appssecurity.otto.event.SecurityEvent;
import com.peltara.appssecurity.providers.EventProvider;
import com.peltara.appssecurity.scan.AssertionCallback;
import com.peltara.appssecurity.security.appintel.AppIntelHeuristic;
import com.peltara.appssecurity.security.warning.ApplicationWarning;
import com.peltara.appssecurity.security.warning.FileWarning;
import com.peltara.appssecurity.security.warning.Incident;
import com.peltara.appssecurity.security.warning.ThreatWarningListener;
import com.peltara.appssecurity.security.warning.WarningService;
import com.peltara.appssecurity.util.LogUtils;
import com.peltara.appssecurity.util.SecurityUtils;
import com.peltara.commonplatform.Components;
import com.peltara.scan.AssertionResolver;
import com.peltara.scan.DuplicatePackageEntryDetector;
import com.peltara.scan.HasAssessment;
import com.peltara.scan.IAssertion;
import com.peltara.scan.IAssertionReactor;
import com.peltara.scan.IHeuristic;
import com.peltara.scan.IScanContext;
import com.peltara.scan.IScannableResource;
import com.peltara.scan.ScannerException;
import com.peltara.scan.file.BasicScannableFile;
import com.peltara.scan.file.media.id3.Id3TagValidationHeuristic;
import com.peltara.scan.file.media.iso.IsoMediaValidationHeuristic;
import com.peltara.scan.file.zip.ZipValidationHeuristic;
import com.peltara.scan.heuristic.BasicKnownFileHeuristic;
import com.peltara.scan.heuristic.ContainsPattern;
import com.peltara.scan.heuristic.ContainsSequence;
import com.peltara.scan.heuristic.KnownPackageHeuristic;
import com.peltara.scan.heuristic.PackageVersionHeuristic;
import com.peltara.scan.heuristic.ResourceSignatureHeuristic;
import com.peltara.scan.heuristic.SignatureHeuristic;
import com.peltara.security.threatnet.kb.Assessment;
import com.peltara.security.threatnet.kb.AssessmentType;
import com.peltara.security.threatnet.kb.ResponseKind;
import com.peltara.security.threatnet.kb.ThreatClassification;
import com.peltara.security.whitelist.WhitelistHeuristic;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;
import com.peltara.utils.Hex;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

import org.apache.commons.lang3.StringUtils;

/**
 * This abstract class provides the logic of how to handle security assessments
 * returned from the scanner to display security warnings to the client.
 */
@NotThreadSafe
public abstract class AssertionReactor implements IAssertionReactor {

  /**
   * Source of every lookup and write in execute: existing resource data, assessments by id,
   * active, resolved and monitored threat records.
   */
  public final SecurityDB securityDB;

  /**
   * Incremented once per ScannableApplication handed to execute, even when execute returns early
   * because split scanning is still in progress; cleared only by resetCounters.
   */
  public int applicationCount;

  /**
   * The two-argument-shorter constructor supplies a fresh instance here; execute itself reads the
   * class-level cached skip flag of AndroidTestSignatureHeuristic rather than this instance.
   */
  public final AndroidTestSignatureHeuristic reactorState;

  /**
   * Incremented once per warning raised for a non-MONITOR threat, including resources of
   * unexpected type; cleared only by resetCounters.
   */
  public int resourceCount;

  /**
   * Android context for the reactor; inside execute the IScanContext parameter of the same name
   * shadows it.
   */
  public final Context context;

  public final AssessmentType assessmentType;

  /**
   * Used in execute to log diagnostics when an active threat record could not be added or updated.
   */
  public static final Logger LOG = LoggerFactory.getLogger(AssertionReactor.class);

  /**
   * Supplies random GUIDs for newly created resource data and for active threats left with no
   * assessment.
   */
  public final UuidUtils uuidUtils;

  public AssertionReactor(Context context, AssessmentType assessmentType, SecurityDB securityDB,
      UuidUtils uuidUtils) {
    // Delegates with a default-constructed AndroidTestSignatureHeuristic.
    this(context, assessmentType, securityDB, uuidUtils, new AndroidTestSignatureHeuristic());
  }

  public AssertionReactor(Context context, AssessmentType assessmentType, SecurityDB securityDB,
                          UuidUtils uuidUtils, AndroidTestSignatureHeuristic reactorState) {
    this.context = context;
    this.securityDB = securityDB;
    this.assessmentType = assessmentType;
    this.uuidUtils = uuidUtils;
    this.reactorState = reactorState;
  }

  /**
   * Both counters accumulate across execute calls, so callers reset them before a scan whose
   * totals they want to read afterwards.
   */
  public void resetCounters() {
    applicationCount = 0;
    resourceCount = 0;
  }

  public abstract void onScanFinished(ScanScope scanScope);

  public abstract void onScanFailed(ScanScope scanScope, Exception ex);

  @Override
  public final void execute(IScannableResource resource, IScanContext context) {
    if (resource instanceof ScannableApplication) {
      applicationCount++;
    }

    AssertionResolver assertionResolver = new AssertionResolver();
    List<IAssertion> assertions = new LinkedList<IAssertion>();

    // The skip flag is computed at most once per process under the class lock and then reused, so
    // its result cannot change between scans without clearing the static field.
    for (IAssertion assertion : assertionResolver.getAllAssertions(resource, context)) {
      // Assertions with assessment id 1710 are dropped when the cached check says so
      boolean skip = false;
      if (assertion instanceof HasAssessment && ((HasAssessment) assertion).getId() == 1710L) {
        synchronized (AndroidTestSignatureHeuristic.class) {
          if (AndroidTestSignatureHeuristic.skipAssertion == null) {
            AndroidTestSignatureHeuristic.skipAssertion =
                AndroidTestSignatureHeuristic.computeSkipAssertion();
          }
          skip = AndroidTestSignatureHeuristic.skipAssertion;
        }
      }
      if (!skip) {
        assertions.add(assertion);
      }
    }

    ScannableApplication application = null;

    // A split APK file is handled through its base application, so progress and results for all
    // parts of one app meet in a single ScannableApplication.
    if (resource instanceof ScannableApplication) {
      application = (ScannableApplication) resource;
    } else if (resource instanceof ApplicationApkFile) {
      application = ((ApplicationApkFile) resource).baseApk;
    }

    // Stored data, hashes and events are keyed on this resource, so every split of an app shares
    // the base APK's URI and record.
    IScannableResource scannableResource = (resource instanceof ApplicationApkFile)
            ? ((ApplicationApkFile) resource).baseApk
            : resource;

    if (application != null) {
      // The filtered assertions of this part are recorded first so the application can tell when
      // all its parts have reported and can return their combined assertions below.
      application.updateScanProgress(assertions);

      /*
       * If the scanning of the base apk is still in progress do not proceed.
       */
      if (application.scanningBaseApkAndSplitsInProgress()) {
        // Nothing is stored or reported for a partly scanned app; the call that completes the last
        // part does the work for all parts.
        return;
      }

      /*
       * Get all the assertions that are aggregated from all the scannable resources.
       */
      assertions = application.getAssertions();
    }

    // May be null for a resource never stored before, in which case a fresh record is built below
    // and is only written to the DB if an assessment is found.
    ResourceData resourceData = securityDB.getResourceDataByURI(scannableResource.getUri());

    /*
     * Create resource data for a resource that is not yet in the DB.
     */
    if (resourceData == null) {
      // With no stored record and no assertions there is neither an old threat to resolve nor a
      // new one to record.
      if (assertions.isEmpty()) {
        // We don't need to report that we ran an unnecessary scan
        getSecurityModule();
        return;
      }

      // The new record gets the resource's hash, URI, a display name derived from the record and a
      // random GUID; its incident id and creation date stay as the constructor leaves them.
      String hash = SecurityUtils.getHashAsStringFromScannableResource(scannableResource);
      resourceData = new ResourceData(hash, scannableResource.getUri());
      resourceData.setDisplayName(SecurityUtils.getDisplayNameOfResourceData(resourceData));
      resourceData.setGuid(uuidUtils.getRandomUuid());
    }

    // Stays true when there are no assertions, or when none of their ids matches an assessment in
    // the DB; for example two assertions with unknown ids still count as no assessments.
    boolean noAssessments = true;

    if (!assertions.isEmpty()) {
      Set<Assessment> assessments = new LinkedHashSet<Assessment>();
      for (IAssertion assertion : assertions) {
        // Every assertion is expected to implement HasAssessment; any other assertion type makes
        // this cast throw ClassCastException.
        HasAssessment hasAssessment = (HasAssessment) assertion;
        Assessment assessment = securityDB.getAssessmentById(hasAssessment.getId());
        if (assessment != null) {
          assessments.add(assessment);
        }
      }
      List<Assessment> assessmentList = new ArrayList<Assessment>(assessments.size());
      assessmentList.addAll(assessments);

      noAssessments = assessmentList.isEmpty();
    }

    if (noAssessments) {
      // Read before the active record is changed below, so resuming and the resolved report
      // describe the threat as it stood before this scan.
      ResourceData previousActiveThreat =
          securityDB.getActiveThreatByUri(scannableResource.getUri());

      boolean resuming = false;

      if (previousActiveThreat != null) {
        Assessment previousAssessment = previousActiveThreat.getFirstAssessment();
        // Resolution is only reported for a trackable threat whose first assessment this reactor
        // treats as a security assessment.
        if (previousActiveThreat.isTrackable() && isSecurityAssessment(previousAssessment)) {
          resuming = true;
        }
      }

      // Taken from the current record, which may be the freshly built one with no incident id, in
      // which case reportIncident reports nothing.
      Long incidentId = resourceData.getIncidentId();
      Date createdAt = resourceData.getCreatedAt();

      String resourceURI = scannableResource.getUri();
      ResourceData activeThreat = securityDB.getActiveThreatByUri(resourceURI);
      if (activeThreat != null && (activeThreat.getFirstAssessment() != null)) {
        List<Assessment> assessments = activeThreat.getAssessments();

        Set<Assessment> localAssessments =
            new LinkedHashSet<Assessment>(assessments);
        // Iterates over a copy because removeAssessment changes the list being walked; only
        // security assessments are removed, others stay on the record.
        for (Assessment assessment : localAssessments) {
          if (isSecurityAssessment(assessment)) {
            activeThreat.removeAssessment(assessment);
          }
        }

        // A record emptied of assessments gets a new GUID, so a later detection on it is not tied
        // to the cleared incident.
        if (activeThreat.getFirstAssessment() == null) {
          activeThreat.setGuid(uuidUtils.getRandomUuid());
        }

        securityDB.removeNonThreatFromResourceDBByURI(activeThreat.getUri());

        /*
         * If it is an Application URI, replace the hash value with the current one
         * when available and reset the incidentId before adding the resource in active db.
         */
        if (URIUtils.isAppURI(activeThreat.getUri())) {
          // For app URIs the stored hash is refreshed when the current one is non-empty, and the
          // incident id is reset so a future detection starts a new incident.
          String hashCurrent = SecurityUtils.getHashAsStringFromScannableResource(scannableResource);
          if (StringUtils.isNoneEmpty(hashCurrent)) {
            activeThreat.setFileHash(hashCurrent);
          }
          activeThreat.resetIncidentId();
          securityDB.replaceResourceData(activeThreat);
        }
      }

      if (previousActiveThreat != null) {
        // The earlier threat is moved to the resolved store before the event, and the event
        // carries its old assessment list with no heuristic.
        securityDB.moveActiveThreatToResolved(previousActiveThreat);
        reportIncident(getSecurityModule(), incidentId, scannableResource, previousActiveThreat
                .getAssessments(), null, resuming, createdAt, previousActiveThreat);
      }
    } else {
      ResourceData previousActiveThreat =
              securityDB.getActiveThreatByUri(scannableResource.getUri());

      Set<Assessment> assessments = new LinkedHashSet<Assessment>();

      // Same id-to-assessment mapping as above; the LinkedHashSet drops duplicate assessments
      // while keeping the order of the assertions, so the first entry comes from the earliest
      // matching assertion.
      for (IAssertion assertion : assertions) {
        HasAssessment hasAssessment = (HasAssessment) assertion;
        Assessment assessment = securityDB.getAssessmentById(hasAssessment.getId());
        if (assessment != null) {
          assessments.add(assessment);
        }
      }

      List<Assessment> assessmentList = new ArrayList<Assessment>(assessments.size());
      assessmentList.addAll(assessments);

      // Only the first assertion's heuristic names the scan heuristic for the whole record, even
      // when later assertions came from other heuristics; the list is non-empty here because
      // assessments were found.
      IHeuristic resourceHeuristic = ((HasAssessment) assertions.get(0)).getHeuristic();
      ScanHeuristic scanHeuristic;

      // The first matching instanceof test wins, so if one class in this chain extends another,
      // the subclass must be tested above its parent or it gets the parent's mapping; anything
      // unmatched becomes UNDEFINED.
      if (resourceHeuristic instanceof ZipValidationHeuristic) {
        scanHeuristic = ScanHeuristic.ZIP_VALIDATION;
      } else if (resourceHeuristic instanceof ContainsSequence) {
        scanHeuristic = ScanHeuristic.CONTAINS_SEQUENCE;
      } else if (resourceHeuristic instanceof PackageSignerEquivalenceHeuristic) {
        scanHeuristic = ScanHeuristic.PACKAGE_SIGNER_EQUIVALENCE;
      } else if (resourceHeuristic instanceof SignatureIntegrityValidationHeuristic) {
        scanHeuristic = ScanHeuristic.SIGNATURE_INTEGRITY_VALIDATION;
      } else if (resourceHeuristic instanceof AssertionCallback) {
        scanHeuristic = ScanHeuristic.SECURITY_DB;
      } else if (resourceHeuristic instanceof DuplicatePackageEntryDetector) {
        scanHeuristic = ScanHeuristic.DUPLICATE_PACKAGE_ENTRY;
      } else if (resourceHeuristic instanceof AppIntelHeuristic) {
        scanHeuristic = ScanHeuristic.APP_INTEL;
      } else if (resourceHeuristic instanceof AndroidTestSignatureHeuristic) {
        scanHeuristic = ScanHeuristic.ANDROID_TEST_SIGNATURE;
      } else if (resourceHeuristic instanceof ContainsPattern) {
        scanHeuristic = ScanHeuristic.CONTAINS_PATTERN;
      } else if (resourceHeuristic instanceof IsoMediaValidationHeuristic) {
        scanHeuristic = ScanHeuristic.ISO_MEDIA_VALIDATION;
      } else if (resourceHeuristic instanceof Id3TagValidationHeuristic) {
        scanHeuristic = ScanHeuristic.ID3_MEDIA_VALIDATION;
      } else if (resourceHeuristic instanceof AndroidWhitelistHeuristic) {
        scanHeuristic = ScanHeuristic.ANDROID_WHITELIST;
      } else if (resourceHeuristic instanceof WhitelistHeuristic) {
        scanHeuristic = ScanHeuristic.WHITELIST;
      } else if (resourceHeuristic instanceof PackageNameHashHeuristic) {
        scanHeuristic = ScanHeuristic.CLIENT_KNOWN_PACKAGE;
      } else if (resourceHeuristic instanceof KnownPackageHeuristic) {
        scanHeuristic = ScanHeuristic.KNOWN_PACKAGE;
      } else if (resourceHeuristic instanceof ResourceHashKnownFileHeuristic) {
        scanHeuristic = ScanHeuristic.KNOWN_FILE;
      } else if (resourceHeuristic instanceof BasicKnownFileHeuristic) {
        scanHeuristic = ScanHeuristic.BASIC_KNOWN_FILE;
      } else if (resourceHeuristic instanceof ResourceSignatureHeuristic) {
        scanHeuristic = ScanHeuristic.RESOURCE_SIGNATURE;
      } else if (resourceHeuristic instanceof KnownSignerHeuristic) {
        scanHeuristic = ScanHeuristic.KNOWN_SIGNER;
      } else if (resourceHeuristic instanceof SignatureHeuristic) {
        scanHeuristic = ScanHeuristic.SIGNATURE_HEURISTIC;
      } else if (resourceHeuristic instanceof PackageVersionHashHeuristic) {
        scanHeuristic = ScanHeuristic.CLIENT_PACKAGE_VERSION;
      } else if (resourceHeuristic instanceof PackageVersionHeuristic) {
        scanHeuristic = ScanHeuristic.PACKAGE_VERSION;
      } else {
        scanHeuristic = ScanHeuristic.UNDEFINED;
      }

      boolean resuming = false;

      if (previousActiveThreat != null) {
        Assessment previousAssessment = previousActiveThreat.getFirstAssessment();
        if (previousActiveThreat.isTrackable() && isSecurityAssessment(previousAssessment)) {
          resuming = true;
        }
      }

      // Captured before the record is updated and re-read below, so any resolved report uses the
      // incident id and creation date held before this scan.
      Long incidentId = resourceData.getIncidentId();
      Date createdAt = resourceData.getCreatedAt();

      ThreatWarningTracker securityModule = getSecurityModule();
      // Never null here because the list is non-empty; the first assessment alone decides how the
      // threat is handled.
      Assessment assessment = assessmentList.isEmpty() ? null : assessmentList.get(0);
      // A non-security first assessment is not stored as a threat; only a resumed earlier incident
      // with an id gets reported, through reportIncident.
      if (!isSecurityAssessment(assessment)) {
        reportIncident(securityModule, incidentId, scannableResource, assessmentList,
            scanHeuristic, resuming, createdAt,
            resourceData);
        return;
      }

      // Computed before the status is promoted below, so a first detection yields false; it is
      // true only when the DB already holds this assessment as active and the user status was
      // already CONFIRMED.
      boolean confirmed = securityDB.hasActiveThreatAssessment(scannableResource, assessment);
      confirmed = confirmed && resourceData.getResponseStatus() ==
              ResourceData.UserResponseStatus.CONFIRMED;

      // Assign a new guid to a resource that has neither assessments nor a guid yet
      if (resourceData.getFirstAssessment() == null && StringUtils.isEmpty(resourceData.getGuid())) {
        resourceData.setGuid(uuidUtils.getRandomUuid());
      }
      resourceData.setAssessments(assessmentList);

      resourceData.setScanHeuristic(scanHeuristic);

      // UNCONFIRMED is promoted to CONFIRMED on each new detection; other statuses are kept as
      // stored.
      if (resourceData.getResponseStatus() == ResourceData.UserResponseStatus.UNCONFIRMED) {
        resourceData.setResponseStatus(ResourceData.UserResponseStatus.CONFIRMED);
      }

      // The result is only used in the diagnostic log when the active threat write fails.
      boolean wasThreatHandled = securityDB.replaceResourceData(resourceData);

      /*
       * Without an incident id the stored resource data is read back; it can be null.
       */
      ResourceData newActiveThreat = resourceData;
      if (resourceData.getIncidentId() == null) {
        // This lets the Incident built below take its incident id, GUID and creation date from the
        // stored row rather than from a record that had no incident id.
        newActiveThreat = securityDB.getResourceDataByURI(resourceData.getUri());
      }

      // NO_ACTION threats, and records that could not be read back, raise no warning; only a
      // resumed earlier incident is reported, with heuristic id 0 and no GUID when the record is
      // null.
      if (ResponseKind.NO_ACTION.equals(assessment.getResponse()) || newActiveThreat == null) {
        reportIncident(securityModule, incidentId, scannableResource, assessmentList,
                scanHeuristic, resuming, createdAt, newActiveThreat);
        return;
      }

      Incident incident = new Incident(newActiveThreat.getIncidentId(),
              newActiveThreat.getGuid(), scannableResource, scanHeuristic,
              resourceData.getHeuristicId(), newActiveThreat.getCreatedAt(), assessmentList);

      // The property is cast directly, so a value of another type throws ClassCastException; a
      // missing property leaves scanScope null for the events below.
      ScanScope scanScope = (ScanScope) context.getProperty("scan_scope");

      // Ignored threats skip the active threat write and all warnings; apps only bump the backup
      // category counts and fire the ignorable event, while files are dropped silently.
      if (newActiveThreat.isIgnored()) {
        IScannableResource ignoredResource = incident.getResource();
        Assessment firstAssessment = incident.getFirstAssessment();
        if (ignoredResource instanceof ScannableApplication) {
          ThreatClassification category = firstAssessment.getClassification();
          ThreatWarningTracker.incrementCategory(securityModule.backupCategoryCounts, category);
          Components.from(AppsSecurityComponent.class).eventProvider()
              .onIgnorableAppThreatDetected(incident, scanScope);
        }
        return;
      }

      // Re-read by URI so the active threat store gets the row as persisted, which may be null; a
      // failed write is logged and processing continues.
      ResourceData data = securityDB.getResourceDataByURI(newActiveThreat.getUri());

      boolean ok = securityDB.addOrUpdateActiveThreatData(data);
      if (!ok) {
        boolean hasGuid = securityDB.hasThreatBeenResolved(data);

        // Logs both the in-memory record and the one read from the DB, plus whether a resolved
        // threat shares its GUID, to explain why the active threat write failed.
        LOG.error(new StringBuilder()
            .append("wasResourceDataAddedUpdated: ").append(wasThreatHandled)
            .append(" **** ResourceData passed to the method: ")
                .append(resourceData.getUri()).append(" | ").append(resourceData.getGuid())
                .append(" | Assessment size: ")
                .append((resourceData.getAssessments() != null) ? resourceData.getAssessments().size() : 0)
            .append(" **** ResourceData fetched from DB: ")
                .append(data == null ? null : data.getUri() + "|" + data.getGuid()
                    + " | Assessment size: "
                    + ((data.getAssessments() != null) ? data.getAssessments().size() : 0))
            .append(" **** Assessments passed to method: ")
                .append(assessmentList).append(" *** hasResolvedThreatWithSameGuid: ")
               .append(hasGuid)
            .toString());
      }

      // Any response other than MONITOR, NO_ACTION having returned above, raises a warning;
      // MONITOR threats only fire a one-time monitor event.
      if (!ResponseKind.MONITOR.equals(assessment.getResponse())) {
        IScannableResource threatResource = incident.getResource();
        Assessment firstAssessment = incident.getFirstAssessment();
        if (threatResource instanceof ScannableApplication) {
          ScannableApplication threatApplication = (ScannableApplication) threatResource;
          // Raises the module status by the first assessment's severity before any warning work is
          // queued.
          SecurityService.getInstance()
              .increaseModuleStatus(securityModule.context, firstAssessment.getSeverity());
          // A failed privacy scan is only logged, so the warning and events for the threat are
          // still delivered.
          try {
            Components.from(AppsSecurityComponent.class).appServicesProvider()
                .performPrivacyScan(securityModule.context, threatApplication.getPackageInfo());
          } catch (ScannerException e) {
            ThreatWarningTracker.logger.warn("Failed to run privacy scan for app", e);
          }
          Context moduleContext = securityModule.context;
          Components.from(AppsSecurityComponent.class).appServicesProvider()
              .getPrivacyCapabilityString(moduleContext, threatApplication);
          ApplicationWarning applicationWarning = new ApplicationWarning(threatApplication, null);
          Intent intent = new Intent();
          Bundle bundle = new Bundle();
          // The warning is passed serialized under "warning_data" and processed as queued work for
          // WarningService; file warnings below use the same key, service and job id.
          bundle.putSerializable("warning_data", applicationWarning);
          intent.putExtras(bundle);
          LookoutJobIntentService.enqueueWork(moduleContext, WarningService.class, 369226649, intent);
          // Counts the threat under its first assessment's classification in the main counts,
          // while ignored threats go to the backup counts.
          ThreatClassification category = firstAssessment.getClassification();
          ThreatWarningTracker.incrementCategory(securityModule.categoryCounts, category);
          securityModule.bus.post(new SecurityEvent());
          Bus bus = securityModule.bus;
          // The flight risk event describes the installed APK by hex-encoded file hash, size and
          // path.
          String fileHash = Hex.toHexString(threatApplication.getFileHash());
          long apkSize = threatApplication.getApkSize();
          String apkPath = threatApplication.getApkPath();
          InstalledBinary binary = new InstalledBinary(fileHash, apkSize, apkPath);
          bus.post(new FlightRiskEvent(binary));
        } else if (threatResource instanceof BasicScannableFile) {
          BasicScannableFile file = (BasicScannableFile) threatResource;
          Context moduleContext = securityModule.context;
          FileWarning fileWarning = new FileWarning(file);
          Intent intent = new Intent();
          Bundle bundle = new Bundle();
          bundle.putSerializable("warning_data", fileWarning);
          intent.putExtras(bundle);
          LookoutJobIntentService.enqueueWork(moduleContext, WarningService.class, 369226649, intent);
        } else {
          // Resources that are neither apps nor plain files get no warning, only this error, yet
          // still reach the warnable event and the resource counter below.
          ThreatWarningTracker.logger.error("Calling warnOfThreat on unexpected type of class: {} ",
              LogUtils.getSanitizedClass(threatResource.getClass()));
        }
        EventProvider eventProvider = Components.from(AppsSecurityComponent.class).eventProvider();
        // Fired for every warned resource, with confirmed telling whether the user had already
        // confirmed this assessment before this scan.
        eventProvider.onWarnableThreatDetected(incident, scanScope, confirmed);
        // The rate-limit event is fired in addition to, not instead of, the warnable event.
        if (ThreatWarningTracker.isScanThrottled(threatResource)) {
          eventProvider.onThreatDetectionRateLimitReached(threatResource);
        }
        resourceCount++;
      } else {
        // Checking and then marking the incident id fires the monitor event at most once per
        // incident, however often the resource is rescanned.
        if (!securityDB.hasIncidentBeenMonitored(incident.getIncidentId())) {
          Components.from(AppsSecurityComponent.class).eventProvider()
              .onMonitorableThreatDetected(incident, scanScope, confirmed);
          securityDB.updateIncidentAsMonitored(incident.getIncidentId());
        }
      }
    }
  }

  /**
   * Decides which assessments execute treats as this reactor's concern: those stripped from an
   * active threat, those that make an old incident resumable and those that lead to a stored
   * threat.
   */
  public abstract boolean isSecurityAssessment(Assessment assessment);

  /**
   * Supplies the tracker whose context, bus and category counts receive warnings; execute calls it
   * even when nothing else is done.
   */
  public abstract ThreatWarningTracker getSecurityModule();

  /**
   * Sends a resolved event for an earlier incident, built from the given id, creation date and
   * assessments plus the record's GUID and heuristic id. A null record gives heuristic id 0 and a
   * null GUID.
   */
  public static void reportIncident(ThreatWarningListener securityModule, Long incidentId,
                                    IScannableResource resource, List<Assessment> assessments,
                                    ScanHeuristic scanHeuristic, boolean resuming,
                                    Date createdAt, ResourceData newActiveThreat) {
    // We only report the prior incident if the user got the corresponding warning
    // and the incident ID is valid
    if (!resuming || incidentId == null)
      return;

    int heuristicId = newActiveThreat == null ? 0 : newActiveThreat.getHeuristicId();
    String guid = (newActiveThreat == null) ? null : newActiveThreat.getGuid();

    Incident resolvedIncident = new Incident(incidentId, guid, resource, scanHeuristic,
        heuristicId, createdAt, assessments);

    EventProvider eventProvider = Components.from(AppsSecurityComponent.class).eventProvider();
    Assessment firstAssessment = resolvedIncident.getFirstAssessment();
    ResponseKind response;
    // Only a SECURITY first assessment passes its response and itself on; otherwise the event
    // carries NO_ASSESSMENT and a null assessment, and an empty list gives the same result.
    if (firstAssessment != null && AssessmentType.SECURITY.equals(firstAssessment.getType())) {
      response = firstAssessment.getResponse();
    } else {
      response = ResponseKind.NO_ASSESSMENT;
      firstAssessment = null;
    }
    IScannableResource resolvedResource = resolvedIncident.getResource();
    // A package name is attached only for applications; file resources report null.
    String packageName = resolvedResource instanceof ScannableApplication
        ? ((ScannableApplication) resolvedResource).getPackageName()
        : null;
    eventProvider.onIncidentResolved(resolvedIncident.getIncidentId(),
        resolvedIncident.getIncidentGuid(), response, resolvedResource,
        resolvedResource.getUri(), packageName, firstAssessment);
  }

}
