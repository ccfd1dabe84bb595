package com.peltara.mimetype;

import org.apache.tika.mime.MediaTypeRegistry;

public interface IHasMediaTypeRegistry {
    MediaTypeRegistry getMediaTypeRegistry();
}
