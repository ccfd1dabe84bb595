/*
 * Callback interface for raw DNS packet bytes, or a failure tied to a client address.
 */
package com.peltara.safebrowsingcore.dotinterop;

import java.net.InetSocketAddress;

public interface DnsResponseListener {
  public void onDnsPacket(byte[] data);
  public void onFailure(Throwable throwable, InetSocketAddress client);
}
