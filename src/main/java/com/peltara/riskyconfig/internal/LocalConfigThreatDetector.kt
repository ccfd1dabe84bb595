/*
 * Keeps locally detected configuration threats in the threat store in step with the device's
 * current settings. A caller passes a classification, whether that risk is present now, and the
 * list of active threats. updateThreatState finds a matching entry in that list and then either
 * adds a new record or resolves the stored one. The listener is told after each store change. The
 * list is only read, so one list loaded beforehand can serve several calls.
 */
package com.peltara.riskyconfig.internal

import com.peltara.androidcommons.util.UuidUtils
import com.peltara.change.events.threat.Classification
import com.peltara.riskyconfig.RiskyConfigListener
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory
import com.peltara.threatcore.IThreatData
import com.peltara.threatcore.IThreatDataStore
import com.peltara.threatcore.L4eThreat
import com.peltara.threatcore.ThreatLoader
import com.peltara.threatcore.model.ConfigThreatData
import java.util.Date

/**
 * LocalConfigThreatDetector is responsible for checking and updating device config risks in the device's local store
 */
class LocalConfigThreatDetector(
    val threatLoader: ThreatLoader,
    val threatDataStore: IThreatDataStore,
    val listener: RiskyConfigListener,
    val uuidUtils: UuidUtils,
    val logger: Logger
) {

    /**
     * Whether the risk for a classification is present now (ACTIVE) or no longer present
     * (RESOLVED).
     */
    enum class ThreatState {
        ACTIVE,
        RESOLVED

    }

    /**
     * Convenience constructor that supplies a new UuidUtils and a logger named after this class.
     */
    constructor(threatLoader: ThreatLoader,
                threatDataStore: IThreatDataStore,
                riskyConfigListener: RiskyConfigListener) :
            this(threatLoader,
                threatDataStore,
                riskyConfigListener,
                UuidUtils(),
                LoggerFactory.getLogger(LocalConfigThreatDetector::class.java)
            )

    fun updateThreatState(classification: Classification,
                          threatState: ThreatState,
                          threatList: List<IThreatData>) {
        // Every entry must be a ConfigThreatData, because map casts each one before the search.
        // Only the first entry with the same classification is used.
        val threat = threatList.map { it as ConfigThreatData }.firstOrNull {
            it.classification == classification
        }

        // ACTIVE with a match already in the list does nothing, so repeated runs never add
        // duplicates. RESOLVED with no match also does nothing.
        if(threatState == ThreatState.ACTIVE) {
            if(threat == null) {
                // The new record is stamped with the current time and a random UUID, and the
                // classification name fills two of its text fields. It is created as a local-scope
                // NOTIFY action with the literal "medium".
                val configThreat = ConfigThreatData(classification.name,
                    Date(System.currentTimeMillis()),
                    false,
                    null,null, uuidUtils.randomUuid, classification.name,
                    null, L4eThreat.ActionType.NOTIFY.numberVal,
                    IThreatData.DetectionScope.LOCAL.value,
                    "medium");
                threatDataStore.addConfigThreat(configThreat)
                listener.onThreatStateChanged(configThreat)
            }
        } else {
            if(threat != null) {
                // The listener hears of a resolution only if the store reports success. It then
                // gets the record re-read by URI rather than the list entry, and a null re-read is
                // dropped.
                if(threatDataStore.resolveConfigThreat(threat.uri)) {
                    threatLoader.getThreatDataByUri(threat.uri).let {
                        if (it != null) {
                            listener.onThreatStateChanged(it)
                        }
                    }
                }
            }
        }
    }
}
