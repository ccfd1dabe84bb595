package com.peltara.scan;

public interface IAssertionListener {
    void assertThat(IScannableResource resource, IAssertion assertion);
}
