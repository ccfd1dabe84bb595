package com.peltara.scan.file.zip;

import java.util.List;

/**
 * A zip reader that records the irregularities it meets.
 */
public interface AnomalyReportingStream {
    List<ZipAnomalyDetected> getAnomalies();
}
