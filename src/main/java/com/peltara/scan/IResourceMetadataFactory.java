package com.peltara.scan;

import java.io.InputStream;

/**
 * Builds the metadata (name, size, media type) of a resource from its stream.
 */
public interface IResourceMetadataFactory {
    ResourceMetadata createMetadata(InputStream stream, String path, int size, Object extra);
}
