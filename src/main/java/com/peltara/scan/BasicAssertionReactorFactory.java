package com.peltara.scan;

/**
 * Hands the same reactor out for every resource.
 */
public class BasicAssertionReactorFactory implements IAssertionReactorFactory {
    public final IAssertionReactor reactor;

    public BasicAssertionReactorFactory(IAssertionReactor reactor) {
        this.reactor = reactor;
    }

    @Override
    public IAssertionReactor forResource(IScannableResource resource) {
        return reactor;
    }
}
