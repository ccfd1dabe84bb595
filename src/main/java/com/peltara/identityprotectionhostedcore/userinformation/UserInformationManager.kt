package com.peltara.identityprotectionhostedcore.userinformation

import com.peltara.identityprotectionhostedcore.IdProHostedCoreResultListener
import com.peltara.identityprotectionhostedcore.userinformation.model.SocialMediaService
import com.peltara.identityprotectionhostedcore.userinformation.model.UpdatedUserInformation
import com.peltara.identityprotectionhostedcore.userinformation.model.UserInformation

/**
 * The user information watched for breaches. Every call blocks and must not run on the main thread.
 */
interface UserInformationManager {
    fun addUserInformation(
        userInformationType: UserInformationType,
        userInformation: String,
        label: String?,
        resultListener: IdProHostedCoreResultListener<UpdatedUserInformation>
    )

    fun addUserInformationWithNormalizer(
        userInformationType: UserInformationType,
        userInformation: String,
        label: String?,
        isNormalized: Boolean,
        resultListener: IdProHostedCoreResultListener<UpdatedUserInformation>
    )

    fun addPassportInformation(
        passportNumber: String,
        passportCountry: String,
        label: String?,
        resultListener: IdProHostedCoreResultListener<UpdatedUserInformation>
    )

    fun addNationalIdentityInformation(
        nationalIdentityNumber: String,
        countryCode: String,
        label: String?,
        resultListener: IdProHostedCoreResultListener<UpdatedUserInformation>
    )

    fun addPhoneNumberInformation(
        phoneNumber: String,
        countryCode: String,
        label: String?,
        resultListener: IdProHostedCoreResultListener<UpdatedUserInformation>
    )

    fun addMedicalInformation(
        medicalId: String,
        providerName: String?,
        label: String?,
        resultListener: IdProHostedCoreResultListener<UpdatedUserInformation>
    )

    fun addBankAccountInformation(
        accountNumber: String,
        routingNumber: String?,
        label: String?,
        resultListener: IdProHostedCoreResultListener<UpdatedUserInformation>
    )

    fun addSocialMediaInformation(
        userName: String,
        socialMediaService: SocialMediaService,
        label: String?,
        resultListener: IdProHostedCoreResultListener<UpdatedUserInformation>
    )

    fun fetchUserProfile(resultListener: IdProHostedCoreResultListener<UserInformation>)

    fun remove(userInformationGuid: String, resultListener: IdProHostedCoreResultListener<UpdatedUserInformation>)

    fun updateLabel(
        userInformationGuid: String,
        label: String?,
        resultListener: IdProHostedCoreResultListener<UpdatedUserInformation>
    )

    fun removeAll(resultListener: IdProHostedCoreResultListener<UserInformation>)
}
