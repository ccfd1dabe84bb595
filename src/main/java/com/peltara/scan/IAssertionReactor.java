package com.peltara.scan;

public interface IAssertionReactor {
    void execute(IScannableResource resource, IScanContext context);
}
