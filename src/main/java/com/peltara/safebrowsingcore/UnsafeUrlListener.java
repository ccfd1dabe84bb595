package com.peltara.safebrowsingcore;


public interface UnsafeUrlListener {
    void onUnsafeUrlDetected(CategorizedUrl categorizedUrl);
}
