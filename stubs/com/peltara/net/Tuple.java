/*
 * Stand-in for the packet engine's connection tuple (outside code): the two endpoints of a packet.
 */
package com.peltara.net;

import java.net.InetSocketAddress;
import java.util.Objects;

public final class Tuple {
    public final InetSocketAddress source;
    public final InetSocketAddress destination;

    public Tuple(InetSocketAddress source, InetSocketAddress destination) {
        this.source = source;
        this.destination = destination;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tuple && ((Tuple) o).source.equals(source) && ((Tuple) o).destination.equals(destination);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, destination);
    }

    @Override
    public String toString() {
        return source + " -> " + destination;
    }
}
