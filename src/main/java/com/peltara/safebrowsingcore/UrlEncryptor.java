package com.peltara.safebrowsingcore;

import com.peltara.androidcommons.LookoutException;

public interface UrlEncryptor {
    String encrypt(String url) throws LookoutException;

    String decrypt(String encryptedUrl);
}
