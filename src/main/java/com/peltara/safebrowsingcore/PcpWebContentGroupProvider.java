package com.peltara.safebrowsingcore;


public interface PcpWebContentGroupProvider {
    boolean isGroupEnabled();
}
