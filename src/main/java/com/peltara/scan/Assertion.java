package com.peltara.scan;

/**
 * A named assertion with an optional context.
 */
public class Assertion implements IAssertion {
    public final String name;
    public IAssertionContext assertionContext;

    public Assertion(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
