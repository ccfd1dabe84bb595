package com.peltara.safebrowsingcore;


public interface SafeBrowsingApplicationNameProvider {
    String getApplicationName();
}
