package com.peltara.networksecurity.network;

/**
 * Connection settings handed to probes; probes open their own connections.
 */
public final class ConnectionPool2 {
}
