package com.peltara.restclient.internal.okhttp;

import com.peltara.restclient.LookoutRestException;
import com.peltara.restclient.LookoutRestResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Reads an OkHttp response fully into a LookoutRestResponse and closes it; a failed read is a
 * LookoutRestException. A header sent several
 * times keeps its last value.
 */
public class RestResponseConverter {

    public LookoutRestResponse toLookoutRestResponse(Response response, String tag) throws LookoutRestException {
        try {
            ResponseBody body = response.body();
            Map<String, String> headers = new HashMap<>();
            for (String name : response.headers().names()) {
                headers.put(name, response.header(name));
            }
            return new LookoutRestResponse(body == null ? null : body.bytes(), response.code(), headers);
        } catch (IOException e) {
            throw new LookoutRestException("Unable to read the answer of " + tag, e);
        } finally {
            response.close();
        }
    }
}
