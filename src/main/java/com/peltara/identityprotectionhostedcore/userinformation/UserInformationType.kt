package com.peltara.identityprotectionhostedcore.userinformation

/**
 * Kinds of user information the service keeps.
 */
enum class UserInformationType {
    EmailAddress,
    Username,
    PassportInfo,
    NationalInfo,
    PhoneNumber,
    MedicalInfo,
    BankInfo,
    CreditCard,
    DriversLicense,
    SocialMediaInfo,
    Unknown
}
