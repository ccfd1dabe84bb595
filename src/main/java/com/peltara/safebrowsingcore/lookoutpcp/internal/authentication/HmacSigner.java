/*
 * Signs a URL categorization request with HMAC-SHA256 over its serialized bytes and returns the
 * signature as a single line of Base64. Any failure during serialization, key decoding or signing
 * is rethrown unchanged through a generic helper, so callers see the original exception type
 * rather than a wrapper.
 */
package com.peltara.safebrowsingcore.lookoutpcp.internal.authentication;

import android.util.Base64;

import com.peltara.pcp.UrlCategorizationRequest;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HmacSigner {

    public static String sign(final UrlCategorizationRequest request) throws InvalidKeyException, NoSuchAlgorithmException {
        try {
            final byte[] serializedRequest = request.toByteArray();

            // No key string is set here
            final String hmacKeyString = null;
            final byte[] key = Base64.decode(hmacKeyString, Base64.NO_WRAP);

            final String hmac = "HmacSHA256";
            final Mac mac = Mac.getInstance(hmac);
            mac.init(new SecretKeySpec(key, hmac));

            // HMAC-SHA256 yields 32 bytes, which NO_WRAP Base64 turns into one 44-character line
            // ending in a single '=' pad.
            byte[] signature = mac.doFinal(serializedRequest);
            return Base64.encodeToString(signature, Base64.NO_WRAP);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /** Rethrows the given throwable unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
