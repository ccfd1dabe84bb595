package com.peltara.policymanager.internal;

import android.content.Context;

import com.peltara.security.crypto.CryptoProvider;
import com.peltara.security.crypto.VerificationKeychainFactory;

/**
 * The crypto provider that unseals policy files.
 */
public final class CryptoProviders {
    private CryptoProviders() {
    }

    public static CryptoProvider get(Context context) {
        return new CryptoProvider(new VerificationKeychainFactory());
    }
}
