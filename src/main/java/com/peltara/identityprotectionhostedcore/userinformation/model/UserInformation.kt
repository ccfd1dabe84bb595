/*
 * Holds a user's information as one list of UserInformationData per category, from email addresses
 * to social media accounts. The constructor is internal, so code outside the module builds
 * instances through Builder. Set the wanted list properties, then call build, which passes them in
 * the same order to the constructor.
 */
package com.peltara.identityprotectionhostedcore.userinformation.model

class UserInformation internal constructor(
    val emailAddresses: List<UserInformationData>,
    val phoneNumbers: List<UserInformationData>,
    val medicalIds: List<UserInformationData>,
    val nationalIds: List<UserInformationData>,
    val driversLicenses: List<UserInformationData>,
    val bankAccounts: List<UserInformationData>,
    val creditCards: List<UserInformationData>,
    val userAccounts: List<UserInformationData>,
    val passportAccounts: List<UserInformationData>,
    val socialMediaAccounts: List<UserInformationData>
) {

    class Builder {

        /**
         * Each category starts as a new empty list per Builder, so a category that is never set
         * comes out empty rather than null.
         */
        var emailAddresses: List<UserInformationData> = mutableListOf()
        var phoneNumbers: List<UserInformationData> = mutableListOf()
        var medicalIds: List<UserInformationData> = mutableListOf()
        var nationalIds: List<UserInformationData> = mutableListOf()
        var driversLicenses: List<UserInformationData> = mutableListOf()
        var bankAccounts: List<UserInformationData> = mutableListOf()
        var creditCards: List<UserInformationData> = mutableListOf()
        var userAccounts: List<UserInformationData> = mutableListOf()
        var passportAccounts: List<UserInformationData> = mutableListOf()
        var socialMediaAccounts: List<UserInformationData> = mutableListOf()

        /**
         * build passes list references, not copies, so a MutableList assigned to a property and
         * changed later also changes every UserInformation already built from it.
         */
        fun build(): UserInformation {
            return UserInformation(
                emailAddresses,
                phoneNumbers,
                medicalIds,
                nationalIds,
                driversLicenses,
                bankAccounts,
                creditCards,
                userAccounts,
                passportAccounts,
                socialMediaAccounts
            )
        }
    }
}
