package com.peltara.safebrowsingcore;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.peltara.bluffdale.messages.safe_browsing.URLDeviceResponse;
import com.peltara.bluffdale.messages.safe_browsing.URLReportingReason;

import java.io.IOException;
import java.util.List;

/** Gson adapters of the safe-browsing values: a CategorizedUrl as a JSON object of its fields. */
public final class SafeBrowsingTypeAdapterFactory implements TypeAdapterFactory {

    public static TypeAdapterFactory create() {
        return new SafeBrowsingTypeAdapterFactory();
    }

    /** The JSON form of a CategorizedUrl. */
    private static final class Fields {
        String url;
        long timestamp;
        String eventGuid;
        URLDeviceResponse response;
        URLReportingReason reason;
        List<Long> categories;
        String policyGuid;
        String userAgent;
        Long endUserNotificationTimeout;
        Double reputationScore;
        String customerDenyListFeedGuid;
        boolean cascading;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        if (!CategorizedUrl.class.isAssignableFrom(type.getRawType())) {
            return null;
        }
        TypeAdapter<Fields> fields = gson.getAdapter(Fields.class);
        return (TypeAdapter<T>) new TypeAdapter<CategorizedUrl>() {
            @Override
            public void write(JsonWriter out, CategorizedUrl value) throws IOException {
                if (value == null) {
                    out.nullValue();
                    return;
                }
                Fields f = new Fields();
                f.url = value.getUrl();
                f.timestamp = value.getTimestamp();
                f.eventGuid = value.getEventGuid();
                f.response = value.getResponse();
                f.reason = value.getReason();
                f.categories = value.getCategories();
                f.policyGuid = value.getPolicyGuid();
                f.userAgent = value.getUserAgent();
                f.endUserNotificationTimeout = value.getEndUserNotificationTimeout();
                f.reputationScore = value.getReputationScore();
                f.customerDenyListFeedGuid = value.getCustomerDenyListFeedGuid();
                f.cascading = value.isCascading();
                fields.write(out, f);
            }

            @Override
            public CategorizedUrl read(JsonReader in) throws IOException {
                Fields f = fields.read(in);
                return f == null ? null : CategorizedUrl.builder().url(f.url).timestamp(f.timestamp)
                        .eventGuid(f.eventGuid).response(f.response).reason(f.reason).categories(f.categories)
                        .policyGuid(f.policyGuid).userAgent(f.userAgent)
                        .endUserNotificationTimeout(f.endUserNotificationTimeout).reputationScore(f.reputationScore)
                        .customerDenyListFeedGuid(f.customerDenyListFeedGuid).cascading(f.cascading).build();
            }
        };
    }
}
