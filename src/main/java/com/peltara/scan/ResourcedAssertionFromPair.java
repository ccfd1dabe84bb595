package com.peltara.scan;

import com.google.common.base.Function;
import com.peltara.utils.tuple.Pair;

public class ResourcedAssertionFromPair implements Function<Pair<IScannableResource, IAssertion>, ResourcedAssertion> {
    @Override
    public ResourcedAssertion apply(Pair<IScannableResource, IAssertion> pair) {
        return new ResourcedAssertion(pair.left, pair.right);
    }
}
