package com.peltara.identityprotectionhostedcore

/**
 * Clears what the identity protection library keeps on the device.
 */
interface IdProHostedCoreStoredDataHelper {
    fun clearCaches()

    fun clearServiceTokens()
}
