package com.peltara.scan;

import java.util.Set;

/**
 * A node of the tree of resources a scan walks.
 */
public interface IScannableResource extends IResourceLocator {
    String getUri();

    IScannableResource getParent();

    Set<IScannableResource> getChildren();

    ResourceMetadata getMetadata();

    void setMetadata(ResourceMetadata metadata);
}
