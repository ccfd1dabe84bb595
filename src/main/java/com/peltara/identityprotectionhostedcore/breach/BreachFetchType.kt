package com.peltara.identityprotectionhostedcore.breach

enum class BreachFetchType {
    ALL_BREACHES,
    UNVIEWED_BREACHES
}
