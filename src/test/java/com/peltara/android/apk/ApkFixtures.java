package com.peltara.android.apk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import com.peltara.file.MediaTypeValues;
import com.peltara.scan.IResourceMetadataFactory;
import com.peltara.scan.ResourceMetadata;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * Builds the binary inputs of the scan tests: a compiled AndroidManifest.xml, a resources.arsc
 * holding one string, and zips.
 */
public final class ApkFixtures {
    public static final String PACKAGE = "com.example.evil";
    public static final int VERSION_NAME_ID = 0x7f010000;

    /** A UTF-16 string pool chunk. */
    static byte[] pool(String... strings) {
        ByteBuffer data = le(4096);
        for (String s : strings) {
            data.putShort((short) s.length()).put(s.getBytes(StandardCharsets.UTF_16LE)).putShort((short) 0);
        }
        while (data.position() % 4 != 0) {
            data.put((byte) 0);
        }
        int start = 28 + 4 * strings.length;
        ByteBuffer b = le(start + data.position());
        b.putShort((short) 1).putShort((short) 28).putInt(b.capacity()).putInt(strings.length).putInt(0).putInt(0)
                .putInt(start).putInt(0);
        int offset = 0;
        for (String s : strings) {
            b.putInt(offset);
            offset += 4 + 2 * s.length();
        }
        b.put(data.array(), 0, data.position());
        return b.array();
    }

    /**
     * &lt;manifest package=PACKAGE android:versionCode=7 android:versionName=@string/app_version&gt;
     * &lt;uses-sdk android:minSdkVersion=21/&gt;&lt;/manifest&gt;
     */
    public static byte[] manifest() {
        // 0 android, 1 uri, 2 manifest, 3 package, 4 versionCode, 5 versionName, 6 uses-sdk, 7 minSdkVersion, 8 PACKAGE
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        write(body, pool("android", "http://schemas.android.com/apk/res/android", "manifest", "package", "versionCode",
                "versionName", "uses-sdk", "minSdkVersion", PACKAGE));
        write(body, le(24).putShort((short) 0x100).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(0).putInt(1).array());
        write(body, element(2, new int[][] {{-1, 3, 8, 3, 8}, {1, 4, -1, 0x10, 7}, {1, 5, -1, 1, VERSION_NAME_ID}}));
        write(body, element(6, new int[][] {{1, 7, -1, 0x10, 21}}));
        write(body, le(24).putShort((short) 0x103).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(-1).putInt(6).array());
        write(body, le(24).putShort((short) 0x103).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(-1).putInt(2).array());
        return chunk(3, 8, body.toByteArray());
    }

    /** A start element; each attribute is {namespace, name, raw value, type, data}. */
    static byte[] element(int name, int[][] attributes) {
        ByteBuffer b = le(36 + 20 * attributes.length);
        b.putShort((short) 0x102).putShort((short) 16).putInt(b.capacity()).putInt(1).putInt(-1).putInt(-1).putInt(name)
                .putShort((short) 20).putShort((short) 20).putShort((short) attributes.length).putInt(0).putShort((short) 0);
        for (int[] a : attributes) {
            b.putInt(a[0]).putInt(a[1]).putInt(a[2]).putShort((short) 8).put((byte) 0).put((byte) a[3]).putInt(a[4]);
        }
        return b.array();
    }

    /** Package 0x7f, type 1 "string", entry 0 "app_version" = "1.0-test". */
    public static byte[] resources() {
        ByteArrayOutputStream pkg = new ByteArrayOutputStream();
        ByteBuffer header = le(280).putInt(0x7f);
        header.put(PACKAGE.getBytes(StandardCharsets.UTF_16LE));
        header.position(4 + 256);
        header.putInt(288).putInt(1).putInt(0).putInt(1).putInt(0); // typeStrings, lastType, keyStrings, lastKey, typeIdOffset
        write(pkg, header.array());
        write(pkg, pool("string"));
        write(pkg, pool("app_version"));
        write(pkg, le(20).putShort((short) 0x202).putShort((short) 16).putInt(20).put((byte) 1).put((byte) 0)
                .putShort((short) 0).putInt(1).putInt(0).array());
        ByteBuffer type = le(68).putShort((short) 0x201).putShort((short) 48).putInt(68).put((byte) 1).put((byte) 0)
                .putShort((short) 0).putInt(1).putInt(52).putInt(28);
        type.position(48);
        type.putInt(0).putShort((short) 8).putShort((short) 0).putInt(0).putShort((short) 8).put((byte) 0).put((byte) 3).putInt(0);
        write(pkg, type.array());
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        write(table, le(4).putInt(1).array());
        write(table, pool("1.0-test"));
        write(table, chunk(0x200, 288, pkg.toByteArray()));
        return chunk(2, 12, table.toByteArray());
    }

    static byte[] chunk(int type, int headerSize, byte[] body) {
        return le(8 + body.length).putShort((short) type).putShort((short) headerSize).putInt(8 + body.length).put(body).array();
    }

    static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    /** A zip of the entries, given as name, bytes, name, bytes...; a name may repeat. */
    public static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putArchiveEntry(new ZipArchiveEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
                zip.closeArchiveEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Metadata by entry name: names ending in .zip are zips. */
    public static final IResourceMetadataFactory METADATA = (stream, path, size, extra) -> {
        ResourceMetadata md = new ResourceMetadata();
        md.put(ResourceMetadata.SIZE, (long) size);
        md.put(ResourceMetadata.NAME, path);
        md.setMediaType(path.endsWith(".zip") ? MediaTypeValues.ZIP : MediaTypeValues.UNKNOWN);
        return md;
    };

    public static File file(File dir, String name, byte[] content) throws IOException {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content);
        }
        return f;
    }
}
