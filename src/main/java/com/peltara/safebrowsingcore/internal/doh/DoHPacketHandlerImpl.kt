/*
 * Intercepts DNS queries from the packet interface, answers blocked names at once, leaves
 * skiplisted names alone and resolves the rest over DNS-over-HTTPS on a single background thread.
 * register must run first: it creates the executors and installs the listener that feeds
 * handleQuery. resolveQuery stores a DnsTransaction in pendingRequests under the DNS id, then
 * sendDohRequest sends the payload through a lazily built DohEventListener. That listener reports
 * back through onDnsPacket, which matches the id, forwards the answer and records latency, or
 * through onFailure, which stores an error row. unregister removes the listener, stops both
 * executors and clears pendingRequests.
 */
package com.peltara.safebrowsingcore.internal.doh

import android.net.TrafficStats
import com.peltara.androidcommons.AndroidCommonsComponent
import com.peltara.androidcommons.wrappers.SystemWrapper
import com.peltara.bluffdale.messages.safe_browsing.URLDeviceResponse
import com.peltara.commonplatform.Components
import com.peltara.net.LuciInterface
import com.peltara.net.LuciInterfaceFactory
import com.peltara.net.Tuple
import com.peltara.net.listener.DnsPacketListener
import com.peltara.safebrowsingcore.BlockingProvider
import com.peltara.safebrowsingcore.CategorizedUrl
import com.peltara.safebrowsingcore.DohHelper
import com.peltara.safebrowsingcore.SafeBrowsingCoreComponent
import com.peltara.safebrowsingcore.SkiplistDomainsProvider
import com.peltara.safebrowsingcore.doh.DohEventListener
import com.peltara.safebrowsingcore.dotinterop.DnsResponseListener
import com.peltara.safebrowsingcore.dotinterop.dao.DnsCache
import com.peltara.safebrowsingcore.dotinterop.dao.DnsPacketInfo
import com.peltara.safebrowsingcore.dotinterop.dao.factory.DnsRecordFactory
import com.peltara.safebrowsingcore.dotinterop.dao.DnsTransaction
import com.peltara.safebrowsingcore.internal.SafeBrowsingStatistics
import com.peltara.safebrowsingcore.internal.SafeBrowsingStatsStore
import com.peltara.safebrowsingcore.lookoutpcp.internal.db.SafeBrowsingErrorModel
import com.peltara.safebrowsingcore.lookoutpcp.internal.db.SafeBrowsingErrorStore
import com.peltara.safebrowsingcore.rtt.SafeBrowsingRTTInitializer
import com.peltara.securednssessioncore.SecureDnsSession
import com.peltara.securednssessioncore.SecureDnsSessionCoreComponent
import com.peltara.securednssessioncore.SecureDnsSessionFailureReason
import com.peltara.securednssessioncore.SessionException
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory
import com.peltara.vpncore.dotinterop.DnsPacketHandler
import metrics.SafeBrowsingErrorType
import org.apache.commons.lang.StringUtils
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URISyntaxException
import java.net.UnknownHostException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Serves as both the packet handler with its register/unregister lifecycle and the
 * DnsResponseListener that the DoH client calls back with answers and failures.
 */
