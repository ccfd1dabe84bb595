/*
 * Holds the two HTTP counters as an immutable value behind the NetworkStatsSnapshot.HttpStats
 * getters. Equality and hashing are computed from both counters.
 */
package com.peltara.safebrowsingcore.internal;

import com.google.gson.annotations.SerializedName;

public abstract class HttpStatsValue extends NetworkStatsSnapshot.HttpStats {

	/**
	 * Both parameters are longs, so swapped arguments still compile. The first argument always
	 * becomes connectionsInspected and the second becomes urlsExtracted.
	 */
	public HttpStatsValue(final long connectionsInspected, final long urlsExtracted) {
		this.connectionsInspected = connectionsInspected;
		this.urlsExtracted = urlsExtracted;
	}
	
	@Override
	@SerializedName("connections_inspected")
	public final long getConnectionsInspected() {
		return connectionsInspected;
	}
	public final long connectionsInspected;
	@Override
	@SerializedName("urls_extracted")
	public final long getUrlsExtracted() {
		return urlsExtracted;
	}
	public final long urlsExtracted;

	@Override
	public final String toString() {
		return "HttpStats{"
			 + "connectionsInspected=" + connectionsInspected + ", "
			 + "urlsExtracted=" + urlsExtracted
			+ "}";
	}

	@Override
	public final boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		// Any HttpStats implementation can compare equal, not only HttpStatsValue. Its values are
		// read through its getters.
		if (o instanceof NetworkStatsSnapshot.HttpStats) {
			final NetworkStatsSnapshot.HttpStats that = (NetworkStatsSnapshot.HttpStats) o;
			return (this.connectionsInspected == that.getConnectionsInspected())
				 && (this.urlsExtracted == that.getUrlsExtracted());
		}
		return false;
	}

	@Override
	public final int hashCode() {
		int h = 1;
		h *= 1000003;
		// The compound assignment narrows the folded long to int. For connectionsInspected 5, h
		// goes from 1000003 to 1000003 ^ 5 = 1000006.
		h ^= (connectionsInspected >>> 32) ^ connectionsInspected;
		h *= 1000003;
		h ^= (urlsExtracted >>> 32) ^ urlsExtracted;
		return h;
	}

}
