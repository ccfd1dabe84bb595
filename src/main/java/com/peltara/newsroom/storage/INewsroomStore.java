package com.peltara.newsroom.storage;

import java.net.URI;

/**
 * Store of CaseFile entries, looked up by URI or by URI scheme.
 */
public interface INewsroomStore {
    CaseFile findByUri(URI uri);

    CaseFile findByScheme(String scheme);

    void save(CaseFile file);

    void updateProfile(URI uri, byte[] profile);

    void remove(URI uri);

    int countByScheme(String scheme);
}
