package com.peltara.identityprotectionhostedcore.internal

/**
 * Kind of the secondary value sent with a piece of user information.
 */
enum class AssociatedInformationType {
    CountryCode,
    NumericCountryCode,
    MedicalProviderName,
    BankRoutingNumber,
    SocialMediaType
}
