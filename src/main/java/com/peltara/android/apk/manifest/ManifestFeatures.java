package com.peltara.android.apk.manifest;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * What the manifest says about how the app is split and distributed. fusedModules and stampType
 * stay null until looked up.
 */
public class ManifestFeatures {
    public final List<MetaDataEntry> metaDataEntries = new ArrayList<MetaDataEntry>();
    public Optional<String> fusedModules;
    public Optional<String> stampType;
    /** The manifest declares a module of the distribution namespace. */
    public boolean distributionFlag;
    /** The manifest sets android:isFeatureSplit. */
    public boolean hasFeatureFlag;

    /** The value of the first meta-data of that name. */
    public Optional<String> findMetaData(String name) {
        return metaDataEntries.stream().filter(m -> name.equals(m.name)).map(m -> m.value).findFirst();
    }
}
