/*
 * Measures DNS-over-HTTPS round-trip times by acting as an OkHttp event listener for its own DoH
 * client and looking up a fixed list of hosts through it. Connection callbacks record when a
 * socket connect starts, ends or fails and whether OkHttp handed out a new or pooled connection;
 * the lookup loop reads that shared state to split handshake time from query time and to classify
 * failures. Each host yields one record unless cancelled, and the batch goes to the recorder with
 * the run's start time and DoH URL.
 */
package com.peltara.safebrowsingcore.internal.doh.okhttp

import com.peltara.androidcommons.AndroidCommonsComponent
import com.peltara.androidcommons.factory.SingletonHolderWithoutArgs
import com.peltara.androidcommons.network.NetworkInfoProvider
import com.peltara.androidcommons.wrappers.SystemWrapper
import com.peltara.commonplatform.Components
import com.peltara.safebrowsingcore.internal.doh.rtt.ProbeError
import com.peltara.safebrowsingcore.internal.doh.rtt.RTTProbeData
import com.peltara.safebrowsingcore.internal.doh.rtt.RTTProbeRecorder
import com.peltara.securednssessioncore.SecureDnsSession
import com.peltara.securednssessioncore.SecureDnsSessionCoreComponent
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Connection
import okhttp3.ConnectionPool
import okhttp3.EventListener
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.dnsoverhttps.DnsOverHttps

