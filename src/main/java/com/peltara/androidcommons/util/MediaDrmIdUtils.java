package com.peltara.androidcommons.util;

import android.media.MediaDrm;
import android.util.Base64;

import java.util.UUID;

/**
 * The device-unique id of the Widevine DRM scheme.
 */
public final class MediaDrmIdUtils {
    public static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    private MediaDrmIdUtils() {
    }

    /**
     * @return the id, Base64 encoded, or null when the scheme is not available
     */
    @SuppressWarnings("deprecation")
    public static String getMediaDrmId() {
        MediaDrm mediaDrm = null;
        try {
            mediaDrm = new MediaDrm(WIDEVINE_UUID);
            byte[] id = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            return Base64.encodeToString(id, Base64.NO_WRAP);
        } catch (Throwable e) {
            return null;
        } finally {
            if (mediaDrm != null) {
                mediaDrm.release();
            }
        }
    }
}
