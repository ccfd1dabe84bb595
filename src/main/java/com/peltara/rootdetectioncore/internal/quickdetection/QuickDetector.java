/*
 * Checks config entries and file-system paths against tables of known SHA-256 hashes and publishes
 * one LOCAL_SCAN status for each start call. start queues a QuickScanTask on the executor. The
 * task checks configs first and crawls the firmware paths only when the config check found
 * nothing. It then publishes while holding the lock on the shared context. stop does nothing, so
 * queued or running scans run to completion.
 */
package com.peltara.rootdetectioncore.internal.quickdetection;

import com.peltara.androidcommons.util.NamedThreadFactory;
import com.peltara.bluffdale.enums.AnomalousFirmwareClassification;
import com.peltara.fsm.crawl.Crawler;
import com.peltara.javacommons.util.HashUtils;
import com.peltara.newsroom.telemetry.NewsroomFilepathSettings;
import com.peltara.newsroom.telemetry.reporter.configuration.ConfigScannerFactory;
import com.peltara.newsroom.telemetry.reporter.filesystem.FirmwareCrawler;
import com.peltara.rootdetectioncore.RootDetectionStatus;
import com.peltara.rootdetectioncore.internal.DetectionScanner;
import com.peltara.rootdetectioncore.internal.ManifestHashes;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class QuickDetector implements DetectionScanner {
    public static final Logger logger = LoggerFactory.getLogger(QuickDetector.class);

    /**
     * Shared by every task from this detector and used as the lock that serializes their publish
     * calls.
     */
    public final QuickDetectionContext publisher;
    public final ExecutorService executor;

    /**
     * Constructor
     */
    public QuickDetector() {
        // With two threads, two start calls can scan at the same time; publishing is
        // serialized on the context.
        this(
            Executors.newFixedThreadPool(2, new NamedThreadFactory("b")),
            new QuickDetectionContext()
        );
    }

    public QuickDetector(ExecutorService executor,
        QuickDetectionContext publisher)
    {
        this.executor = executor;
        this.publisher = publisher;
    }

    @Override
    public void start() {
        // Each start builds fresh helper objects, so separate scans share only the publisher.
        executor.submit(new QuickScanTask(
            publisher,
            new ManifestHashes(),
            new ConfigScannerFactory(),
            new NewsroomFilepathSettings()
        ));
    }

    @Override
    public void stop() {
        // noop
    }

    public static final class QuickScanTask implements Runnable {
        public final QuickDetectionContext context;
        public final ManifestHashes hashes;
        public final ConfigScannerFactory configScanner;
        public final NewsroomFilepathSettings filepathSettings;

        public QuickScanTask(QuickDetectionContext context,
            ManifestHashes hashes,
            ConfigScannerFactory configScanner,
            NewsroomFilepathSettings filepathSettings)
        {
            this.context = context;
            this.hashes = hashes;
            this.configScanner = configScanner;
            this.filepathSettings = filepathSettings;
        }

        @Override
        public void run() {
            ArrayList<String> foundHashes = new ArrayList<>();
            // The config check stops at its first match, so at most one config hash is added, and
            // a match skips the firmware crawl.
            checkConfigs(foundHashes);
            if (foundHashes.isEmpty()) {
                checkFirmware(foundHashes);
            }
            // publish result
            synchronized (context) {
                context.publisherProvider.getListener().onPublish(
                    RootDetectionStatus.builder()
                        .category(RootDetectionStatus.Category.LOCAL_SCAN)
                        .results(foundHashes)
                        .secure(foundHashes.isEmpty())
                        .aggregateSecure(foundHashes.isEmpty())
                        .firmwareClassification(Collections.singletonList(AnomalousFirmwareClassification.JAILBREAK))
                        .build()
                );
            }
        }

        void checkFile(File file, List<String> foundHashes) {
            // The absolute path string is hashed, not the file content. The hash counts only if
            // the path exists and appears in FILE_HASHES.
            String hash = HashUtils.SHA256OfString(file.getAbsolutePath());
            if (file.exists() && ManifestHashes.FILE_HASHES.get(hash) != null) {
                foundHashes.add(hash);
            }
        }

        void checkConfigs(List<String> foundHashes) {
            for (Map.Entry<String, String> config : configScanner.collectConfigs().entrySet()) {
                // The key and value are hashed separately and joined with a colon. For example,
                // the entry ("a", "b") is looked up as SHA256("a") + ":" + SHA256("b").
                String hash = HashUtils.SHA256OfString(config.getKey()) +
                    ":" +
                    HashUtils.SHA256OfString(config.getValue());
                if (ManifestHashes.CONFIG_HASHES.get(hash) != null) {
                    foundHashes.add(hash);
                    break;
                }
            }
        }

        void checkFirmware(final ArrayList<String> foundHashes) {
            Crawler crawler = new FirmwareCrawler(new QuickScanVisitor(this, foundHashes));
            final List<String> scanPaths = filepathSettings.getFirmwarePaths();
            // Paths are crawled in the order the settings return them. An IOException is logged
            // and the next path is tried. The loop ends after the first path that adds a hash:
            // with paths A, B and C and a hit under B, C is never crawled.
            for (String scanPath : scanPaths) {
                File file = new File(scanPath);
                logger.debug("[root-detection] scanning {}", scanPath);
                try {
                    crawler.crawlBreadth(file);
                } catch (IOException e) {
                    logger.error("[root-detection] Unexpected IOException while crawling", e);
                }
                if (!foundHashes.isEmpty()) {
                    break;
                }
            }
        }
    }
}
