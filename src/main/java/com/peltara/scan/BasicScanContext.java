/*
 * Holds the state of one scanning session: the assertions recorded per resource, the factories and
 * lock that scanners read, a loosely typed property map and two listener lists. Each scan callback
 * (starting, finished, progress) is forwarded unchanged to every registered scan listener.
 * assertThat stores an assertion before telling every assertion listener, so a listener that reads
 * the context back sees the new assertion. The class is abstract, so a subclass is needed to
 * create one.
 */
package com.peltara.scan;

import com.peltara.scan.file.IFileFactory;

import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BasicScanContext implements IScanContext {

    protected final Logger log = LoggerFactory.getLogger(this.getClass().getName());

    /**
     * Copy-on-write so listeners can be added or removed, even from inside a callback, while a
     * notification loop runs; each loop iterates the snapshot taken when it started.
     */
    public final CopyOnWriteArrayList<IAssertionListener> assertionListeners = new CopyOnWriteArrayList<IAssertionListener>();

    /**
     * Keyed by resource; getResources, report and getAssertionsFor all go through this one map.
     */
    public final ResourceAssertionSet assertions = new ResourceAssertionSet();

    public IAssertionReactorFactory assertionReactorFactory;
    public IFileFactory fileFactory;
    public IScannerFactory scannerFactory;
    public IPolicyFactory policyFactory;
    public Object policyExecutionLock;
    public IResourceMetadataFactory resourceMetadataFactory;
    /**
     * Backs getProperty and setProperty; an absent name returns null.
     */
    public final HashMap<String, Object> properties = new HashMap<String, Object>();

    public final CopyOnWriteArrayList<IScanListener> scanListeners = new CopyOnWriteArrayList<IScanListener>();

    @Override
    public void assertThat(IScannableResource resource, IAssertion test) {
        // Stored first, then announced to listeners in registration order.
        assertions.get(resource).add(test);
        for (IAssertionListener l : this.assertionListeners) {
            l.assertThat(resource, test);
        }
    }

    @Override
    public void finishedScan(IScanContext context) {
        for (IScanListener l : scanListeners) {
            l.finishedScan(context);
        }
    }

    @Override
    public void finishedScanOf(IScannableResource resource, IScanContext context) {
        for (IScanListener l : scanListeners) {
            l.finishedScanOf(resource, context);
        }
    }

    @Override
    public void finishedScanWith(IScanner scanner, IScannableResource resource, IScanContext context) {
        for (IScanListener l : scanListeners) {
            l.finishedScanWith(scanner, resource, context);
        }
    }

    public List<IAssertionListener> getAssertionListeners() {
        // Returns the live list, so adding or removing through it changes who receives later
        // assertions.
        return this.assertionListeners;
    }

    @Override
    public IAssertionReactorFactory getAssertionReactorFactory() {
        return assertionReactorFactory;
    }

    public ResourceAssertionSet getAssertions() {
        return assertions;
    }

    @Override
    public AssertionSet getAssertionsFor(IScannableResource resource) {
        return assertions.get(resource);
    }

    @Override
    public IFileFactory getFileFactory() {
        return fileFactory;
    }

    @Override
    public Object getPolicyExecutionLock() {
        return policyExecutionLock;
    }

    @Override
    public IPolicyFactory getPolicyFactory() {
        return policyFactory;
    }

    @Override
    public Object getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public IResourceMetadataFactory getResourceMetadataFactory() {
        return resourceMetadataFactory;
    }

    @Override
    public Collection<IScannableResource> getResources() {
        // Resources come from the keys of the assertion map rather than being tracked separately.
        return assertions.keySet();
    }

    public List<IScanListener> getScanListeners() {
        // The live list, as with getAssertionListeners, so changes through it affect later
        // callbacks.
        return this.scanListeners;
    }

    /* (non-Javadoc)
     * @see com.peltara.scan.IScanContext#getScannerFactory()
     */
    @Override
    public IScannerFactory getScannerFactory() {
        return scannerFactory;
    }

    @Override
    public void progress(IScanner scanner, IScanContext context, IScannableResource resource, int totalFetched, int resourceSize) {
        for (IScanListener l : scanListeners) {
            l.progress(scanner, context, resource, totalFetched, resourceSize);
        }
    }

    @Override
    public void registerAssertionListener(IAssertionListener assertionListener) {
        assertionListeners.add(assertionListener);
    }

    @Override
    public void registerScanListener(IScanListener l) {
        scanListeners.add(l);
    }

    @Override
    public void removeAssertionListener(IAssertionListener assertionListener) {
        assertionListeners.remove(assertionListener);
    }

    @Override
    public void removeScanListener(IScanListener l) {
        scanListeners.remove(l);
    }

    public void report(IScannableResource resource, PrintStream out) {
        // Prints one line per assertion: the resource's toString, a space, then the assertion's
        // toString.
        AssertionSet set = assertions.get(resource);

        for (IAssertion assertion : set) {
            out.print(resource);
            out.print(" ");
            out.println(assertion);
        }
    }

    public void report(PrintStream out) {
        // Reports every resource, in the key order of the assertion map, through report(resource,
        // out).
        for (IScannableResource resource : assertions.keySet()) {
            report(resource, out);
        }
    }

    @Override
    public void resetAssertions() {
        // Drops all recorded assertions; no listener is told.
        assertions.clear();
    }

    /* (non-Javadoc)
     * @see com.peltara.scan.IScanContext#setAssertionReactorFactory(com.peltara.scan.IAssertionReactorFactory)
     */
    @Override
    public void setAssertionReactorFactory(IAssertionReactorFactory assertionReactorFactory) {
        this.assertionReactorFactory = assertionReactorFactory;
    }

    /**
     * Sets the file factory of the scan context
     * @param fileFactory - IFileFactory the file factory used in the scan context
     */
    public void setFileFactory(IFileFactory fileFactory) {
        this.fileFactory = fileFactory;
    }

    public void setPolicyExecutionLock(Object policyExecutionLock) {
        this.policyExecutionLock = policyExecutionLock;
    }

     /* (non-Javadoc)
     * @see com.peltara.scan.IScanContext#setPolicyFactory(com.peltara.scan.IPolicyFactory)
     */
    @Override
    public void setPolicyFactory(IPolicyFactory policyFactory) {
        this.policyFactory = policyFactory;
    }

    /**
     * Arbitrary, loosely-typed data can be set within the context of the scanning session to share
     * state information with listeners and other scan context consumers.
     * @param name - String - the key for the property
     * @param value - Obj - the value for the property
     */
    @Override
    public void setProperty(String name, Object value) {
        // A second set of the same name replaces the earlier value.
        properties.put(name, value);
    }

    public void setResourceMetadataFactory(IResourceMetadataFactory resourceMetadataFactory) {
        this.resourceMetadataFactory = resourceMetadataFactory;
    }

    /* (non-Javadoc)
     * @see com.peltara.scan.IScanContext#setScannerFactory(com.peltara.scan.IScannerFactory)
     */
    @Override
    public void setScannerFactory(IScannerFactory scannerFactory) {
        this.scannerFactory = scannerFactory;
    }

    @Override
    public void startingScan(IScanContext context) {
        for (IScanListener l : scanListeners) {
            l.startingScan(context);
        }
    }

    @Override
    public void startingScanOf(IScannableResource resource, IScanContext context) {
        for (IScanListener l : scanListeners) {
            l.startingScanOf(resource, context);
        }
    }

    @Override
    public void startingScanWith(IScanner scanner, IScannableResource resource, IScanContext context) {
        for (IScanListener l : scanListeners) {
            l.startingScanWith(scanner, resource, context);
        }
    }

}
