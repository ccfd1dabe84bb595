package com.peltara.safebrowsingcore.internal.doh.okhttp

import kotlinx.coroutines.CoroutineScope

/**
 * The coroutine body of one RTT probe round: the listener's probes run in the launching scope.
 */
@Suppress("FunctionName")
fun DohRttProbe(listener: DohRttListener): suspend CoroutineScope.() -> Unit = { with(listener) { runProbe() } }
