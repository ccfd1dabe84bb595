package com.peltara.identityprotectionhostedcore

/**
 * Failure handed to [IdProHostedCoreResultListener.onFailure].
 *
 * @property errorCode the HTTP status code, when the server answered
 * @property errorResponse the server's error body, when it could be parsed
 */
data class IdProHostedCoreError(
    val failureReason: IdProHostedCoreFailureReason = IdProHostedCoreFailureReason.SERVER_ERROR,
    val errorCode: Int? = null,
    val message: String? = null,
    val errorResponse: IdProHostedCoreErrorResponse? = null
)
