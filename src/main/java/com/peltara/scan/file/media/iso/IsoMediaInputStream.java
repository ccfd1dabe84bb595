package com.peltara.scan.file.media.iso;

import com.peltara.scan.ScannableInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.apache.tika.mime.MediaType;

/**
 * ISO media (MP4, 3GPP) content of a container entry.
 */
public class IsoMediaInputStream extends ScannableInputStream implements IsoSource {
    public final long length;
    public final List<BoxAnomalyException> anomalies = new ArrayList<BoxAnomalyException>();

    public IsoMediaInputStream(String uri, InputStream input, long size, MediaType mediaType) {
        super(uri, input, (int) size, mediaType);
        this.length = size;
    }

    @Override
    public InputStream getInputStream() {
        return input;
    }

    @Override
    public long getLength() {
        return length;
    }

    @Override
    public List<BoxAnomalyException> getAnomalies() {
        return anomalies;
    }
}
