package com.peltara.scan;

import com.peltara.scan.file.IFileFactory;
import java.util.Collection;

/**
 * The state of one scan session: assertions per resource, factories, listeners and properties.
 */
public interface IScanContext extends IScanListener {
    void assertThat(IScannableResource resource, IAssertion test);

    AssertionSet getAssertionsFor(IScannableResource resource);

    Collection<IScannableResource> getResources();

    void resetAssertions();

    IAssertionReactorFactory getAssertionReactorFactory();

    void setAssertionReactorFactory(IAssertionReactorFactory assertionReactorFactory);

    IFileFactory getFileFactory();

    Object getPolicyExecutionLock();

    IPolicyFactory getPolicyFactory();

    void setPolicyFactory(IPolicyFactory policyFactory);

    IScannerFactory getScannerFactory();

    void setScannerFactory(IScannerFactory scannerFactory);

    IResourceMetadataFactory getResourceMetadataFactory();

    Object getProperty(String name);

    void setProperty(String name, Object value);

    void registerAssertionListener(IAssertionListener assertionListener);

    void removeAssertionListener(IAssertionListener assertionListener);

    void registerScanListener(IScanListener l);

    void removeScanListener(IScanListener l);
}
