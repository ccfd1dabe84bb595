/*
 * Scans the single resource held in the resource field, which the caller must set first, otherwise
 * scan only logs a warning and returns. It looks up the policy for that resource, then, under the
 * context's policy execution lock, either runs the policy when AppIntelHelper reports the stored
 * data as processed for the current hash, or replays the stored assessments as assertions.
 * Whatever happens, the finally block reports finishedScanWith and saves the database record with
 * the current policy version, hash and display name.
 */
package com.peltara.appssecurity.android.scan;

import com.peltara.androidcommons.util.URIUtils;
import com.peltara.appssecurity.db.SecurityDB;
import com.peltara.appssecurity.scan.AssertionCallback;
import com.peltara.appssecurity.security.ResourceData;
import com.peltara.appssecurity.security.appintel.AppIntelHelper;
import com.peltara.appssecurity.util.SecurityUtils;
import com.peltara.commonplatform.Components;
import com.peltara.policymanager.PolicyManagerComponent;
import com.peltara.policymanager.PolicyManagerProvider;
import com.peltara.scan.HasAssessment;
import com.peltara.scan.IPolicy;
import com.peltara.scan.IScanContext;
import com.peltara.scan.IScannableResource;
import com.peltara.scan.ScannerException;
import com.peltara.scan.SignatureContext;
import com.peltara.security.threatnet.kb.Assessment;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

/**
 * Android platform implementation for an {@link com.peltara.scan.IScanner} that scans a single
 * resource.
 */
public final class PolicyResourceScanner extends BaseScanner {
    public static final Logger logger = LoggerFactory.getLogger(PolicyResourceScanner.class);

    public final SecurityDB securityDB;
    public final PolicyManagerProvider policyManagerProvider;
    /**
     * Not final and set from outside before each scan; it keeps its value after the scan.
     */
    public IScannableResource resource;

    public PolicyResourceScanner() {
        this(SecurityDB.getInstance(),
             Components.from(PolicyManagerComponent.class).policyManagerProvider());
    }

    public PolicyResourceScanner(SecurityDB securityDB, PolicyManagerProvider policyManagerProvider) {
        this.securityDB = securityDB;
        this.policyManagerProvider = policyManagerProvider;
    }

    /**
     * Applies all {@link com.peltara.scan.IPolicy} implementations that apply to the resource
     * specified.
     */
    @Override
    public void scan(IScanContext context) throws ScannerException {
        if (resource == null) {
            logger.warn("Scan with no resource");
            return;
        }

        IPolicy policy = context.getPolicyFactory().forResource(resource);
        // No policy for the resource means nothing is run and nothing is saved, since this return
        // happens before the try.
        if (policy == null) {
            return;
        }

        ResourceData resourceData = securityDB.getResourceDataByURI(resource.getUri());
        String hash = SecurityUtils.getHashAsStringFromScannableResource(resource);

        try {
            context.startingScanWith(this, resource, context);

            synchronized (context.getPolicyExecutionLock()) {
                // The lock is held for both branches, so policy runs and assertion replays on the
                // same context do not interleave.
                if (AppIntelHelper.isAppIntelProcessed(resourceData, hash)) {
                    policy.execute(resource, context);
                } else {
                    assertAssessments(context, resource, resourceData);
                }
            }
        } finally {
            context.finishedScanWith(this, resource, context);

            String uri = resource.getUri();
            // The record is read again here instead of reusing resourceData, so the saved copy
            // reflects what the database holds after the scan.
            ResourceData resourceDataForSave = securityDB.getResourceDataByURI(uri);
            // Only app URIs get a new record when none is stored; other URIs without a record are
            // not saved at all.
            if (resourceDataForSave == null && URIUtils.isAppURI(uri)) {
                resourceDataForSave = new ResourceData(uri);
            }
            if (resourceDataForSave != null) {
                resourceDataForSave.setPolicyVersion(policyManagerProvider.getSecurityV3PolicyVersion());
                resourceDataForSave.setFileHash(hash);
                resourceDataForSave.setDisplayName(SecurityUtils.getDisplayNameOfResourceData(resourceDataForSave));
                securityDB.replaceResourceData(resourceDataForSave);
            }
        }
    }

    public static void assertAssessments(IScanContext context,
                                         IScannableResource resource,
                                         ResourceData resourceData) {
        // A record with no stored assessments asserts nothing.
        if (resourceData.getAssessments() == null) {
            return;
        }

        for (Assessment assessment : resourceData.getAssessments()) {
            HasAssessment hasAssessment = new HasAssessment(assessment.getId(), new AssertionCallback());
            // Every replayed assertion carries an empty signature context.
            hasAssessment.setAssertionContext(new SignatureContext(new byte[] {}));
            context.assertThat(resource, hasAssessment);
        }
    }
}
