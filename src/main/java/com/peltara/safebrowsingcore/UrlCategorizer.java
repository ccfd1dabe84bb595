package com.peltara.safebrowsingcore;

import com.peltara.pcp.UrlCategorizationResponse;

public interface UrlCategorizer {
    UrlCategorizationResponse categorize(String url) throws SafeBrowsingException;

    void reset();
}
