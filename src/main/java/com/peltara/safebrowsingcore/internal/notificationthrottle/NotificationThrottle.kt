package com.peltara.safebrowsingcore.internal.notificationthrottle

/** Times at which users were last told of a URL. */
internal interface NotificationThrottle {
    fun insert(userData: UrlNotificationThrottleData?): Long

    fun getByUrl(url: String?): UrlNotificationThrottleData?
}
