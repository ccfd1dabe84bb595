/*
 * Checks user information strings against character-class regexes, a 1 to 255 length limit and
 * UTF-8 encodability. Each check is a standalone function on one object, which also exposes shared
 * inclusive length ranges.
 */
package com.peltara.identityprotectionhostedcore.internal.userinformation

import com.peltara.androidcommons.util.LookoutCharsets
import java.io.UnsupportedEncodingException
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

internal object UserInfoValidator {

    private val generalLengthRange = IntRange(1, 255)

    val byteValueRange = IntRange(0, 255)

    val shortLengthRange = IntRange(4, 16)

    val mediumLengthRange = IntRange(8, 20)

    val longLengthRange = IntRange(1, 30)

    val nameLengthRange = IntRange(1, 20)

    fun isAlphanumeric(value: String) =
        try {
            // \p{L} and \p{N} are Unicode classes, so letters and digits from any script pass; the
            // + and the anchors make an empty string fail.
            Pattern.matches("^([\\p{L}\\p{N}]+)$", value)
        } catch (ignored: PatternSyntaxException) {
            true
        }

    fun isAlphanumericWithSpaces(value: String) =
        try {
            Pattern.matches("^([\\p{L}\\p{N}\\p{Space}]+)$", value)
        } catch (ignored: PatternSyntaxException) {
            true
        }

    fun isAlphanumericWithHyphens(value: String) =
        try {
            Pattern.matches("^([\\p{L}\\p{N}\\-]+)$", value)
        } catch (ignored: PatternSyntaxException) {
            true
        }

    fun isAlphanumericWithWildcardsAndHyphens(value: String) =
        try {
            Pattern.matches("^([\\p{L}\\p{N}*\\-]+)$", value)
        } catch (ignored: PatternSyntaxException) {
            true
        }

    fun isAlphabetic(value: String) =
        try {
            // Unlike the other checks, this one passes only ASCII letters, so "é" fails here
            // although isAlphanumeric accepts it.
            Pattern.matches("^([a-zA-Z]+)$", value)
        } catch (ignored: PatternSyntaxException) {
            true
        }

    @JvmStatic
    fun isNumeric(value: String) =
        try {
            // \p{N} covers any Unicode number character, not only 0 to 9.
            Pattern.matches("^(\\p{N}+)$", value)
        } catch (ignored: PatternSyntaxException) {
            true
        }

    @SuppressWarnings("EmptyCatchBlock")
    fun isValidUtf8(value: String) =
        try {
            value.toByteArray(LookoutCharsets.UTF_8)
            true
        } catch (ignored: UnsupportedEncodingException) {
            false
        }

    fun isValidLength(value: String): Boolean {
        // String.length counts UTF-16 units, and both bounds are inclusive: length 0 gives false,
        // 255 gives true and 256 gives false.
        val valueLength = value.length
        return valueLength <= generalLengthRange.last && generalLengthRange.first <= valueLength
    }

    fun hasNoWhitespace(value: String) =
        try {
            // \S rejects every whitespace character, including tabs and line breaks, not only
            // spaces; the empty string also fails.
            Pattern.matches("^([\\S]+)$", value)
        } catch (ignored: PatternSyntaxException) {
            true
        }
}
