/*
 * Carries a zip anomaly as an IOException made of an anomaly code, a record signature and a file
 * offset, with a message prefixed by the code's name from ZipAnomalyCodes. report turns it into
 * two assertions on the scan context: first a suspicious container structure assertion, then an
 * assessment whose id is chosen from the code. Each of the two gets an AssertionContext when the
 * resource has metadata.
 */
package com.peltara.scan.file.zip;

import com.peltara.definition.v3.AssertionContext;
import com.peltara.scan.Assertion;
import com.peltara.scan.HasAssessment;
import com.peltara.scan.IHeuristic;
import com.peltara.scan.IScanContext;
import com.peltara.scan.IScannableResource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thrown when the structural analysis of the zip headers finds a manipulated
 * or malformed zip file.
 */
@SuppressWarnings("serial")
public final class ZipAnomalyDetected extends IOException {
    public static final Logger logger = LoggerFactory.getLogger(ZipAnomalyDetected.class);

    /**
     * Selects both the name prefix of the message and the assessment id in report.
     */
    public final int code;
    public final int signature;
    /**
     * Byte offset in the file where the anomaly was found, such as a header's start or one of its
     * fields.
     */
    public final long offset;

    public ZipAnomalyDetected(final int code, final String message, final int signature, final long offset) {
        super(ZipAnomalyCodes.nameOf(code) + " " + message);
        this.code = code;
        this.signature = signature;
        this.offset = offset;
    }

    /**
     * Shorthand for code 7, HAS_ENCRYPTED_ENTRY, with an empty message, so its text is that name
     * followed by a space.
     */
    public ZipAnomalyDetected(final long offset) {
        this(7, "", 67324752, offset);
    }

    /**
     * Report this zip anomaly to the context, both as a suspicious container
     * structure assertion and as an assessment for the given heuristic.
     */
    public void report(IScannableResource resource, IScanContext context, IHeuristic heuristic) {
        final Assertion structural = new Assertion("suspicious_container_structure");

        if (null != resource.getMetadata()) {
            structural.assertionContext = new AssertionContext(resource.getMetadata());
        }

        if (logger.isDebugEnabled()) {
            structural.toString();
        }

        // The structural assertion is sent before the code is checked, so even code 0 records it
        // before the exception below.
        context.assertThat(resource, structural);

        final ByteBuffer entropy = ByteBuffer.allocate(12);
        entropy.putInt(signature);
        entropy.putLong(offset);

        // assessment id for the anomaly code; code 0 names no anomaly
        if (code == 0) {
            throw new NullPointerException();
        }
        final int id;
        // Several codes share an id: 2 to 5 map to 1764 and 8 to 10 map to 1767, while 17 to 19
        // and any unknown code fall to 1768; a truncated entry, code 16, gets 8301.
        switch (code) {
            case 1:
                id = 1460;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                id = 1764;
                break;
            case 6:
                id = 1765;
                break;
            case 7:
                id = 1766;
                break;
            case 8:
            case 9:
            case 10:
                id = 1767;
                break;
            case 11:
                id = 8296;
                break;
            case 12:
                id = 8297;
                break;
            case 13:
                id = 8298;
                break;
            case 14:
                id = 8299;
                break;
            case 15:
                id = 8300;
                break;
            case 16:
                id = 8301;
                break;
            default:
                id = 1768;
                break;
        }

        // The chosen id fills both the first argument and the second optional one, while the first
        // optional stays empty.
        final HasAssessment assessment = new HasAssessment(
            id,
            heuristic,
            Optional.<Integer>empty(),
            Optional.of(id),
            false);

        if (null != resource.getMetadata()) {
            assessment.setAssertionContext((new AssertionContext(resource.getMetadata())));
        }

        if (logger.isDebugEnabled()) {
            assessment.toString();
        }

        context.assertThat(resource, assessment);
    }
}
