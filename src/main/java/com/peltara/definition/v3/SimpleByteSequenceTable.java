package com.peltara.definition.v3;

import java.util.ArrayList;
import java.util.List;

/**
 * Byte-sequence rules of a policy.
 */
public class SimpleByteSequenceTable {
    public final List<Rule> rules = new ArrayList<Rule>();

    public List<Rule> getRules() {
        return rules;
    }

    public static class Rule {
        public final byte[] sequence;

        public Rule(byte[] sequence) {
            this.sequence = sequence;
        }
    }
}
