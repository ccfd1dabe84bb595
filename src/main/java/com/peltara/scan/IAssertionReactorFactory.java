package com.peltara.scan;

public interface IAssertionReactorFactory {
    IAssertionReactor forResource(IScannableResource resource);
}
