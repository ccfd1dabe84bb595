/*
 * Holds the breached profile data of one alert as ten lists of BreachAlertInfo, one per asset
 * type. The nested Builder lets a caller set only the lists it has, and any list left unset is
 * built as an empty list.
 */
package com.peltara.identityprotectionhostedcore.breach

/**
 * Profile data exposed in a breach, grouped by asset type.
 */
class BreachUserProfile(
    val emailAddresses: List<BreachAlertInfo>,
    val phoneNumbers: List<BreachAlertInfo>,
    val medicalIds: List<BreachAlertInfo>,
    val nationalIds: List<BreachAlertInfo>,
    val driversLicenses: List<BreachAlertInfo>,
    val bankAccounts: List<BreachAlertInfo>,
    val creditCards: List<BreachAlertInfo>,
    val userAccounts: List<BreachAlertInfo>,
    val passportAccounts: List<BreachAlertInfo>,
    val socialMediaAccounts: List<BreachAlertInfo>
) {

    /**
     * Each Builder starts every property with its own new empty list; assigning a property
     * replaces that list rather than appending to it.
     */
    class Builder {
        var emailAddresses: List<BreachAlertInfo> = mutableListOf()
        var phoneNumbers: List<BreachAlertInfo> = mutableListOf()
        var medicalIds: List<BreachAlertInfo> = mutableListOf()
        var nationalIds: List<BreachAlertInfo> = mutableListOf()
        var driversLicenses: List<BreachAlertInfo> = mutableListOf()
        var bankAccounts: List<BreachAlertInfo> = mutableListOf()
        var creditCards: List<BreachAlertInfo> = mutableListOf()
        var userAccounts: List<BreachAlertInfo> = mutableListOf()
        var passportAccounts: List<BreachAlertInfo> = mutableListOf()
        var socialMediaAccounts: List<BreachAlertInfo> = mutableListOf()

        /**
         * The current lists are handed over as they are, so mutating a list after build(), or
         * calling build() twice, leaves profiles sharing that same list.
         */
        fun build(): BreachUserProfile = BreachUserProfile(emailAddresses = emailAddresses,
            phoneNumbers = phoneNumbers,
            medicalIds = medicalIds,
            nationalIds = nationalIds,
            driversLicenses = driversLicenses,
            bankAccounts = bankAccounts,
            creditCards = creditCards,
            userAccounts = userAccounts,
            passportAccounts = passportAccounts,
            socialMediaAccounts = socialMediaAccounts)
    }
}
