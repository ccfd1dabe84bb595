package com.peltara.safebrowsingcore;

import com.peltara.net.UrlEvent;

public interface SafeBrowsingWhitelistProvider {
    boolean whitelistedToProceed(UrlEvent urlEvent);
}
