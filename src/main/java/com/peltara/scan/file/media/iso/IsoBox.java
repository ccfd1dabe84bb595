package com.peltara.scan.file.media.iso;

import com.google.common.base.Charsets;
import com.google.common.primitives.UnsignedInts;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Represents a single box in an ISO format.
 *
 * This is not a general-purpose library for the ISO format, it's just an on-the-fly
 * parser.
 *
 * To accomplish that, the class takes some liberties with exactly what is and isn't
 * a valid box, as files found "in the wild" are not always standards conforming.
 */
public final class IsoBox {
    /** Parent source object */
    public final IsoSource source;

    /** Stream for the contents of the box */
    public final InputStream stream;

    /** The "fourcc" is a four character code representing the box type */
    public final String fourCc;

    /** Parsed box type */
    public final BoxType type;

    /** Layer in the tree that the box is found */
    public final int depth;

    /** Size of the box in bytes, header included */
    public long size;

    /** The size in bytes of the header */
    public final int headerLength;

    /** Offset to the start of the box as counted from the start of the ISO file */
    public final long offset;

    /** Containing box, null for the root */
    public final IsoBox parent;

    /**
     * Parsing has failed indicating there is an issue with the file.
     */
    public static final class MalformedBoxException extends IOException {
        public MalformedBoxException(String message) {
            super(message);
        }
    }

    /**
     * Reads a box from the data stream, passing back a parsed Box object.
     *
     * @param source ISO source being read
     * @param rc stream buffered for reading
     * @param parent containing (parent) box
     * @param eoc offset in the source at which the box starts
     * @return Parsed IsoBox
     * @throws IOException if anything goes wrong parsing the Box
     */
    public static IsoBox read(IsoSource source, BufferedInputStream rc, IsoBox parent, long eoc) throws IOException {
        // The DataInputStream reads straight from rc, so every byte consumed here also moves the
        // caller's buffered stream. On return that stream sits at the first payload byte.
        DataInputStream din = new DataInputStream(rc);

        // Total length of header including any 4CC and length "extensions" found
        int headerLength = 8;

        // Read box size and fourcc from stream, then try to resolve them
        long size;
        byte[] fourCcData = new byte[4];

        // A size of zero under the root box means the box runs to the end of the source;
        // anywhere else the zero size field is passed over and the next size is read.
        do {
            // The size field is unsigned. toLong keeps values of 2^31 and above positive, so
            // 0xFFFFFFFF becomes 4294967295 rather than -1.
            size = UnsignedInts.toLong(din.readInt());
            if (size == 1) {
                // This is a large size box type
                din.readFully(fourCcData);
                headerLength += 8;
                // The 64-bit size is read as signed. Values of 2^63 and above come out negative
                // and are rejected by the check below.
                size = din.readLong();
                // A large box needs at least 16 bytes: the 8-byte compact header plus the 8-byte
                // extended size.
                if (size < 16) {
                    throw new MalformedBoxException("Large format size is smaller than minimum required");
                }
            } else if (size == 0) {
                if (parent.type == BoxType.ROOT) {
                    din.readFully(fourCcData);
                    // The box extends to the end of the source, if its length is known
                    if (source.getLength() > 0) {
                        // For example, a source length of 1000 with the box starting at 200 gives
                        // a size of 800.
                        size = source.getLength() - eoc;
                    } else {
                        // When the source length is unknown, the box is treated as unbounded.
                        size = Long.MAX_VALUE;
                    }
                } else {
                    // Account for the four bytes of the zero size field
                    eoc += 4;
                }
            } else {
                // This is an ordinary box type
                din.readFully(fourCcData);
            }
        } while (size == 0);

        // The size must cover the header read so far: at least 8 bytes, or 16 in the large form.
        if (size < headerLength) {
            throw new MalformedBoxException("Unexpected truncated box size: " + size);
        }

        // This string is ordinary ASCII text (not UTF-8 or otherwise)
        String fourCc = new String(fourCcData, Charsets.US_ASCII);
        if (fourCc.length() != 4) {
            throw new IllegalArgumentException("FourCC is not four characters in length");
        }

        // Determine if the box is a valid type we know or just a general box
        BoxType type;
        try {
            // valueOf only matches enum constant names exactly, case included. Any other code
            // becomes UNRECOGNIZED instead of failing the parse.
            type = BoxType.valueOf(fourCc);
        } catch (IllegalArgumentException iae) {
            type = BoxType.UNRECOGNIZED;
        }

        // Boxes of kind 3 carry 28 more header bytes, which are skipped
        if (type.kind == 3) {
            din.readFully(new byte[28]);
            // The skipped bytes count as header, so they are excluded from the payload size.
            headerLength += 28;
            if (size < headerLength) {
                throw new MalformedBoxException("Unexpected truncated box size: " + size);
            }
        }

        // The offset is eoc, which has moved past any zero size fields that were passed over.
        return new IsoBox(source, rc, fourCc, type, parent, size, headerLength, eoc);
    }

    /**
     * Boxes of kind 2 and 3 hold child boxes.
     *
     * @return whether the box is a container
     */
    public final boolean isContainer() {
        int kind = type.kind;
        return kind == 2 || kind == 3;
    }

    @Override
    public final String toString() {
        StringBuffer v = new StringBuffer();

        // Two spaces of indent per level of depth.
        for (int d = 0; d < depth; d++) v.append("  ");

        v.append("[");
        v.append(fourCc + ", " + type.name());
        v.append(", " + size);
        v.append(", offset = " + offset);

        v.append(", parent = " + (parent == null ? "null" : parent.type.name()));
        v.append("]");

        return v.toString();
    }

    /**
     * Special constructor to be used once for creating the default/root node value.
     *
     * @param source ISO source file
     */
    public IsoBox(IsoSource source) throws IOException {
        // The root spans the whole source with no header and offset 0, so its payload size equals
        // the source length.
        this(source, source.getInputStream(), BoxType.ROOT.getFourCc(), BoxType.ROOT, null,
                source.getLength(), 0, 0);
    }

    public IsoBox(IsoSource source, InputStream stream, String fourCc, BoxType type, IsoBox parent, long size,
                  int headerLength, long offset) {
        this.source = source;
        this.stream = stream;
        this.fourCc = fourCc;
        this.type = type;
        this.parent = parent;
        this.size = size;
        this.headerLength = headerLength;
        this.offset = offset;

        // Calculate the depth of the box in the tree from the root node
        this.depth = (parent == null) ? 0 : parent.getDepth() + 1;
    }

    /**
     * Gets the size of the box payload
     *
     * @return Payload size in bytes
     */
    public final long getPayloadSize() {
        // For example, a large box of size 100 has a 16-byte header and 84 bytes of payload.
        return this.size - this.headerLength;
    }

    /**
     * Gets the depth of the box in the tree. The top-most box (the file itself) has a depth of
     * zero.
     *
     * @return box depth in the hierarchy
     */
    public final int getDepth() {
        return this.depth;
    }

    /**
     * Get the header length, indicating the position that the payload (if any) should start
     * at.
     *
     * @return header length
     */
    public final int getHeaderLength() {
        return this.headerLength;
    }

    /**
     * Get the offset position in the file where the box starts.
     *
     * @return offset
     */
    public final long getOffset() {
        return this.offset;
    }

}
