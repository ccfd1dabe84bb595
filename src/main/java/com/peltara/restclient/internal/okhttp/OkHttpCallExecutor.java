package com.peltara.restclient.internal.okhttp;

import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs one call synchronously; the tag names the caller in the log.
 */
public class OkHttpCallExecutor {
    private static final Logger logger = LoggerFactory.getLogger(OkHttpCallExecutor.class);

    public Response execute(OkHttpClient client, Request request, String tag) throws IOException {
        Response response = client.newCall(request).execute();
        logger.debug("[{}] {} {} -> {}", tag, request.method(), request.url().encodedPath(), response.code());
        return response;
    }
}
