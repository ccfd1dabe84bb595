package com.peltara.android.xml;

import com.peltara.utils.BinaryInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.apache.commons.lang3.concurrent.LazyInitializer;

/**
 * Loads the platform's resource table (package id 1) from the device's framework resources once.
 * Where the device has none, the table is empty.
 */
public final class SystemTableInitializer extends LazyInitializer<ResourceTable> {
    public static final int PLATFORM_PACKAGE_ID = 1;
    public static final String FRAMEWORK_RES = "/system/framework/framework-res.apk";

    @Override
    protected ResourceTable initialize() {
        ResourceTable table = new ResourceTable();
        File apk = new File(FRAMEWORK_RES);
        if (apk.canRead()) {
            try (ZipFile zip = new ZipFile(apk)) {
                ZipEntry entry = zip.getEntry("resources.arsc");
                if (entry != null) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        BinaryInputStream stream = new BinaryInputStream(in);
                        ChunkHeader header = new ChunkHeader();
                        header.read(stream, true);
                        if (header.type == 2) {
                            table.parseTable(stream);
                        }
                    }
                }
            } catch (Exception e) {
                ResourceTable.LOG.warn("Could not load the platform resource table", e);
            }
        }
        return table;
    }
}
