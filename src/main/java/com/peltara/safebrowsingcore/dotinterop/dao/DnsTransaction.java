/*
 * Mutable record of one DNS exchange: id, endpoint tuple, timestamp, an attempt count starting at
 * 1, and the payload bytes.
 */
package com.peltara.safebrowsingcore.dotinterop.dao;

import com.peltara.net.Tuple;

import java.util.Arrays;

public final class DnsTransaction {

  public final Tuple endpoints;
  public final int id;
  public byte[] payload = new byte[0];
  public Long timestamp = 0l;
  public int attempts = 1;

  public DnsTransaction(int id, Tuple endpoints, Long timestamp) {
    this.id = id;
    this.endpoints = endpoints;
    this.timestamp = timestamp;
  }

  public final void setPayload(byte[] payload) {
    // Stores a copy, so later changes to the caller's array do not alter this payload.
    this.payload = Arrays.copyOf(payload, payload.length);
  }
}
