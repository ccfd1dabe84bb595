package com.peltara.scan;

/**
 * Records that an archive holds an entry name twice.
 */
public class DuplicateEntryAssertion extends ContextAssertion {
    @Override
    public String toString() {
        return "duplicate entry";
    }
}
