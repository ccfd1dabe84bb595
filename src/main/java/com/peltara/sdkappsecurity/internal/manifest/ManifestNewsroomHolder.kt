package com.peltara.sdkappsecurity.internal.manifest

import com.peltara.commonplatform.Components
import com.peltara.manifestmanagercore.ManifestComponent
import com.peltara.manifestmanagercore.NewsroomManager

/**
 * Holds the [NewsroomManager] of the manifest component; another one can be passed in.
 */
class ManifestNewsroomHolder(
    val newsroomManager: NewsroomManager
) {

    /**
     * Uses the newsroom manager registered with the manifest component.
     */
    constructor() : this(
        Components.from(ManifestComponent::class.java).newsroomManager()
    )
}
