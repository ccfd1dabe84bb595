package com.peltara.sdkcoresecurity.internal.threat;

/**
 * The enterprise app's threat listener, kept by the starter from launch until a reset.
 */
public interface SdkCoreSecurityThreatListener {
}