open class DoHPacketHandlerImpl(private val luciInterface: LuciInterface,
                                private val pendingRequests: DnsCache,
                                private val dohHelper: DohHelper,
                                private val daoFactory: DnsRecordFactory,
                                private val secureDnsSession: SecureDnsSession,
                                private val urlSink: SafeBrowsingStatistics,
                                private val skiplistProvider: SkiplistDomainsProvider,
                                private val errorStore: SafeBrowsingErrorStore,
                                private val systemWrapper: SystemWrapper,
                                private val latencyMetrics: SafeBrowsingStatsStore,
                                private val blockingProvider: BlockingProvider) : DnsPacketHandler, DnsResponseListener {
    /**
     * Stays null until register; while it is null, handleQuery refuses queries and resolveQuery
     * returns early. Being single-threaded, it sends queries one at a time in arrival order.
     */
    private var resolverExecutor: ExecutorService? = null
    /**
     * Used only by shutdown, to close the HTTP client on its own thread.
     */
    private var cleanupExecutor: ExecutorService? = null

    /**
     * Written by sendDohRequest on the resolver thread and read by onFailure on callback threads,
     * so error rows carry the most recently used URL.
     */
    @Volatile
    private var dohUrl: String? = null

    /**
     * Built on the first send and set back to null by shutdownHttpClient; the next send then
     * builds a fresh client.
     */
    @Volatile
    private var dohClient: DohEventListener? = null

    private var host: String? = null

    /**
     * Kept as one instance so register and unregister set and clear the same listener; the Boolean
     * from handleQuery is the listener's result, false only for skiplisted names.
     */
    private val dnsListener = DnsPacketListener { tuple, dnsPacket ->
        handleQuery(tuple, dnsPacket)
    }


    /**
     * Pulls every dependency from global singletons and the component registry; the !! calls throw
     * if a component is not registered.
     */
    constructor() : this(
            LuciInterfaceFactory.get(),
            DnsCache.getInstance(),
            DohHelper(),
            DnsRecordFactory(),
            Components.from(SecureDnsSessionCoreComponent::class.java)!!.secureDnsSession(),
            SafeBrowsingStatistics.getInstance(),
            Components.from(SafeBrowsingCoreComponent::class.java)!!.skipListDomainProvider(),
            SafeBrowsingErrorStore.getInstance(),
            Components.from<AndroidCommonsComponent>(AndroidCommonsComponent::class.java).systemWrapper(),
            SafeBrowsingStatsStore.getInstance(),
            Components.from(SafeBrowsingCoreComponent::class.java).blockingProvider()
    )

    companion object {
        private const val TAG_DOH = "[DoH]"

        private val logger: Logger = LoggerFactory.getLogger(DoHPacketHandlerImpl::class.java)

        private var instance: DoHPacketHandlerImpl? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): DoHPacketHandlerImpl {
            if (instance == null) {
                instance = DoHPacketHandlerImpl()
            }
            return instance!!
        }
    }

    /**
     * Forwards only a non-empty payload on a transaction whose attempts is not 1; otherwise the
     * transaction stays cached. onDnsPacket sets attempts to 2 before calling, so real responses
     * pass this check.
     */
    fun handleCachedResponse(cachedRequest: DnsTransaction) {
        val responsePayload = cachedRequest.payload
        if (responsePayload.isNotEmpty() && cachedRequest.attempts != 1) {
            // Forward the response to Luci and stop tracking the transaction
            luciInterface.handleDnsResponse(cachedRequest.endpoints, cachedRequest.payload, false)
            // Removing the id means a late duplicate response for it finds no entry in onDnsPacket
            // and is dropped.
            pendingRequests.entries.remove(cachedRequest.id)
        }
    }

    fun shutdown() {
        // Interrupts the running resolve task and drops queued queries.
        resolverExecutor?.shutdownNow()
        // Shutdown all connection pool and thread pool connected to the OkHttpClient
        cleanupExecutor?.takeIf { !it.isShutdown && dohClient != null }?.submit { shutdownHttpClient() }
        cleanupExecutor?.shutdown()
        // With the map empty, responses arriving after shutdown match nothing and are ignored.
        pendingRequests.entries.clear()
    }

    override fun onDnsPacket(dnsPacket: ByteArray) {
        // Empty packets and packets whose id has no pending transaction are ignored.
        if (dnsPacket.isNotEmpty()) {
            try {
                val pkt = DnsPacketInfo(dnsPacket, true)
                pendingRequests.entries[pkt.id]?.apply {
                    payload = dnsPacket
                    attempts = 2
                    // Only names that do not resolve to a local address are reported, with
                    // category NONE.
                    if (!pkt.hasLocalAddress) {
                        CategorizedUrl.builder().url(pkt.questionName).response(URLDeviceResponse.NONE)
                                .timestamp(System.currentTimeMillis()).build()
                                .let { urlSink.urlSubject.onNext(it) }
                    }

                    handleCachedResponse(this)
                    // Elapsed time since resolveQuery created the transaction, in seconds: created
                    // at 1000 ms and answered at 1250 ms gives 0.25.
                    val responseTimeSeconds = (systemWrapper.currentTimeMillis() - timestamp) / 1000.0f
                    latencyMetrics.recordDnsQueryTime(responseTimeSeconds)
                }
            } catch (e: IllegalArgumentException) {
                logger.error("[DoH]", e)
            }
        }
    }

    override fun onFailure(e: Throwable, address: InetSocketAddress?) {
        val errorMessage = e.message
        val dohHost = host
        val serverAddress = address?.address?.hostAddress
        // Defaults to a transaction failure. Connect errors count as unreachable and unknown hosts
        // as network failure. Timeouts keep the default type but also raise the timeout counter.
        var type: SafeBrowsingErrorType = SafeBrowsingErrorType.SB_ERROR_DOH_TXN_FAILURE
        when (e) {
            is ConnectException -> type = SafeBrowsingErrorType.SB_ERROR_DOH_UNREACHABLE
            is SocketTimeoutException -> latencyMetrics.incrementTimeoutCount()
            is UnknownHostException -> type = SafeBrowsingErrorType.SB_ERROR_NETWORK_FAILURE
        }
        // The count is 1, and host and dohUrl are the shared fields, so they reflect the latest
        // send rather than the request that failed. The pending transaction is not removed here.
        val safeBrowsingErrorModel = SafeBrowsingErrorModel(
                type,
                errorMessage ?: "",
                dohHost,
                serverAddress,
                1,
                dohUrl
        )
        // Writes run under the store's lock; without a table, the error is only logged.
        synchronized(errorStore.lock) {
            val errorTable = errorStore.errorTable
            if (errorTable == null) {
                SafeBrowsingErrorStore.logger.error("{} No DB operation performed, SafeBrowsingErrorDetectionTable is null",
                        "[SafeBrowsingErrorStore]")
            } else {
                errorTable.saveError(safeBrowsingErrorModel)
            }
        }
    }

    override fun register() {
        // The executors are created before the listener is installed, so the first query cannot
        // find resolverExecutor null.
        resolverExecutor = Executors.newSingleThreadExecutor()
        cleanupExecutor = Executors.newSingleThreadExecutor()
        // The tag applies only to traffic from the calling thread.
        TrafficStats.setThreadStatsTag(10523234)
        luciInterface.setDnsPacketListener(dnsListener)
        secureDnsSession.scheduleSessionRefresh()
        SafeBrowsingRTTInitializer.getInstance().enableRttDataCollection()
    }

    /**
     * Runs on the resolver thread, submitted by handleQuery.
     */
    private fun resolveQuery(tuple: Tuple, originalPayload: ByteArray, pkt: DnsPacketInfo) {
        val service = resolverExecutor
        if (service == null) {
            logger.warn("{} Service not initialized. Call init() first.", TAG_DOH)
            return
        }
        // Put this request in the cache until response is ready; it replaces an earlier query
        // under the same id, whose failed request left it unanswered
        val transaction = DnsTransaction(pkt.id, tuple, systemWrapper.currentTimeMillis())
        pendingRequests.entries[pkt.id] = transaction
        // Make the request over DoH
        try {
            sendDohRequest(originalPayload)
        } catch (e: SessionException) {
            logger.error("{} Got Session exception {}", TAG_DOH, e)
            val safeBrowsingErrorModel = SafeBrowsingErrorModel(
                    SafeBrowsingErrorType.SB_ERROR_SESSION_RETRIEVAL,
                    e.message,
                    null,
                    null,
                    1,
                    dohUrl
            )
            synchronized(errorStore.lock) {
                val errorTable = errorStore.errorTable
                if (errorTable == null) {
                    SafeBrowsingErrorStore.logger.error("{} No DB operation performed, SafeBrowsingErrorDetectionTable is null",
                            "[SafeBrowsingErrorStore]")
                } else {
                    errorTable.saveError(safeBrowsingErrorModel)
                }
            }
        }
    }


    /**
     * Returns true for queries it took over: blocked, submitted, or dropped on a parse or
     * not-initialized error. It returns false for skiplisted names.
     */
    private fun handleQuery(tuple: Tuple, originalPayload: ByteArray): Boolean {
        try {
            val pkt = DnsPacketInfo(originalPayload, false)
            // Blocking is checked first, so a blocked name is refused even if it is also
            // skiplisted. The empty payload is sent with the flag set to true.
            if (blockingProvider.shouldBlock(pkt.questionName)) {
                luciInterface.handleDnsResponse(tuple, ByteArray(0), true)
                return true
            }

            if (isSkiplisted(pkt.questionName)) {
                return false
            }

            // Postpone creating TXN request till service is initialized, same for executor
            val dohRequest = Runnable {
                resolveQuery(tuple, originalPayload, pkt)
            }

            // Disallow any further async request if the service isn't running
            resolverExecutor?.apply {
                submit(dohRequest)
            } ?: throw InstantiationException("[DoH] Resolver Service not initialized. Call init() first.")
            return true
        } catch (e: IllegalArgumentException) {
            logger.error("{} Got IllegalArgumentException {}", TAG_DOH, e)
            return true
        } catch (e: InstantiationException) {
            logger.error("{} Cannot proceed with resolution over serving tier {}", TAG_DOH, e)
            return true
        }
    }

    private fun shutdownHttpClient() {
        // Locking on the client object keeps another thread holding the same lock from using the
        // client while its dispatcher is stopped and its pool emptied.
        dohClient!!.also {
            synchronized(it) {
                it.client?.dispatcher?.executorService?.shutdown()
                it.client?.connectionPool?.evictAll()
                it.client = null
            }
        }
        dohClient = null
    }


    @Throws(SessionException::class)
    fun sendDohRequest(payload: ByteArray) {
        // The session is read on every send, so a changed DoH URL takes effect on the next query.
        val sessionInfo = secureDnsSession.secureDnsSessionInfo

        try {
            dohUrl = sessionInfo.secureDnsUrl
            host = URI(dohUrl).host
            // An empty or missing host is turned into a SessionException, which resolveQuery
            // records as a session-retrieval error.
            if (StringUtils.isEmpty(host)) {
                throw SessionException(SecureDnsSessionFailureReason.INVALID_SESSION_INFORMATION,
                        "Host address of DOH endpoint cannot be null or empty")
            }

            if (dohClient == null) {
                dohClient = DohEventListener().apply {
                    // Held weakly, so the client does not keep this handler alive.
                    dnsResponseListener = WeakReference<DnsResponseListener>(this@DoHPacketHandlerImpl)
                }
            }
            dohClient!!.sendQuery(dohUrl!!, payload)
        } catch (e: URISyntaxException) {
            logger.error("{} URISyntaxException on handling DOH Request: {}", TAG_DOH, e.message)
            throw SessionException(SecureDnsSessionFailureReason.INVALID_SESSION_INFORMATION,
                    "DoH address ${sessionInfo.secureDnsUrl}could not be parsed as URI due to ${e.message}")
        }
    }



    /**
     * Matches the domain itself or any subdomain: with "example.com" listed, "example.com" and
     * "a.example.com" match, but "badexample.com" does not, because of the leading dot. The
     * comparison is case-sensitive.
     */
    fun isSkiplisted(address: String): Boolean = skiplistProvider.getSkiplistDomains()
            .any { address == it || address.endsWith(".$it") }

    override fun unregister() {
        // The listener is removed first, so no new queries are submitted while the executors stop.
        luciInterface.setDnsPacketListener(null)
        shutdown()
        secureDnsSession.cancelSessionRefresh()
        SafeBrowsingRTTInitializer.getInstance().disableRttDataCollection()
    }

}
