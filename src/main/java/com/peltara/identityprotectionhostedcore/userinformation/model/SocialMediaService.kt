package com.peltara.identityprotectionhostedcore.userinformation.model

/**
 * Social media service of an account; its name is sent with the user name.
 */
enum class SocialMediaService {
    Facebook,
    Instagram,
    LinkedIn,
    Twitter
}
