/*
 * Assembles the Newsroom service in three steps. init builds the database-backed service and
 * registers four investigators, each under a string key together with its serializer and profile
 * class. wireUpSubscribers then attaches one delivery listener per profile class, and create calls
 * start last. Only the APK listener comes from the caller; the other three are fixed INSTANCE
 * singletons. The package and loaded-library investigators each get their own named pair of
 * single-thread executors, one plain and one scheduled, so their work runs off the calling thread
 * and apart from each other.
 */
package com.peltara.newsroom;

import android.content.Context;
import android.content.pm.PackageManager;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.util.NamedThreadFactory;
import com.peltara.commonplatform.Components;
import com.peltara.newsroom.investigation.ApkInvestigator;
import com.peltara.newsroom.investigation.apk.ApkMaterialsInvestigator;
import com.peltara.newsroom.investigation.apk.ApkProfile;
import com.peltara.newsroom.investigation.apk.ApkProfileSerializer;
import com.peltara.newsroom.investigation.apk.InstallationDetailAppender;
import com.peltara.newsroom.investigation.apk.InstallationDetailsFactory;
import com.peltara.newsroom.investigation.apk.IntentApkProfileAppender;
import com.peltara.newsroom.investigation.apk.OdexFileUpdater;
import com.peltara.newsroom.investigation.apk.OdexInvestigator;
import com.peltara.newsroom.investigation.apk.PackageManagerApkInvestigator;
import com.peltara.newsroom.investigation.apk.PostPassInvestigator;
import com.peltara.newsroom.investigation.apk.PrimaryApkInvestigator;
import com.peltara.newsroom.investigation.apk.Sha1Checker;
import com.peltara.newsroom.investigation.apk.SplitProfileBuilder;
import com.peltara.newsroom.reporting.PaperDeliveryListener;
import com.peltara.newsroom.storage.NewsroomDatabase;
import com.peltara.newsroom.storage.NewsroomPrefs;
import com.peltara.newsroom.telemetry.reporter.configuration.ConfigurationDeliveryListener;
import com.peltara.newsroom.telemetry.reporter.configuration.ConfigurationInvestigator;
import com.peltara.newsroom.telemetry.reporter.configuration.ConfigurationProfile;
import com.peltara.newsroom.telemetry.reporter.configuration.ConfigurationProfileSerializer;
import com.peltara.newsroom.telemetry.reporter.filesystem.FileProfile;
import com.peltara.newsroom.telemetry.reporter.filesystem.FileProfileDeliveryListener;
import com.peltara.newsroom.telemetry.reporter.filesystem.FileProfileSerializer;
import com.peltara.newsroom.telemetry.reporter.filesystem.FileSystemInvestigator;
import com.peltara.newsroom.telemetry.reporter.libraries.LibrariesInvestigator;
import com.peltara.newsroom.telemetry.reporter.libraries.LibraryUriMatcher;
import com.peltara.newsroom.telemetry.reporter.libraries.LoadedLibrariesProfileSerializer;
import com.peltara.newsroom.telemetry.reporter.libraries.LoadedLibraryDeliveryListener;
import com.peltara.newsroom.telemetry.reporter.libraries.LoadedLibraryProfile;
import com.peltara.newsroom.telemetry.reporter.libraries.ProcParser;
import com.peltara.newsroom.util.NewsroomState;
import com.peltara.policymanager.PolicyManagerComponent;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.concurrent.Executors;

import javax.inject.Inject;

/**
 * Creates NewsroomService instances.
 */
public class NewsroomServiceProducer {

    public static final Logger LOGGER = LoggerFactory.getLogger(NewsroomServiceProducer.class);

    public final Context context;

    @Inject
    public NewsroomServiceProducer(Context context) {
        this.context = context;

    }

    /**
     * Create and return a fully initialized NewsRoomService.
     */
    public NewsroomService create(PaperDeliveryListener<ApkProfile> deliveryListener) {
        // init returns the service unstarted, and start comes only after every profile class has
        // its listener registered.
        NewsroomService service = init();
        wireUpSubscribers(service, deliveryListener);
        service.start();

        return service;
    }

    /**
     * Registers the delivery listener for each profile type.
     */
    public void wireUpSubscribers(NewsroomService service, PaperDeliveryListener<ApkProfile> deliveryListener) {
        // Each listener is keyed by the same profile class that init passes to
        // registerInvestigator, so a new registration there needs a matching line here.
        service.registerPaperDeliveryListener(deliveryListener, ApkProfile.class);
        service.registerPaperDeliveryListener(FileProfileDeliveryListener.INSTANCE, FileProfile.class);
        service.registerPaperDeliveryListener(LoadedLibraryDeliveryListener.INSTANCE, LoadedLibraryProfile.class);
        service.registerPaperDeliveryListener(ConfigurationDeliveryListener.INSTANCE, ConfigurationProfile.class);
    }

