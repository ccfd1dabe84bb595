/*
 * Times each network-level request passing through the OkHttp chain and reports the duration in
 * seconds to the stats store, if one is present.
 */
package com.peltara.safebrowsingcore.doh

import com.peltara.androidcommons.wrappers.SystemWrapper
import com.peltara.safebrowsingcore.CategorizationMetrics
import com.peltara.safebrowsingcore.internal.SafeBrowsingStatsStore
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class TimingInterceptor constructor(private val systemWrapper: SystemWrapper, metrics: SafeBrowsingStatsStore?) : Interceptor {
    private val metrics: CategorizationMetrics? = metrics

    override fun intercept(chain: Interceptor.Chain): Response {
        val request: Request = chain.request()
        val startCallMillis: Long = systemWrapper.currentTimeMillis()
        val response: Response = chain.proceed(request)
        // Measured up to chain.proceed's return, which excludes any later reading of the body. For
        // example, 340 ms is recorded as 0.34.
        val elapsed = (systemWrapper.currentTimeMillis() - startCallMillis).toFloat() / 1000
        metrics?.recordRequestDuration(elapsed)
        return response
    }
}
