package com.peltara.safebrowsingcore;


public interface URLCategoriesResolver {
    URLCategory getUrlCategory(Long categoryId);

    BlacklistedURLCategory getBlacklistedUrlCategory(String url);
}
