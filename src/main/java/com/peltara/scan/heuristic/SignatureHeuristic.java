package com.peltara.scan.heuristic;

import com.peltara.definition.v3.SignatureTable;
import com.peltara.detection.AssertionDefinition;
import com.peltara.scan.HasAssessment;
import com.peltara.scan.IScanContext;
import com.peltara.scan.IScannableResource;
import com.peltara.scan.PrioritizedHeuristic;
import com.peltara.scan.SignatureContext;

/**
 * Looks signatures up in a table and asserts the assessments found.
 */
public abstract class SignatureHeuristic extends PrioritizedHeuristic {
    public final SignatureTable table;

    public SignatureHeuristic(SignatureTable table, int priority) {
        super(priority);
        this.table = table;
    }

    public void evaluate(byte[] signature, IScannableResource resource, IScanContext context) {
        AssertionDefinition[] definitions = table.lookup(signature);
        if (definitions == null) {
            return;
        }
        for (AssertionDefinition d : definitions) {
            if (d.getType() != 1) {
                continue;
            }
            HasAssessment assertion = new HasAssessment(d.getId(), this, d.getHeuristicId(), d.getCodeFamilyVersionId(),
                    d.isServerOnly(), d.isAssertable());
            assertion.setAssertionContext(new SignatureContext(signature));
            context.assertThat(resource, assertion);
        }
    }

    public abstract SignatureHeuristic copy(boolean clone);

    /** Whether the table's assertions are to be acted on. */
    @Override
    public boolean isOverridable() {
        return table.isAssertable();
    }
}
