/*
 * Turns the named, versioned packages of a PackagedResource into assessments.
 * extractPackageVersions hashes each package name with SHA-1 and parses its version; evaluate
 * looks up table entries by that hash and version and records a HasAssessment for each type 1
 * assertion definition. When an assertion wants one, it also attaches a signature built from the
 * package name and the entry's range constraint. The table is the only state, and merge and copy
 * return new heuristics around a merged or copied table.
 */
package com.peltara.scan.heuristic;

import com.peltara.definition.v3.PackageVersionTable;
import com.peltara.definition.v3.VersionNumber;
import com.peltara.detection.AssertionDefinition;
import com.peltara.scan.HasAssessment;
import com.peltara.scan.IHeuristic;
import com.peltara.scan.IScanContext;
import com.peltara.scan.IScannableResource;
import com.peltara.scan.PrioritizedHeuristic;
import com.peltara.scan.SignatureContext;
import com.peltara.scan.file.PackageInfo2;
import com.peltara.scan.file.PackagedResource;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Heuristic that asserts the entries of a {@link PackageVersionTable} that match
 * the package names and versions of a resource.
 */
public class PackageVersionHeuristic extends PrioritizedHeuristic implements IHeuristic {

    /**
     * {@link Logger}
     */
    public static final Logger logger = LoggerFactory.getLogger(PackageVersionHeuristic.class);

    /**
     * Package Version table used by {@link PackageVersionHeuristic}.
     */
    public final PackageVersionTable packageVersionTable;

    /**
     * @param table The table to use.
     */
    public PackageVersionHeuristic(PackageVersionTable table) {
        // Passes priority 1 to PrioritizedHeuristic; the table reference is stored as given.
        super(1);
        this.packageVersionTable = table;
    }

    /**
     * Generates a set of triples (package name, SHA-1 of the package name, version)
     * derived from the resource.
     * 
     * @param resource
     *            The resource to use to calculate signatures.
     * @return The triples built from the resource data; empty if resource is not
     *         a PackagedResource.
     */
    public List<Triple<String, byte[], VersionNumber>> extractPackageVersions(IScannableResource resource) {
        // A new digester is made on each call, so concurrent calls never share MessageDigest
        // state.
        MessageDigest sha1Digester;
        try {
            sha1Digester = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            // This unchecked exception reaches evaluate's catch-all, which logs it and skips the
            // resource.
            throw new UnsupportedOperationException("SHA1 digest is not available.");
        }

        List<Triple<String, byte[], VersionNumber>> packageVersions = new ArrayList<Triple<String, byte[], VersionNumber>>();

        // Non-packaged resources yield an empty list, which evaluate treats as nothing to look up.
        if (!(resource instanceof PackagedResource)) {
            return packageVersions;
        }

        PackagedResource packagedResource = (PackagedResource) resource;
        for (PackageInfo2 packageInfo : packagedResource.getPackages()) {
            // ensure that the package has a name and a non-blank version
            if (StringUtils.isNotBlank(packageInfo.packageName)
                    && StringUtils.isNotBlank(packageInfo.version)) {
                String packageName = packageInfo.packageName;
                // digest() resets the digester, so each package name is hashed independently.
                // getBytes uses the platform default charset, so non-ASCII names may hash
                // differently across platforms.
                byte[] signature = sha1Digester.digest(packageName.getBytes());
                VersionNumber packageVersion;
                // An unparsable version logs a warning and drops only that package; the remaining
                // packages are still processed.
                try {
                    packageVersion = VersionNumber.parse(packageInfo.version);
                    packageVersions.add(Triple.of(packageName, signature,
                            packageVersion));
                } catch (NumberFormatException e) {
                    logger.warn(String.format("Failed to parse version %s for package %s",
                            packageInfo.version, packageName));
                }
            }
        }
        return packageVersions;
    }

    /**
     * @see IHeuristic#evaluate(IScannableResource, IScanContext)
     */
    @Override
    public void evaluate(IScannableResource resource, IScanContext context) {
        try {
            if (canApply(resource, context)) {
                List<Triple<String, byte[], VersionNumber>> packageVersions = extractPackageVersions(resource);
                for (Triple<String, byte[], VersionNumber> packageVersion : packageVersions) {

                    // Entries are found by the SHA-1 of the name and the parsed version, not by
                    // the name text itself.
                    for (PackageVersionTable.Entry entry : packageVersionTable.getEntriesFor(packageVersion.getMiddle(), 
                            packageVersion.getRight())) {
                        SignatureContext sigContext = null;
                        // The signature covers the name bytes followed by the entry's range
                        // constraint. The same package matching two entries therefore gets two
                        // different signatures.
                        try {
                            MessageDigest m = MessageDigest.getInstance("SHA-1");
                            m.update(packageVersion.getLeft().getBytes());
                            entry.getRangeConstraint().updateDigest(m);
                            byte[] digestBytes = m.digest();
                            sigContext = new SignatureContext(digestBytes);
                            
                        } catch (NoSuchAlgorithmException nsae) {
                            // sigContext then stays null, and assertions are still made, only
                            // without signature context.
                            logger.warn("SHA1 is not available");
                        }
                        for (AssertionDefinition assertionDefinition : entry.getAssertions()) {
                            int zone = assertionDefinition.getType();
                            long assertionDefId = assertionDefinition.getId();
                            Optional<Integer> heuristicId = assertionDefinition.getHeuristicId();
                            Optional<Integer> codeFamilyId = assertionDefinition.getCodeFamilyVersionId();
                            boolean isServerOnly = assertionDefinition.isServerOnly();
                            boolean isAssertable = assertionDefinition.isAssertable();

                            HasAssessment assertion = null;
                            // Only type 1 definitions produce an assertion; every other type
                            // leaves it null.
                            switch(zone) {
                            case 1:
                                assertion = new HasAssessment(assertionDefId, this, heuristicId, codeFamilyId, isServerOnly,
                                        isAssertable);
                                break;
                            default:
                                break;
                            }
                            // only type 1 definitions produce an assertion
                            if (assertion == null) {
                                continue;
                            }
                            // provide a signature as context info
                            if (sigContext != null && assertion.wants(SignatureContext.class)) {
                                assertion.setAssertionContext(sigContext);
                            }
                            context.assertThat(resource, assertion);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.warn("Could not apply package-version heuristic", ex);
        }
    }

    /**
     * This is the only gate on evaluation; any PackagedResource qualifies, even one with no
     * packages.
     */
    public boolean canApply(IScannableResource resource, IScanContext context) {
        return resource instanceof PackagedResource;
    }

    @Override
    public boolean isOverridable() {
        return true;
    }

    /**
     * Approval is delegated entirely to the table's assertable flag.
     */
    public boolean isApproved() {
        return packageVersionTable.isAssertable();
    }

    /**
     * The result is a new heuristic with priority 1 built on the merged table.
     */
    public PackageVersionHeuristic merge(PackageVersionHeuristic other) { 
        PackageVersionTable mergedTable = this.packageVersionTable.merge(other.packageVersionTable);
        return new PackageVersionHeuristic(mergedTable);
    }
    
    public PackageVersionTable getTable() { 
        return this.packageVersionTable;
    }
    
    /**
     * The flag is passed straight to the table's copy; the new heuristic's isOverridable still
     * returns true.
     */
    public PackageVersionHeuristic copy(boolean isOverridable) {
        return new PackageVersionHeuristic(packageVersionTable.copy(isOverridable));
    }
}
