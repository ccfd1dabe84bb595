package com.peltara.scan;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The assertions recorded for one resource, in the order they were made.
 */
public class AssertionSet implements Iterable<IAssertion> {
    public final CopyOnWriteArrayList<IAssertion> assertions = new CopyOnWriteArrayList<IAssertion>();

    public void add(IAssertion assertion) {
        assertions.add(assertion);
    }

    public boolean isEmpty() {
        return assertions.isEmpty();
    }

    @Override
    public Iterator<IAssertion> iterator() {
        return assertions.iterator();
    }
}
