package com.peltara.scan;

import java.io.Closeable;
import java.util.HashSet;
import java.util.Set;

/**
 * Basic representation of an individual resource to be scanned by various {@link IScanner}s.
 */
public class BasicScannableResource implements IScannableResource, Closeable {

    /**
     * Children are held in a HashSet, so iteration order is unspecified and equal resources
     * collapse into one entry.
     */
    public final HashSet<IScannableResource> children = new HashSet<IScannableResource>();
    public IScannableResource parent;
    public String uri;
    public ResourceMetadata metadata;

    public BasicScannableResource(String uri) {
        super();
        this.uri = uri;
        this.metadata = new ResourceMetadata();
    }

    /**
     * Nothing to release; present to satisfy Closeable.
     */
    @Override
    public void close() {
    }

    /**
     * Returns the children of the resource
     * @return - Set<IScannableResource> the children of the resource
     */
    @Override
    public Set<IScannableResource> getChildren() {
        return this.children;
    }

    @Override
    public ResourceMetadata getMetadata() {
        return metadata;
    }

    /**
     * Returns the parent of the resource
     * @return IScannableResource the parent of the resource
     */
    @Override
    public IScannableResource getParent() {
        return this.parent;
    }

    /**
     * Returns the String representation of the resource's URI
     * @return String the String representation of the resource's URI
     */
    @Override
    public String getUri() {
        return this.uri;
    }

    @Override
    public void setMetadata(ResourceMetadata metadata) {
        this.metadata = metadata;
    }

    /**
     * Sets the parent of the resource and adds the resource to the parent's children
     * @param parent - IScannableResource the new parent of the resource
     */
    public void setParent(IScannableResource parent) {
        // The field is assigned before the parent is touched, so a null parent leaves it null and
        // then throws. A second call with another parent leaves this resource in the old parent's
        // children as well.
        this.parent = parent;
        parent.getChildren().add(this);
    }

    /**
     * Sets the uri of the resource.
     * @param uri - String the URI to set for the resource
     */
    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        String u = this.uri;
        // A missing URI prints as a placeholder instead of "null".
        if (u == null) {
            u = "(no URI)";
        }
        return u;
    }

}
