package com.peltara.scan;

/**
 * An assertion with the resource it was made on.
 */
public class ResourcedAssertion {
    public final IScannableResource resource;
    public final IAssertion assertion;

    public ResourcedAssertion(IScannableResource resource, IAssertion assertion) {
        this.resource = resource;
        this.assertion = assertion;
    }

    public IScannableResource getResource() {
        return resource;
    }

    public IAssertion getAssertion() {
        return assertion;
    }
}
