package com.peltara.scan.file;

import com.peltara.scan.IScannableResource;
import java.io.Closeable;

/**
 * A scannable resource backed by a file.
 */
public interface IScannableFile extends IScannableResource, Closeable {
    @Override
    void close();
}
