package com.peltara.networksecurity.probing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an HTTP response: content type, body, base64 SHA-256 of the body bytes and the number of
 * https links in it.
 */
public final class ResponseParser {
    public static final Pattern HTTPS_LINK = Pattern.compile("https://", Pattern.CASE_INSENSITIVE);

    public static final class Result {
        public final String contentType;
        public final int numHttpsLinks;
        public final String contentHash;
        public final String body;

        public Result(String contentType, int numHttpsLinks, String contentHash, String body) {
            this.contentType = contentType;
            this.numHttpsLinks = numHttpsLinks;
            this.contentHash = contentHash;
            this.body = body;
        }
    }

    public Result parse(HttpURLConnection connection) throws IOException, NoSuchAlgorithmException {
        String contentType = connection.getContentType() != null ? connection.getContentType() : "";
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = stream.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
        }
        byte[] bytes = out.toByteArray();
        String body = new String(bytes, StandardCharsets.UTF_8);
        int links = 0;
        Matcher matcher = HTTPS_LINK.matcher(body);
        while (matcher.find()) {
            links++;
        }
        return new Result(contentType, links, CertUtils.sha256Base64(bytes), body);
    }
}
