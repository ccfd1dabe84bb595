package com.peltara.sdkappsecurity.internal;

import com.peltara.sdkappsecurity.internal.manifest.ManifestNewsroomHolder;

/**
 * Starts the newsroom's collection of the binary manifests.
 */
public class ManifestCollectionRunnable implements Runnable {
    public final AndroidSecurityController controller;

    public ManifestCollectionRunnable(AndroidSecurityController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        new ManifestNewsroomHolder().getNewsroomManager().initialize();
    }
}
