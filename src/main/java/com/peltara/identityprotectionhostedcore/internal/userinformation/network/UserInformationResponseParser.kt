/*
 * Turns user information HTTP responses into model objects. Raw bytes are decoded to a string and
 * read with Gson, status codes are checked against the request method, and update responses are
 * reshaped into UpdatedUserInformation.
 */
package com.peltara.identityprotectionhostedcore.internal.userinformation.network

import com.google.gson.Gson
import com.peltara.identityprotectionhostedcore.userinformation.UserInformationType
import com.peltara.identityprotectionhostedcore.userinformation.model.UpdatedUserInformation
import com.peltara.identityprotectionhostedcore.userinformation.model.UpdatedUserInformationData
import com.peltara.identityprotectionhostedcore.userinformation.model.UserInformation
import com.peltara.restclient.HttpMethod
import java.net.HttpURLConnection

internal object UserInformationResponseParser {

    fun toUpdatedUserInformation(
        updateUserInformationResponse: UpdateUserInformationResponse,
        userInfoType: UserInformationType,
    ): UpdatedUserInformation {
        // The result always carries a UserInformation built with no fields set; only the updated
        // data list reflects the response.
        val userInformation = UserInformation.Builder().build()

        val updatedUserInformationDataResponses =
            updateUserInformationResponse.updatedUserInformationData

        // without updated data in the response, only the requested type is reported
        val updatedUserInformationData =
            if (updatedUserInformationDataResponses.isNullOrEmpty()) {
                listOf(UpdatedUserInformationData(userInformationType = userInfoType))
            } else {
                // Each response entry keeps its own type and guid, so one update can report
                // several types.
                updatedUserInformationDataResponses.map {
                    UpdatedUserInformationData(
                        userInformationType = it.userInformationType,
                        userInformationGuid = it.userInformationGuid,
                    )
                }
            }

        val updatedUserInformation =
            UpdatedUserInformation(
                userInformation = userInformation,
                updatedUserInformationData = updatedUserInformationData,
            )
        return updatedUserInformation
    }

    fun parseUpdateUserInformationResponse(
        responseBytes: ByteArray,
    ): UpdateUserInformationResponse {
        val gson = Gson()
        // String(bytes) decodes with the platform default charset.
        val json = String(responseBytes)
        return gson.fromJson(json, UpdateUserInformationResponse::class.java)
    }

    fun isExpectedStatus(statusCode: Int, httpRequestMethod: HttpMethod): Boolean {
        // A 200 passes for every method, while a 204 passes only for DELETE, so a 204 on any other
        // method returns false.
        return if (statusCode == HttpURLConnection.HTTP_OK) {
            true
        } else if (httpRequestMethod == HttpMethod.DELETE) {
            statusCode == HttpURLConnection.HTTP_NO_CONTENT
        } else {
            false
        }
    }

    fun parseUserInformationFetchResponse(
        responseBytes: ByteArray,
    ): UserInformationFetchResponse {
        // A new Gson instance is built on each call, as in parseUpdateUserInformationResponse.
        val gson = Gson()
        val json = String(responseBytes)
        return gson.fromJson(json, UserInformationFetchResponse::class.java)
    }
}
