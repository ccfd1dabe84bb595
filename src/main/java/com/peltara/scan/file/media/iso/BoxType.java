package com.peltara.scan.file.media.iso;

/**
 * ISO base media box types by four-character code. Kind 1 holds data, 2 holds child boxes, 3 holds
 * child boxes after a 28-byte sample entry header.
 */
public enum BoxType {
    ROOT("root", 2),
    UNRECOGNIZED("????", 1),
    ftyp(1), moov(2), trak(2), mdia(2), minf(2), stbl(2), dinf(2), edts(2), udta(2), mvex(2), moof(2), traf(2),
    stsd(1), mdat(1), free(1), skip(1), mvhd(1), tkhd(1), mdhd(1), hdlr(1), meta(1),
    mp4a(3), samr(3), sawb(3);

    public final String fourCc;
    public final int kind;

    BoxType(int kind) {
        this.fourCc = name();
        this.kind = kind;
    }

    BoxType(String fourCc, int kind) {
        this.fourCc = fourCc;
        this.kind = kind;
    }

    public String getFourCc() {
        return fourCc;
    }
}
