package com.peltara.safebrowsingcore;


public interface BlockingProvider {
    boolean shouldBlock(String host);
}
