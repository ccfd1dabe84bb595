/*
 * Declares a final class with no fields or methods.
 */
package com.peltara.safebrowsingcore.dotinterop.dao.factory;

public final class DnsRecordFactory {
}
