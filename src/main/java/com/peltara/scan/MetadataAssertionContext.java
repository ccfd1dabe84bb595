package com.peltara.scan;

/**
 * Assertion context carrying the metadata of the entry the assertion is about.
 */
public class MetadataAssertionContext implements IAssertionContext {
    public final ResourceMetadata metadata;

    public MetadataAssertionContext(ResourceMetadata metadata) {
        this.metadata = metadata;
    }

    public ResourceMetadata getMetadata() {
        return metadata;
    }
}
