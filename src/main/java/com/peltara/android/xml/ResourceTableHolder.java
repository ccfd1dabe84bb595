package com.peltara.android.xml;

/**
 * <p>Holds a reference to a resource table.</p>
 */
public final class ResourceTableHolder {
    public final ResourceTable table;
    public ResourceTableHolder(ResourceTable table) {
        this.table = table;
    }

}
