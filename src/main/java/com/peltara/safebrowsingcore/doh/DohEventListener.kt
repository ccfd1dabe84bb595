/*
 * Sends DNS queries over HTTPS with OkHttp and records call timings into the safe-browsing stats.
 * sendQuery builds a POST with the raw DNS message, creates the client on first use under this
 * instance's lock, and enqueues the call with a DohResponseCallback. That callback hands results
 * to dnsResponseListener. The client's event-listener factory makes a new DohEventListener for
 * each call, stamped at creation so callEnd can report the call duration. TimingInterceptor, added
 * as a network interceptor, separately times each network request.
 */
package com.peltara.safebrowsingcore.doh

import com.peltara.androidcommons.AndroidCommonsComponent
import com.peltara.androidcommons.factory.SingletonHolderWithoutArgs
import com.peltara.androidcommons.wrappers.SystemWrapper
import com.peltara.commonplatform.Components
import com.peltara.safebrowsingcore.CategorizationMetrics
import com.peltara.safebrowsingcore.dotinterop.DnsResponseListener
import com.peltara.safebrowsingcore.internal.SafeBrowsingStatsStore
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class DohEventListener(
    private val systemWrapper: SystemWrapper,
    metrics: SafeBrowsingStatsStore?,
    private val requestInterceptor: TimingInterceptor,
) : EventListener() {
    private val metrics: CategorizationMetrics? = metrics
    private var startTimeMillis: Long = 0

    companion object {
        /**
         * Process-wide default instance, built with the no-argument constructor.
         */
        private val holder = object : SingletonHolderWithoutArgs<DohEventListener>({ DohEventListener() }) {}
        internal val logger: Logger = LoggerFactory.getLogger(DohEventListener::class.java)

        /**
         * Factory that creates unique DohEventListener instances per call,
         * each timed from its creation.
         */
        private val listenerFactory: EventListener.Factory = object : EventListener.Factory {
            val count = AtomicLong(1)
            override fun create(call: Call): EventListener {
                count.getAndIncrement()
                // Each OkHttp call gets a fresh listener whose start time is taken when the call
                // creates it.
                return DohEventListener(0)
            }
        }
    }

    /**
     * Wires the default SystemWrapper and stats store, plus a TimingInterceptor that reports into
     * the same store.
     */
    constructor() : this(
        Components.from(AndroidCommonsComponent::class.java).systemWrapper(),
        SafeBrowsingStatsStore.getInstance(),
        TimingInterceptor(
            Components.from(AndroidCommonsComponent::class.java).systemWrapper(),
            SafeBrowsingStatsStore.getInstance()
        )
    )

    // Listener for a single call; the call duration is measured from here.
    constructor(callId: Int) : this() {
        startTimeMillis = systemWrapper.currentTimeMillis()
    }

    @Volatile
    internal var client: OkHttpClient? = null

    @Volatile
    private var lastConnection: Connection? = null
    /**
     * Must be assigned before sendQuery; otherwise the response callback throws when it reads this
     * property.
     */
    internal lateinit var dnsResponseListener : WeakReference<DnsResponseListener>



    override fun callEnd(call: Call) {
        // Converts millis to seconds, so 1250 ms is recorded as 1.25.
        val elapsedMillis = systemWrapper.currentTimeMillis() - startTimeMillis
        val elapsed = elapsedMillis.toFloat() / 1000
        metrics?.recordCallDuration(elapsed)
    }

    // Logs fields of the client and of a newly acquired connection.
    override fun connectionAcquired(call: Call, connection: Connection) {
        // Logs only when this listener sees a different connection than the last one it logged, so
        // repeated acquisitions of a pooled connection stay quiet.
        if (lastConnection != connection) {
            lastConnection = connection
            val dohClient = getClient()
            logger.debug(
                "{} Connection acquired. maxRequestsPerHost: {} Protocol used: {}, tlsVersion: {}, cipherSuite: {}",
                "[DoH]",
                dohClient?.dispatcher?.maxRequestsPerHost,
                connection.protocol(),
                connection.handshake()?.tlsVersion,
                connection.handshake()?.cipherSuite
            )
        }
        super.connectionAcquired(call, connection)
    }

    // Returns the shared client, creating it on first use.
    private fun getClient(): OkHttpClient? = synchronized(this) {
        if (client == null) {
            logger.debug("{} created OkHttpClient", "[DoH]")
            // Call and connect timeouts of 1.5 seconds, so a slow resolver fails the call through
            // onFailure rather than hanging.
            val timeoutMs = 1500
            OkHttpClient()
                .newBuilder()
                .eventListenerFactory(listenerFactory)
                .addNetworkInterceptor(requestInterceptor)
                .callTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
                .connectTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
                .build()
                .also {
                    // Raises the dispatcher's per-host limit above OkHttp's default of 5, since
                    // every query goes to the same DoH host.
                    it.dispatcher.maxRequestsPerHost = 20
                    client = it
                }
        }
        client
    }

    /**
     * Send a DNS query via DOH.
     * Responses will be passed to [dnsResponseListener] on a different thread.
     * The http client is created on first use with call and connect timeouts of 1.5 seconds.
     * A request is created with content-type "application/dns-message" with the query passed.
     *
     * @param dohUrl String: DOH url
     * @param query ByteArray: DNS query in network byte form
     */
    fun sendQuery(dohUrl: String, query: ByteArray) {

        logger.debug(
            "{} sendQuery: {}",
            "[DoH]",
            dohUrl
        )

        val mediaType = "application/dns-message".toMediaType()

        // The body covers the whole query array, from offset 0 to its full length.
        val body: RequestBody = query.toRequestBody(mediaType, 0, query.size)
        val request: Request = Request.Builder()
            .url(dohUrl)
            .addHeader("content-type", "application/dns-message")
            .addHeader("content-length", "" + query.size)
            .post(body)
            .build()

        // Takes the same lock as getClient, so concurrent first queries build only one client and
        // later ones reuse it.
        val dohClient = synchronized(this) {
            if (client == null) {
                logger.debug("{} created OkHttpClient", "[DoH]")
                return@synchronized OkHttpClient()
                    .newBuilder().eventListenerFactory(listenerFactory).addNetworkInterceptor(requestInterceptor).apply {
                        val timeoutMs = 1500
                        callTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
                        connectTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
                    }
                    .build().also {
                        it.dispatcher.maxRequestsPerHost = 20
                        client = it
                    }
            }
            return@synchronized client
        }
        dohClient ?: return

        // Asynchronous: this returns at once, and the callback runs on an OkHttp dispatcher thread
        // and reaches the listener through this instance.
        dohClient.newCall(request).enqueue(DohResponseCallback(this))
    }
}
