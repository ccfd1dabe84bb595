package com.peltara.manifestmanagercore;

import android.content.Context;

import com.peltara.commonplatform.Components;
import com.peltara.manifestsender.ManifestSenderComponent;
import com.peltara.newsroom.NewsroomCleaner;
import com.peltara.newsroom.NewsroomService;
import com.peltara.newsroom.NewsroomServiceProducer;

/**
 * Runs the newsroom: on initialize it starts the investigations and a full package refresh,
 * whose package profiles go out as the binary manifest; teardown stops it and clears its data.
 */
public class NewsroomManager {
    private final Context context;
    private NewsroomService service;

    public NewsroomManager(Context context) {
        this.context = context;
    }

    public synchronized void initialize() {
        if (service == null) {
            service = new NewsroomServiceProducer(context).create(profiles ->
                    Components.from(ManifestSenderComponent.class).manifestSender().sendPackages(profiles.values()));
            service.investigate("package", true);
        }
    }

    /**
     * Runs every investigator again, with the full package refresh that finds new apps, so changed
     * profiles go out; the first run starts the newsroom.
     */
    public synchronized void investigateAll() {
        if (service == null) {
            initialize();
        } else {
            service.start();
            service.investigate("package", true);
        }
    }

    public synchronized void teardown() {
        if (service != null) {
            service.close();
            service = null;
        }
        new NewsroomCleaner(context).clean();
    }
}
