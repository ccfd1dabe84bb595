package com.peltara.newsroom.investigation;

import com.peltara.newsroom.NewsroomService;

import java.io.Closeable;
import java.net.URI;
import java.util.HashMap;

/**
 * Investigates the subjects of one scheme: given the stored profiles by URI, it publishes current
 * profiles to the callback and completes the run.
 */
public interface IInvestigator<T> extends Closeable {
    void investigate(HashMap<URI, T> profiles, NewsroomService.ProfileCallback callback);

    /** A full re-investigation, including subjects the stored profiles don't know. */
    void refresh(HashMap<URI, T> profiles, NewsroomService.ProfileCallback callback);

    @Override
    void close();
}
