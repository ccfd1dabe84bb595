package com.peltara.android.apk.manifest;

import com.peltara.android.xml.ResourceTable;
import com.peltara.android.xml.XmlAttribute;
import com.peltara.android.xml.XmlParserContext;
import com.peltara.android.xml.XmlStartElement;
import com.peltara.scan.IResourceMetadataFactory;
import com.peltara.scan.ResourceMetadata;
import java.io.IOException;
import java.io.InputStream;

/**
 * The parts of a binary AndroidManifest.xml the scanners use.
 */
public class Manifest {
    public static final String DISTRIBUTION_NS = "http://schemas.android.com/apk/distribution";

    public String packageName;
    public String versionCode;
    public String versionName;
    public String minSdkVersion;
    public String targetSdkVersion;
    public boolean isSplit;
    public final boolean hasResources;
    public ResourceMetadata metadata = new ResourceMetadata();
    /** Null unless the manifest carries split or app bundle markers. */
    public ManifestFeatures features = new ManifestFeatures();

    public Manifest(InputStream in) throws ManifestException {
        this(in, new ResourceTable(), false);
    }

    /** Attribute values that refer to resources are resolved through the table. */
    public Manifest(InputStream in, ResourceTable resources) throws ManifestException {
        this(in, resources, true);
    }

    private Manifest(InputStream in, ResourceTable resources, boolean hasResources) throws ManifestException {
        this.hasResources = hasResources;
        try {
            new XmlParserContext(resources).parse(in, node -> {
                if (node instanceof XmlStartElement) {
                    read((XmlStartElement) node);
                }
            });
        } catch (IOException | RuntimeException e) {
            throw new ManifestException("Could not parse manifest: " + e.getMessage(), e);
        }
        if (packageName == null) {
            throw new ManifestException("Manifest names no package");
        }
        if (!isSplit && !features.hasFeatureFlag && !features.distributionFlag
                && !features.findMetaData("com.android.vending.splits").isPresent()
                && !features.findMetaData("com.android.dynamic.apk.fused.modules").isPresent()
                && !features.findMetaData("com.android.stamp.type").isPresent()) {
            features = null;
        }
    }

    private void read(XmlStartElement element) {
        if (DISTRIBUTION_NS.equals(element.namespace)) {
            features.distributionFlag = true;
        }
        switch (element.name) {
            case "manifest":
                packageName = value(element, "package");
                versionCode = value(element, "versionCode");
                versionName = value(element, "versionName");
                String split = value(element, "split");
                isSplit = split != null && !split.isEmpty();
                features.hasFeatureFlag = "true".equals(value(element, "isFeatureSplit"));
                break;
            case "uses-sdk":
                minSdkVersion = value(element, "minSdkVersion");
                targetSdkVersion = value(element, "targetSdkVersion");
                break;
            case "meta-data":
                features.metaDataEntries.add(new MetaDataEntry(value(element, "name"), value(element, "value")));
                break;
            default:
                break;
        }
    }

    private static String value(XmlStartElement element, String name) {
        for (XmlAttribute attribute : element.attributes) {
            if (name.equals(attribute.name)) {
                return attribute.getValue();
            }
        }
        return null;
    }

    /** Builds the manifest's metadata (media type, size) from its bytes. */
    public void populateMetadata(IResourceMetadataFactory factory, InputStream in, int size) {
        metadata = factory.createMetadata(in, "/AndroidManifest.xml", size, null);
    }
}
