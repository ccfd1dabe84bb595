package com.peltara.scan.file;

import com.peltara.scan.IScannableResource;

import java.util.List;

/**
 * Interface for resources that have package info.
 */

public interface PackagedResource extends IScannableResource {

    /**
     * Implementations return the package info found in this resource.
     */
    public List<PackageInfo2> getPackages();

}