    public NewsroomService init() {
        // The database is handed to the service together with the handler NewsroomComponent
        // supplies for when that database cannot be written.
        NewsroomDatabase database = new NewsroomDatabase(context);
        NewsroomService service = new NewsroomService(
                context,
                database,
                Components.from(NewsroomComponent.class).databaseUnwriteableHandler());

        // settings is used only by the NewsroomState built for the libraries investigator.
        NewsroomPrefs settings = new NewsroomPrefs(context);
        PackageManager packageManager = context.getPackageManager();
        // Pre-investigators run in list order on every pass. Post-investigators run only when
        // ApkInvestigator is told to build odex data, which its investigate path does and its
        // refresh path does not.
        ArrayList<ApkMaterialsInvestigator> preInvestigators = new ArrayList<>();
        ArrayList<ApkMaterialsInvestigator> postInvestigators = new ArrayList<>();
        // ApkInvestigator feeds batches in this order: PrimaryApkInvestigator, Sha1Checker,
        // InstallationDetailAppender, IntentApkProfileAppender, PackageManagerApkInvestigator,
        // then OdexInvestigator. Each later one receives only the investigations still in state 1
        // or 4 after the earlier ones have run.
        preInvestigators.add(new PrimaryApkInvestigator());
        preInvestigators.add(new Sha1Checker());
        InstallationDetailsFactory detailsFactory = new InstallationDetailsFactory();
        InstallationDetailAppender installationDetailAppender = new InstallationDetailAppender(detailsFactory);
        SplitProfileBuilder splitProfileBuilder = new SplitProfileBuilder();
        IntentApkProfileAppender intentApkProfileAppender = new IntentApkProfileAppender(splitProfileBuilder);
        preInvestigators.add(installationDetailAppender);
        preInvestigators.add(intentApkProfileAppender);
        preInvestigators.add(new PackageManagerApkInvestigator(packageManager));

        OdexFileUpdater odexFileUpdater = new OdexFileUpdater();
        preInvestigators.add(new OdexInvestigator(odexFileUpdater));
        // PostPassInvestigator is the only post-investigator.
        postInvestigators.add(new PostPassInvestigator());

        // Both executors go into ApkInvestigator's RejectionLoggingSubmitter: the plain one for
        // submitted work and the scheduled one alongside it for delayed retries. buildInfo decides
        // whether the warnings for a closed investigator print the real URIs.
        ApkInvestigator apkInvestigator = new ApkInvestigator(packageManager,
                preInvestigators,
                postInvestigators,
                Executors.newSingleThreadExecutor(new NamedThreadFactory("ApkInvestigatorThread")),
                Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("ScheduledApkInvestigatorThread")),
                Components.from(AndroidCommonsComponent.class).buildInfo());
        // The key "package" is the same string ApkInvestigator passes to onInvestigationComplete,
        // so the two must stay in step.
        service.registerInvestigator("package",
                apkInvestigator,
                new ApkProfileSerializer(),
                ApkProfile.class);

        /* Filesystem Investigator */

        FileProfileSerializer serializer = new FileProfileSerializer();

        // The firmware investigator is built with its no-argument constructor and gets no executor
        // or Context from here.
        service.registerInvestigator("firmware",
                new FileSystemInvestigator(),
                serializer,
                FileProfile.class);

        // Loaded Libraries Investigator
        LoadedLibrariesProfileSerializer libsSerializer = new LoadedLibrariesProfileSerializer();

        LibraryUriMatcher uriMatcher = new LibraryUriMatcher(context);

        // Starts from LibrariesInvestigator.EMPTY_SET and takes its own named executors, plus the
        // policy manager, log utils, a ProcParser, device-state helpers and the URI matcher.
        // Settings reach it only through NewsroomState.
        LibrariesInvestigator librariesInvestigator = new LibrariesInvestigator(LibrariesInvestigator.EMPTY_SET,
                Executors.newSingleThreadExecutor(new NamedThreadFactory(LibrariesInvestigator.CLASS_NAME)),
                Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(LibrariesInvestigator.SCHEDULED_TAG)),
                Components.from(AndroidCommonsComponent.class).logUtils(),
                new ProcParser(),
                Components.from(PolicyManagerComponent.class).policyManager(),
                new NewsroomState(Components.from(AndroidCommonsComponent.class).androidDeviceInfoUtils(), settings),
                uriMatcher);

        // Keyed to LoadedLibraryProfile, so LoadedLibraryDeliveryListener receives this
        // investigator's output.
        service.registerInvestigator("libraries",
                librariesInvestigator,
                libsSerializer,
                LoadedLibraryProfile.class);

        // Configuration Investigator
        ConfigurationInvestigator configurationInvestigator = new ConfigurationInvestigator();
        ConfigurationProfileSerializer configurationProfileSerializer = new ConfigurationProfileSerializer();

        // Keyed to ConfigurationProfile, so ConfigurationDeliveryListener receives this
        // investigator's output.
        service.registerInvestigator("configuration",
                configurationInvestigator,
                configurationProfileSerializer,
                ConfigurationProfile.class);

        // The service is returned unstarted. A caller using init directly must wire listeners and
        // call start itself.
        return service;
    }
}
