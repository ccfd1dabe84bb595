package com.peltara.scan;

/**
 * Assertion that carries a context.
 */
public abstract class ContextAssertion implements IAssertion {
    public IAssertionContext context;
}
