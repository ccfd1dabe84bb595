package com.peltara.appssecurity.security;

import com.peltara.appssecurity.android.security.heuristic.ApkSignerHeuristic;
import com.peltara.appssecurity.android.security.heuristic.PackageNameHashHeuristic;
import com.peltara.appssecurity.android.security.heuristic.ResourceHashKnownFileHeuristic;
import com.peltara.appssecurity.scan.HeuristicPolicy;
import com.peltara.policymanager.InMemorySecurityPolicy;
import com.peltara.scan.IHeuristic;
import com.peltara.scan.SecurityPolicy;
import com.peltara.security.whitelist.WhitelistHeuristic;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The loaded policy as app scans apply it: the heuristics over its known-package, known-file and
 * known-signer tables, and the whitelist whose apps keep no assessment.
 */
public class AppSecurityPolicy implements SecurityPolicy {
    public static final Logger logger = LoggerFactory.getLogger(AppSecurityPolicy.class);

    public final InMemorySecurityPolicy policy;
    public final WhitelistHeuristic whitelistHeuristic = new AndroidWhitelistHeuristic();
    public final HeuristicPolicy heuristicPolicy;

    public AppSecurityPolicy(InMemorySecurityPolicy policy) {
        this.policy = policy;
        List<IHeuristic> heuristics = new ArrayList<IHeuristic>(HeuristicPolicy.DEFAULT_HEURISTICS);
        if (policy.getKnownPackagesSignatureTable() != null) {
            heuristics.add(new PackageNameHashHeuristic(policy.getKnownPackagesSignatureTable()));
        }
        if (policy.getKnownFilesSignatureTable() != null) {
            heuristics.add(new ResourceHashKnownFileHeuristic(policy.getKnownFilesSignatureTable()));
        }
        if (policy.getKnownSignersSignatureTable() != null) {
            heuristics.add(new ApkSignerHeuristic(policy.getKnownSignersSignatureTable()));
        }
        heuristicPolicy = new HeuristicPolicy(heuristics);
    }

    @Override
    public long getTimestamp() {
        return policy.getTimestamp();
    }
}
