package com.peltara.scan.heuristic;

import com.peltara.definition.v3.SignatureTable;

/**
 * Known-file lookup: a file's hashes against the table.
 */
public abstract class BasicKnownFileHeuristic extends ResourceSignatureHeuristic {
    public BasicKnownFileHeuristic(SignatureTable table) {
        super(table, 2);
    }

    public abstract BasicKnownFileHeuristic merge(BasicKnownFileHeuristic that);
}
