package com.peltara.identityprotectionhostedcore

/**
 * Receives exactly one of the two callbacks for each call.
 */
interface IdProHostedCoreResultListener<T> {
    fun onSuccess(result: T)

    fun onFailure(error: IdProHostedCoreError?)
}
