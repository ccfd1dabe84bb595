package com.peltara.scan;

import com.google.common.base.Function;
import com.peltara.utils.tuple.Pair;

public class ResourcedAssertionFunction implements Function<ResourcedAssertion, Pair<IResourceLocator, IAssertion>> {
    @Override
    public Pair<IResourceLocator, IAssertion> apply(ResourcedAssertion resourcedAssertion) {
        return new Pair<IResourceLocator, IAssertion>(resourcedAssertion.resource, resourcedAssertion.assertion);
    }
}
