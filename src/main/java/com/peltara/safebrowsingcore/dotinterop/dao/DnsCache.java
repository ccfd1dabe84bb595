/*
 * Lazily created, process-wide holder of a concurrent map from int keys to DnsTransaction records.
 */
package com.peltara.safebrowsingcore.dotinterop.dao;

import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.concurrent.ConcurrentHashMap;

public final class DnsCache {

  public static DnsCache instance;
  public static final Logger logger = LoggerFactory.getLogger(DnsCache.class);
  /**
   * A ConcurrentHashMap, so several threads can read and write entries without outside locking.
   */
  public final ConcurrentHashMap<Integer, DnsTransaction> entries = new ConcurrentHashMap<>();

  public static synchronized DnsCache getInstance() {
    if (instance == null) {
      instance = new DnsCache();
    }
    return instance;
  }
}