class DohRttListener(
    val secureDnsSession : SecureDnsSession = Components.from(SecureDnsSessionCoreComponent::class.java).secureDnsSession(),
    singleThreadDispatcher: ExecutorCoroutineDispatcher = Executors.newFixedThreadPool(1).asCoroutineDispatcher(),
    val rttDataPersister: RTTProbeRecorder = RTTProbeRecorder(),
    private val systemWrapper: SystemWrapper = Components.from(AndroidCommonsComponent::class.java).systemWrapper(),
    private val networkInfoProvider: NetworkInfoProvider = Components.from(AndroidCommonsComponent::class.java).networkInfoProvider()
    ) : EventListener() {

    /**
     * Constructed from a one-thread executor, so probe work launched on it runs one task at a
     * time.
     */
    val dispatcher: CoroutineDispatcher = singleThreadDispatcher

    val logger: Logger = LoggerFactory.getLogger(DohRttListener::class.java)

    /**
     * Replaced by a fresh scope on every call to probe, so it holds only the most recent run's
     * scope.
     */
    @Volatile
    var scope: CoroutineScope? = null

    private var connectStartMillis = 0L
    private var connectEndMillis = 0L
    @Volatile
    private var connectFailed = false
    @Volatile
    var connection: Connection? = null
    @Volatile
    private var newConnection: Boolean = false

    /**
     * On a new connection the time is counted from connect end, leaving out the handshake;
     * otherwise from the query start. E.g. query start 990, connect end 1150, now 1300: new gives
     * 150, reused gives 310.
     */
    fun elapsedMillis(queryBeginTime: Long) : Long {
        return if(newConnection) {
            systemWrapper.currentTimeMillis() - connectEndMillis
        } else {
            systemWrapper.currentTimeMillis() - queryBeginTime
        }
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        logger.debug("[DoHRTT] : connection started to $inetSocketAddress")
        connectStartMillis = systemWrapper.currentTimeMillis()
        // Zeroing the end time means a connect that never finishes leaves no handshake time for
        // addProbeRecord.
        connectEndMillis = 0
        newConnection = true
        // Clearing the stored connection forces the next connectionAcquired to count it as new.
        connection = null
    }

    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
        logger.debug("[DoHRTT] : connection acquired to $inetSocketAddress")
        connectEndMillis = systemWrapper.currentTimeMillis()
        connectFailed = false
    }

    override fun connectFailed(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: IOException) {
        logger.error("[DoHRTT] : connection failed to $inetSocketAddress, exception: $ioe")
        connectFailed = true
        // Zeroed so addProbeRecord's end-after-start check reports no handshake time for a failed
        // connect.
        connectEndMillis = 0
    }

    override fun connectionAcquired(call: Call, connection: Connection) {
        //check if new connection established or re-use existing connection.
        if(this.connection == connection) {
            newConnection = false
        } else {
            newConnection = true
            this.connection = connection
        }
    }

    fun probe() {
        // Builds a fresh scope on the single-thread dispatcher before launching, overwriting any
        // earlier scope.
        scope = CoroutineScope(dispatcher)
        scope?.launch(block = DohRttProbe(this))
    }

    internal suspend fun CoroutineScope.runProbe() {
            val dohUrl = secureDnsSession.getSecureDnsSessionInfo().secureDnsUrl
            val probeRecords = arrayListOf<RTTProbeData>()

            val dohClient = createDohClient(this@DohRttListener, dohUrl)

            // One start time for the whole batch, handed to the recorder with the results.
            val queryBeginTime = systemWrapper.currentTimeMillis()
            probeHosts.forEach { hostname ->
                var res = 0L
                var probeError = ProbeError.NONE
                // a cancelled probe is logged but not recorded
                var cancelled = false
                try {
                    // Throws CancellationException if the scope was cancelled, which the catch
                    // below turns into a skipped record.
                    ensureActive()
                    val beginTime = systemWrapper.currentTimeMillis()
                    val addresses = dohClient.dns.lookup(hostname)
                    res = elapsedMillis(beginTime)
                    logger.debug("[DoHRTT] Probe to $hostname return IP address - ${addresses}")
                }
                catch (e: UnknownHostException) {
                    res = 0
                    logger.error("[DoHRTT] probe to $hostname failed : $e")
                    // A failed connect or no network means the DoH server was never reached;
                    // otherwise the server was reached but the lookup failed.
                    probeError = if(connectFailed || !networkInfoProvider.isNetworkConnected) {
                        ProbeError.DOH_UNREACHABLE
                    } else {
                        ProbeError.DOH_TXN_ERROR
                    }
                }
                catch (e: CancellationException) {
                    logger.warn("[DoHRTT] ${e.message}")
                    cancelled = true
                }
                finally {
                    if (!cancelled) {
                        addProbeRecord(probeRecords, hostname, res, probeError)
                    }
                }
            }
            // Nothing is saved when every host was cancelled.
            if(probeRecords.isNotEmpty()) {
                rttDataPersister.saveProbeResult(probeRecords, queryBeginTime, dohUrl)
            }
    }

    private fun addProbeRecord(probeRecords: MutableList<RTTProbeData>, hostname: String, res: Long, error: ProbeError) {
        // Handshake time only counts when a connection was made; e.g. start 1000, end 1150 gives
        // 150, and an end at or before the start gives 0.
        val connectHandshakeTime = if(error == ProbeError.NONE || error == ProbeError.DOH_TXN_ERROR) {
            if (connectEndMillis > connectStartMillis) {
                (connectEndMillis - connectStartMillis).toInt()
            } else 0
        } else 0

        // Protocol and TLS version come from the last acquired connection and are null if none was
        // acquired.
        probeRecords.add(
            RTTProbeData(
            domainName = hostname,
            duration = res.toInt(),
            error = error,
            connectionTime = connectHandshakeTime,
            protocol = connection?.protocol()?.name,
            tlsVersion = connection?.handshake()?.tlsVersion?.name
        ))
    }

    /**
     * The singleton is built with the no-argument constructor, so it uses every default
     * dependency.
     */
    companion object : SingletonHolderWithoutArgs<DohRttListener>(::DohRttListener) {
        fun createDohClient(listener: DohRttListener, dohUrl: String): OkHttpClient {
            // One idle connection kept for a minute, so back-to-back lookups can reuse a single
            // connection.
            val connectionPool = ConnectionPool(1, 1, TimeUnit.MINUTES)

            val dohBootStrapClient = OkHttpClient.Builder()
                .eventListener(listener)
                .connectionPool(connectionPool)
                .build()

            // The DoH resolver sends its HTTPS queries through the bootstrap client, so those
            // connections report to this listener; only IPv4 addresses are requested.
            val dns = DnsOverHttps.Builder()
                .client(dohBootStrapClient)
                .url(dohUrl.toHttpUrl())
                .includeIPv6(false)
                .build()

            // The returned client shares the bootstrap client's pool and listener and resolves
            // names through the DoH resolver.
            return dohBootStrapClient.newBuilder()
                .dns(dns)
                .build()
        }
        /**
         * Each run looks up these hosts once each, in this order.
         */
        private val probeHosts = arrayOf("apple.com", "probe-vendor.example", "mac.com", "mzstatic.com", "icloud.com")
    }
}
