package com.peltara.identityprotectionhostedcore.breach

enum class BreachAlertStatus {
    NEW,
    READ
}
