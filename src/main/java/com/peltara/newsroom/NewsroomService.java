package com.peltara.newsroom;

import android.content.Context;
import android.database.SQLException;

import com.peltara.androidcommons.util.NamedThreadFactory;
import com.peltara.newsroom.investigation.IInvestigator;
import com.peltara.newsroom.investigation.IProfileSerializer;
import com.peltara.newsroom.reporting.PaperDelivery;
import com.peltara.newsroom.reporting.PaperDeliveryListener;
import com.peltara.newsroom.storage.CaseFile;
import com.peltara.newsroom.storage.NewsroomDatabase;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.io.Closeable;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the registered investigators over the profiles stored for their scheme, stores what they
 * publish, drops what they remove, and hands each finished run's profiles to the delivery
 * listeners of the scheme's profile class.
 */
public class NewsroomService implements NewsroomConfig, Closeable {
    public static final Logger LOG = LoggerFactory.getLogger(NewsroomService.class);

    public final Context context;
    public final NewsroomDatabase database;
    public final NewsroomComponent.UnwriteableHandler unwriteableHandler;
    /** Storage removals and deliveries run here, one at a time, in submission order. */
    public final ExecutorService taskExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("NewsroomService"));
    private final Map<String, Registration<?>> registrations = new LinkedHashMap<>();
    private final PaperDelivery paperDelivery = new PaperDelivery(this);

    private static final class Registration<T> {
        final IInvestigator<T> investigator;
        final IProfileSerializer<T> serializer;
        final Class<T> type;

        Registration(IInvestigator<T> investigator, IProfileSerializer<T> serializer, Class<T> type) {
            this.investigator = investigator;
            this.serializer = serializer;
            this.type = type;
        }
    }

    public NewsroomService(Context context, NewsroomDatabase database, NewsroomComponent.UnwriteableHandler handler) {
        this.context = context;
        this.database = database;
        this.unwriteableHandler = handler;
    }

    public synchronized <T> void registerInvestigator(String scheme, IInvestigator<T> investigator,
            IProfileSerializer<T> serializer, Class<T> type) {
        registrations.put(scheme, new Registration<>(investigator, serializer, type));
    }

    /** Subscribes the listener to every scheme that reports this profile class. */
    public synchronized <T> void registerPaperDeliveryListener(PaperDeliveryListener<T> listener, Class<T> type) {
        for (Map.Entry<String, Registration<?>> entry : registrations.entrySet()) {
            if (entry.getValue().type == type) {
                paperDelivery.listeners.listenersByScheme.computeIfAbsent(entry.getKey(), k -> new ArrayList<>())
                        .add(listener);
            }
        }
    }

    @Override
    public synchronized boolean allowsProfileClassForScheme(String scheme, Class<?> type) {
        Registration<?> registration = registrations.get(scheme);
        return registration != null && registration.type == type;
    }

    /** Starts a run of every registered investigator. */
    public synchronized void start() {
        for (String scheme : registrations.keySet()) {
            investigate(scheme, false);
        }
    }

    /** Starts a run of the scheme's investigator over its stored profiles; refresh asks for a full re-read. */
    public void investigate(String scheme, boolean refresh) {
        taskExecutor.submit(() -> run(scheme, refresh));
    }

    private <T> void run(String scheme, boolean refresh) {
        @SuppressWarnings("unchecked")
        Registration<T> registration = (Registration<T>) registrations.get(scheme);
        HashMap<URI, T> stored = new HashMap<>();
        for (CaseFile caseFile : database.findAllByScheme(scheme)) {
            try {
                stored.put(URI.create(caseFile.uri), registration.serializer.deserialize(caseFile.profile));
            } catch (IProfileSerializer.SerializationException | IllegalArgumentException e) {
                LOG.warn("[Newsroom] dropping unreadable profile of scheme {}", scheme, e);
                database.remove(URI.create(caseFile.uri));
            }
        }
        InvestigationCallback callback = new InvestigationCallback(registration);
        if (refresh) {
            registration.investigator.refresh(stored, callback);
        } else {
            registration.investigator.investigate(stored, callback);
        }
    }

    @Override
    public synchronized void close() {
        for (Registration<?> registration : registrations.values()) {
            registration.investigator.close();
        }
        taskExecutor.submit(paperDelivery::close);
        taskExecutor.shutdown();
    }

    /**
     * The sink of one investigator run: stores each published profile and, at completion, delivers
     * those profiles to the scheme's listeners.
     */
    public class ProfileCallback implements ProfileSink<Object> {
        public final NewsroomService service = NewsroomService.this;
        private final Registration<?> registration;
        private final Map<URI, Object> published = new LinkedHashMap<>();

        ProfileCallback(Registration<?> registration) {
            this.registration = registration;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void publish(URI uri, Object profile) {
            try {
                byte[] bytes = ((IProfileSerializer<Object>) registration.serializer).serialize(profile);
                database.save(new CaseFile(null, uri.toString(), bytes));
            } catch (SQLException e) {
                unwriteableHandler.onUnwriteable(e);
            }
            synchronized (published) {
                published.put(uri, profile);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public void complete(String scheme) {
            Map<URI, Object> summaries;
            synchronized (published) {
                summaries = new LinkedHashMap<>(published);
                published.clear();
            }
            taskExecutor.submit(() -> paperDelivery.publish(scheme, summaries, (Class<Object>) registration.type));
        }
    }

    /** The sink as the APK investigator calls it. */
    public class InvestigationCallback extends ProfileCallback {
        InvestigationCallback(Registration<?> registration) {
            super(registration);
        }

        public void storeProfile(URI uri, Object profile) {
            publish(uri, profile);
        }

        public void removeProfile(URI uri) {
            taskExecutor.submit(new RemoveUriTask(uri));
        }

        public void onInvestigationComplete(String scheme) {
            complete(scheme);
        }
    }

    /** Drops the stored profile of a URI that no longer exists. */
    public class RemoveUriTask implements Runnable {
        private final URI uri;

        public RemoveUriTask(URI uri) {
            this.uri = uri;
        }

        @Override
        public void run() {
            try {
                database.remove(uri);
            } catch (SQLException e) {
                unwriteableHandler.onUnwriteable(e);
            }
        }
    }
}
