/*
 * Fallback resolver: every category id maps to URLCategory.DEFAULT_ID, and no URL is ever reported
 * as blacklisted, whatever the input.
 */
package com.peltara.sdkcoresecurity.internal

import com.peltara.safebrowsingcore.BlacklistedURLCategory
import com.peltara.safebrowsingcore.URLCategoriesResolver
import com.peltara.safebrowsingcore.URLCategory

class DefaultUrlCategoriesResolver : URLCategoriesResolver {

    override fun getUrlCategory(categoryId: Long): URLCategory {
        return URLCategory.DEFAULT_ID
    }

    override fun getBlacklistedUrlCategory(url: String?): BlacklistedURLCategory? {
        return null
    }
}
