package com.peltara.manifestmanagercore;

public interface ManifestComponent {
    NewsroomManager newsroomManager();
}
