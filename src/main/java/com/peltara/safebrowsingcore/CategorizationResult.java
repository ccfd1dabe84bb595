package com.peltara.safebrowsingcore;

import java.util.List;

/** The result of a raw categorisation: category ids, the URL to show and cache, cascading and reputation. */
public class CategorizationResult {
    private final List<Long> categories;
    private final String cacheUrl;
    private final boolean cascade;
    private final Double reputation;
    private String customerDenyListFeedGuid;

    public CategorizationResult(List<Long> categories, String cacheUrl, boolean cascade, Double reputation) {
        this.categories = categories;
        this.cacheUrl = cacheUrl;
        this.cascade = cascade;
        this.reputation = reputation;
    }

    public List<Long> getCategories() {
        return categories;
    }

    public String getCacheUrl() {
        return cacheUrl;
    }

    public boolean getCascade() {
        return cascade;
    }

    public Double getReputation() {
        return reputation;
    }

    public String getCustomerDenyListFeedGuid() {
        return customerDenyListFeedGuid;
    }
}
