package com.peltara.newsroom.storage;

import java.net.URI;

/**
 * Store of CaseFileRecord entries, looked up by URI or by URI scheme.
 */
public interface INewsroomStore {
    CaseFileRecord findByUri(URI uri);

    CaseFileRecord findByScheme(String scheme);

    void save(CaseFileRecord file);

    void updateProfile(URI uri, byte[] profile);

    void remove(URI uri);

    int countByScheme(String scheme);
}
