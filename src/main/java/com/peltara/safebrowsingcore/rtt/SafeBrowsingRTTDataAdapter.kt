/*
 * Wraps an RTTDao so callers reach the stored RTT probe records through one holder object.
 */
package com.peltara.safebrowsingcore.rtt

import com.peltara.androidcommons.AndroidCommonsComponent
import com.peltara.commonplatform.Components
import com.peltara.safebrowsingcore.internal.doh.rtt.db.RTTDao
import com.peltara.safebrowsingcore.internal.doh.rtt.db.RTTDatabaseHolder

internal class SafeBrowsingRTTDataAdapter(val rttDao: RTTDao) {

    /**
     * The default constructor opens the database via RTTDatabaseHolder, using the context from
     * AndroidCommonsComponent.
     */
    constructor() : this(
        RTTDatabaseHolder.accessor.getDatabase(Components.from(AndroidCommonsComponent::class.java).context()).rttDao()
    )

}
