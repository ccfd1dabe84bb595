package com.peltara.newsroom.telemetry.reporter.filesystem;

import com.peltara.fsm.crawl.Crawler;
import com.peltara.fsm.crawl.IFileSystemVisitor;

/**
 * Crawls the firmware paths of NewsroomFilepathSettings.
 */
public class FirmwareCrawler extends Crawler {
    public FirmwareCrawler(IFileSystemVisitor visitor) {
        super(visitor);
    }
}
