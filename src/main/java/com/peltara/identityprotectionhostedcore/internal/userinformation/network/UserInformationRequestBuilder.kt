package com.peltara.identityprotectionhostedcore.internal.userinformation.network

import com.google.gson.Gson

internal class UserInformationRequestBuilder(private val gson: Gson) {

    /**
     * The JSON body as UTF-8 bytes.
     */
    fun serialize(body: UserInformationRequestBody): ByteArray = gson.toJson(body).toByteArray()
}
