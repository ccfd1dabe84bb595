package com.peltara.identityprotectionhostedcore.internal.userinformation

/**
 * Only the ASCII space is removed; tabs, newlines and other whitespace stay.
 */
internal object UserInfoStringUtils {

    /**
     * This method takes a user information string and removes all spaces
     * @param value The value that needs to be processed
     * @return a [String] object containing no spaces
     */
    @JvmStatic
    fun removeSpaces(value: String) = value.replace(" ", "")
}
