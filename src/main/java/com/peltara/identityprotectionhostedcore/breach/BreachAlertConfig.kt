package com.peltara.identityprotectionhostedcore.breach

/**
 * Configuration of the breach service.
 *
 * @property serviceName the discovery name of the breach service
 * @property headers extra headers sent with every breach request
 */
class BreachAlertConfig @JvmOverloads constructor(
    val serviceName: String,
    private val headers: Map<String, String> = emptyMap()
) {
    fun headerNameValuePairs(): Map<String, String> = headers
}
