package com.peltara.androidcrypt.factories;

/**
 * Security provider source of {@link com.peltara.androidcrypt.AndroidCrypt}; it holds no state.
 */
public class ProviderFactory {
}
