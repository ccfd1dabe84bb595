/*
 * Holds one categorization client in a final field that only the constructor sets.
 */
package com.peltara.safebrowsingcore.internal;

import com.peltara.safebrowsingcore.lookoutpcp.PcpRawUrlCategorizationClient;

public final class PcpHolder {
  public final PcpRawUrlCategorizationClient pcpSource;

  public PcpHolder(PcpRawUrlCategorizationClient pcpSource) {
    this.pcpSource = pcpSource;
  }
}
