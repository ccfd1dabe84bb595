package com.peltara.restclient;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Content type of a request body. A class rather than an enum: requests are persisted through
 * Gson, which stores it as {"mContentType":..., "mIsBinary":...}.
 */
public class ContentType {
    public static final ContentType URL_ENCODED = new ContentType("application/x-www-form-urlencoded", false);
    public static final ContentType JSON = new ContentType("application/json", false);
    public static final ContentType PROTOBUF = new ContentType("application/x-protobuf", true);
    public static final ContentType OCTET_STREAM = new ContentType("application/octet-stream", true);

    public static final List<ContentType> KNOWN_BINARY_CONTENT_TYPES =
            Collections.unmodifiableList(Arrays.asList(PROTOBUF, OCTET_STREAM));

    private final String mContentType;
    private final boolean mIsBinary;

    public ContentType(String contentType, boolean isBinary) {
        mContentType = contentType;
        mIsBinary = isBinary;
    }

    public String getContentType() {
        return mContentType;
    }

    public boolean isBinary() {
        return mIsBinary;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ContentType)) {
            return false;
        }
        ContentType other = (ContentType) obj;
        return mIsBinary == other.mIsBinary
                && (mContentType == null ? other.mContentType == null : mContentType.equals(other.mContentType));
    }

    @Override
    public int hashCode() {
        return 31 * (mContentType == null ? 0 : mContentType.hashCode()) + (mIsBinary ? 1 : 0);
    }

    @Override
    public String toString() {
        return mContentType;
    }
}
