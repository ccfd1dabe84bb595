package com.peltara.androidcommons.factory

/**
 * Holds one lazily created instance; a companion object extends it to give its class a singleton.
 */
open class SingletonHolderWithoutArgs<T>(private val creator: () -> T) {
    @Volatile
    private var instance: T? = null

    fun getInstance(): T = instance ?: synchronized(this) {
        instance ?: creator().also { instance = it }
    }
}
