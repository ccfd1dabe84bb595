package com.peltara.scan.file.media.id3;

import com.peltara.file.MediaTypeValues;
import com.peltara.scan.ScannableInputStream;
import java.io.InputStream;

/**
 * MP3 content of a container entry.
 */
public class Id3TagInputStream extends ScannableInputStream {
    public Id3TagInputStream(String uri, InputStream input) {
        super(uri, input, -1, MediaTypeValues.MP3);
    }

    public static ScannableInputStream createId3TagInputStream(String uri, InputStream input) {
        return new Id3TagInputStream(uri, input);
    }
}
