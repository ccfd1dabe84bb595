package com.peltara.definition.v3;

import com.peltara.scan.MetadataAssertionContext;
import com.peltara.scan.ResourceMetadata;

/**
 * Context of an assertion about an entry, given by the entry's metadata.
 */
public class AssertionContext extends MetadataAssertionContext {
    public AssertionContext(ResourceMetadata metadata) {
        super(metadata);
    }
}
