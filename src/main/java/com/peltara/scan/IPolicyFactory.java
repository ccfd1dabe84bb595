package com.peltara.scan;

public interface IPolicyFactory {
    IPolicy forResource(IScannableResource resource);
}
