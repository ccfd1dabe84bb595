package com.peltara.scan.file.media.iso;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * ISO base media content and the anomalies found reading it.
 */
public interface IsoSource {
    InputStream getInputStream() throws IOException;

    long getLength();

    List<BoxAnomalyException> getAnomalies();
}
