package com.peltara.restclient.internal.okhttp;

import com.peltara.restclient.HttpMethod;
import com.peltara.restclient.LookoutRestRequest;

import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Turns a LookoutRestRequest into an OkHttp request: base URL plus path, params as query
 * parameters, headers, and the body with its content type (GET and DELETE send no body).
 */
public class RestRequestConverter {

    public Request toOkHttpRequest(LookoutRestRequest request) {
        String path = request.getPath() == null ? "" : request.getPath();
        HttpUrl url = HttpUrl.parse(request.getBaseUrl() + path);
        if (url == null) {
            throw new IllegalArgumentException("Unable to parse url of " + request.getServiceName());
        }
        HttpUrl.Builder urlBuilder = url.newBuilder();
        for (Map.Entry<String, String> param : request.getParams().entrySet()) {
            urlBuilder.addQueryParameter(param.getKey(), param.getValue());
        }

        Request.Builder builder = new Request.Builder().url(urlBuilder.build());
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        if (!request.shouldCache()) {
            builder.cacheControl(CacheControl.FORCE_NETWORK);
        }

        HttpMethod method = request.getHttpMethod();
        RequestBody body = null;
        if (method != HttpMethod.GET && method != HttpMethod.DELETE) {
            body = RequestBody.create(request.getBody(), MediaType.parse(request.getContentType().getContentType()));
        }
        builder.method(method.name(), body);
        return builder.build();
    }
}
