/*
 * Turns the outcome of an asynchronous DoH call into calls on the owner's DnsResponseListener.
 * Transport errors and non-2xx responses become onFailure, and a successful body's bytes go to
 * onDnsPacket. The listener is held weakly, so once it has been collected, results are dropped
 * without notice.
 */
package com.peltara.safebrowsingcore.doh

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class DohResponseCallback constructor(private val owner: DohEventListener) : Callback {
    /**
     * Callback for DNS request failure (i.e. no Response)
     */
    override fun onFailure(call: Call, e: IOException) {
        DohEventListener.logger.error("{} DOH Request failure: {}", "[DoH]", e)
        // The owner's dnsResponseListener must already be initialized, or this line throws.
        owner.dnsResponseListener.get()?.onFailure(e, null)
    }

    /**
     * Callback containing a Response to the DNS query
     */
    override fun onResponse(call: Call, response: Response) {
        // If the response has no body, neither listener method is called.
        response.body?.use { responseBody ->
            if (!response.isSuccessful) {
                DohEventListener.logger.error(
                    "{} DOH Request not successful response and error code : {}",
                    "[DoH]",
                    response.code
                )
                owner.dnsResponseListener.get()?.onFailure(IOException("Unexpected code $response"), null)
                // Leaving the use block still closes the body.
                return@use
            }

            DohEventListener.logger.debug(
                "{} Response received",
                "[DoH]"
            )
            // Reads the whole body into memory as the raw DNS response packet.
            owner.dnsResponseListener.get()?.onDnsPacket(responseBody.bytes())
            response.body?.close()
        }
    }
}
