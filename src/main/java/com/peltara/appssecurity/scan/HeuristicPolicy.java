/*
 * Implements a scan policy that runs a list of heuristics over one resource, by default a single
 * ID3 tag validation heuristic. execute runs every heuristic even after one has failed and throws
 * the first ScannerException only once all have run.
 */
package com.peltara.appssecurity.scan;

import com.peltara.scan.IHeuristic;
import com.peltara.scan.IPolicy;
import com.peltara.scan.IScanContext;
import com.peltara.scan.IScannableResource;
import com.peltara.scan.ScannerException;
import com.peltara.scan.file.media.id3.Id3TagValidationHeuristic;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.Arrays;
import java.util.List;

public final class HeuristicPolicy implements IPolicy {
    public static final List<IHeuristic> DEFAULT_HEURISTICS;
    public final List<IHeuristic> heuristics;

    static {
        LoggerFactory.getLogger(Id3TagValidationHeuristic.class);
        // One fixed-size list shared by every policy built with the no-argument constructor.
        DEFAULT_HEURISTICS = Arrays.<IHeuristic>asList(new Id3TagValidationHeuristic());
    }

    /**
     * Creates a new {@code HeuristicPolicy} initialized with the default heuristics.
     */
    public HeuristicPolicy() {
        this(DEFAULT_HEURISTICS);
    }

    /**
     * Creates a new HeuristicPolicy initialized with given heuristics.
     *
     * @param heuristics custom heuristics to be enforced by this policy.
     */
    public HeuristicPolicy(List<IHeuristic> heuristics) {
        // Keeps the caller's list itself, so later changes to that list change what execute runs.
        this.heuristics = heuristics;
    }

    @Override
    public final void execute(IScannableResource resource, IScanContext context) throws ScannerException {
        // Only the first failure is kept; in a run over A, B and C where B and C throw, C still
        // runs and B's exception is thrown.
        ScannerException failure = null;
        for (IHeuristic heuristic : heuristics) {
            try {
                heuristic.evaluate(resource, context);
            } catch (ScannerException ex) {
                if (failure == null) {
                    failure = ex;
                }
                continue;
            }
        }
        // An empty list, or a run where nothing throws, returns normally; exceptions other than
        // ScannerException are not caught and stop the loop at once.
        if (failure != null) {
            throw failure;
        }
    }
}
