/*
 * Holds the packages of a parsed Android binary resource table, indexed by numeric id and by name,
 * and answers lookups by compound resource id. parseTable reads a package count and a shared
 * string pool. For each package it then reads the header, the type and key string pools and the
 * child chunks, and passes the finished package to mergePackage. mergePackage appends type specs
 * and map entries to a known package with the same id and name, or registers a new one. getEntry
 * and getTypes split an id into package, type and entry parts, and pull in the platform package
 * from PLATFORM_TABLE when it is not yet present.
 */
package com.peltara.android.xml;

import com.peltara.utils.ByteBufferStream;
import com.peltara.utils.ByteBufferUtils;
import com.peltara.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import lombok.SneakyThrows;

import org.apache.commons.lang3.concurrent.ConcurrentException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Container for resource data parsed from an Android resource table chunk.</p>
 */
public final class ResourceTable {

    public static final Logger LOG = LoggerFactory.getLogger(ResourceTable.class);

    /**
     * Static, so every ResourceTable reads from the same initializer. getTypes merges its packages
     * into any table that is asked for the platform package id.
     */
    public static final SystemTableInitializer PLATFORM_TABLE =
            new SystemTableInitializer();

    /**
     * mergePackage keeps this map and packagesByName in step. A later package with the same name
     * but a new id replaces only the name entry.
     */
    public final HashMap<Integer, ResourcePackage> packagesById = new HashMap<Integer, ResourcePackage>();

    public final HashMap<String, ResourcePackage> packagesByName = new HashMap<String, ResourcePackage>();

    public final ResourceValueResolver resolver;

    public ResourceTable() {
        resolver = new ResourceValueResolver(this);
    }

    /**
     * <p>Find a resource entry using a compound resource id.</p>
     *
     * @param compoundId A compound resource id consisting of a package id, resource type id, and entry id.
     * @return An optional representing the result of the lookup.
     */
    public final Optional<ResourceEntry> getEntry(final long compoundId) {
        Optional<ResourceEntry> result = Optional.empty();
        // Zero and negative ids return empty. For 0x7f020001 the entry part is 1. The first type
        // spec in list order that holds entry 1 wins, so configurations added later are never
        // reached by this lookup.
        if (compoundId > 0) {
            int entryId = (int) (compoundId & 0xFFFF);
            for (ResourceTypeSpec typeSpec : getTypes(compoundId)) {
                ResourceEntry resourceEntry = typeSpec.entries.get(entryId);
                if (resourceEntry != null) {
                    result = Optional.of(resourceEntry);
                    break;
                }
            }
        }
        return result;
    }

    public final List<ResourceTypeSpec> getTypes(long compoundId) {
        // For 0x01010005 this gives package 1 and type 1. The low 16 entry bits play no part here.
        int packageId = (int) ((compoundId >> 24) & 0xFF);
        int typeId = (int) ((compoundId >> 16) & 0xFF);
        if (!packagesById.containsKey(packageId)) {
            // Only the platform package id is loaded on demand. Any other unknown package yields
            // an empty list.
            if (packageId != SystemTableInitializer.PLATFORM_PACKAGE_ID) {
                return Collections.emptyList();
            } else {
                try {
                    // The platform packages are merged into this table, so later calls find them
                    // in packagesById. If loading fails, the error is logged and an empty list is
                    // returned, and the next call goes through PLATFORM_TABLE again.
                    ResourceTable platformTable = PLATFORM_TABLE.get();
                    for (ResourcePackage resourcePackage : platformTable.packagesById.values()) {
                        mergePackage(resourcePackage);
                    }
                } catch (ConcurrentException e) {
                    LOG.error("Error initializing platform resource table", e);
                    return Collections.emptyList();
                }
            }
        }
        List<ResourceTypeSpec> result = null;
        // Returns the list stored in the package itself, which holds one type spec per parsed
        // configuration in parse order. A missing package, type map or type id gives an empty
        // immutable list.
        ResourcePackage resourcePackage = packagesById.get(packageId);
        if (resourcePackage != null) {
            HashMap<Integer, List<ResourceTypeSpec>> typeSpecMap = resourcePackage.typesById;
            if (typeSpecMap != null) {
                result = typeSpecMap.get(typeId);
                if (result == null) {
                    result = Collections.emptyList();
                }
            }
        }
        return result != null ? result : Collections.emptyList();
    }

    public final void mergePackage(ResourcePackage resourcePackage) {
        // Two packages that share an id must also share a name, otherwise an
        // IllegalArgumentException names both.
        if (packagesById.containsKey(resourcePackage.id)) {
            ResourcePackage existingPackage = packagesById.get(resourcePackage.id);
            if (existingPackage.id != resourcePackage.id
                    || !existingPackage.name.equals(resourcePackage.name)) {
                throw new IllegalArgumentException(String
                        .format("Cannot merge distinct resource packages: %s:%d != %s:%d",
                                existingPackage.name, existingPackage.id, resourcePackage.name, resourcePackage.id));
            }

            // Incoming specs go after the existing ones, so getEntry and getTypes see the earlier
            // package's configurations first.
            for (List<ResourceTypeSpec> typeSpecs : resourcePackage.typesById.values()) {
                for (ResourceTypeSpec typeSpec : typeSpecs) {
                    List<ResourceTypeSpec> existingSpec = existingPackage.typesById.get(typeSpec.id);
                    if (existingSpec == null) {
                        existingSpec = new LinkedList<>();
                        existingPackage.typesById.put(typeSpec.id, existingSpec);
                        // A type id new to the package is also registered under its name, taken
                        // from the incoming package's typeStrings at id - 1 because type ids start
                        // at 1. Type 3 uses index 2.
                        existingPackage.typesByName.put(resourcePackage.typeStrings.get(typeSpec.id - 1), existingSpec);
                    }
                    existingSpec.add(typeSpec);
                }
            }

            for (ResourceMapEntry resourceMapEntry : resourcePackage.mapEntries.values()) {
                // Map entries whose id is already present are replaced by the incoming ones.
                existingPackage.mapEntries.put(resourceMapEntry.id, resourceMapEntry);
            }
        } else {
            // The package object itself is registered, so later merges with the same id add to
            // this instance.
            packagesById.put(resourcePackage.id, resourcePackage);
            packagesByName.put(resourcePackage.name, resourcePackage);
        }
    }


    /**
     * True when the upper 16 bits are all clear, or when bits 16 to 23 are not all clear. For
     * example, 0x00001234 and 0x01010000 pass, while 0x01000000 fails because it has a high byte
     * but an empty third byte.
     */
    public static boolean isValidPackageId(int packageId) {
        final int mask = 0xffff0000;
        return ((mask & packageId) == 0 || (packageId & 0xff0000) != 0);
    }

    @SneakyThrows
    public final void parseTable(ByteBufferStream byteBufferStream) throws EOFException {
        // The stream must be positioned at the package count. The string pool that follows is
        // passed to every ResourcePackage built below.
        int packageCount = ByteBufferUtils.swap(byteBufferStream.dataStream.readInt());
        ChunkHeader chunkHeader = new ChunkHeader();
        chunkHeader.read(byteBufferStream);
        StringPool stringPool = new StringPool(chunkHeader);
        stringPool.read(byteBufferStream);
        // Each package is merged as soon as its chunks are done. If the stream ends before
        // packageCount is reached, the packages already read stay in the table.
        for (int resourcePackageNum = 0; resourcePackageNum < packageCount; resourcePackageNum++) {
            ChunkHeader packageChunkHeader = new ChunkHeader();
            try {
                packageChunkHeader.read(byteBufferStream, true);
            } catch (EOFException e) {
                // okay - no more packages
                return;
            }
            ResourcePackage resourcePackage = new ResourcePackage(this, packageChunkHeader, stringPool);
            // packageStream counts the bytes read through it. The chunk loop compares that count
            // with the package's declared size.
            ByteBufferStream packageStream = new ByteBufferStream(byteBufferStream);
            resourcePackage.id = ByteBufferUtils.swap(packageStream.dataStream.readInt());
            // The name field is a fixed 256 bytes of UTF-16LE, which is 128 characters. trim
            // strips the trailing NUL padding because it removes every character at or below a
            // space.
            byte[] nameBytes = new byte[256];
            packageStream.dataStream.readFully(nameBytes);
            resourcePackage.name = new String(nameBytes, "UTF-16LE").trim();
            // The unlabelled ints are read only to keep the stream aligned with the fields that
            // follow.
            packageStream.dataStream.readInt();
            resourcePackage.lastPublicType = ByteBufferUtils.swap(packageStream.dataStream.readInt());
            packageStream.dataStream.readInt();
            resourcePackage.lastPublicKey = ByteBufferUtils.swap(packageStream.dataStream.readInt());
            Logger packageLog = ResourcePackage.LOG;
            if (packageLog.isDebugEnabled()) {
                String.format("ResourceTablePackage: id=0x%08x name=%s lastPublicType=0x%08x lastPublicKey=0x%08x",
                        resourcePackage.id, resourcePackage.name, resourcePackage.lastPublicType,
                        resourcePackage.lastPublicKey);
            }
            ChunkHeader typeTableChunk = new ChunkHeader();
            typeTableChunk.read(packageStream, true);
            if (packageLog.isDebugEnabled()) {
                String.format("typeTableChunk: %s", typeTableChunk);
            }
            // If either string pool chunk is not of type 1, no child chunks are read. The package
            // is then merged with only its header fields.
            if (typeTableChunk.type == 1) {
                resourcePackage.typeStrings = new StringPool(typeTableChunk);
                resourcePackage.typeStrings.read(packageStream);
                ChunkHeader keyTableChunk = new ChunkHeader();
                keyTableChunk.read(packageStream, true);
                if (packageLog.isDebugEnabled()) {
                    String.format("keyTableChunk: %s", keyTableChunk);
                }
                if (keyTableChunk.type == 1) {
                    resourcePackage.keyStrings = new StringPool(keyTableChunk);
                    resourcePackage.keyStrings.read(packageStream);
                    // The maps are created only here, so only packages that have both string pools
                    // get them.
                    resourcePackage.mapEntries = new HashMap<>();
                    resourcePackage.typesById = new HashMap<>();
                    resourcePackage.typesByName = new HashMap<>();
                    // The loop stops once the package's declared size less 8 has been consumed, or
                    // when a chunk header hits end of stream. Whatever follows in the outer stream
                    // is left for the next package.
                    while (packageStream.countingStream.getCount() < resourcePackage.header.size - 8) {
                        // The start position lets the code after the switch skip whatever a case
                        // left unread, so the next header is always read at the next chunk
                        // boundary.
                        int chunkStart = (int) packageStream.countingStream.getCount();
                        ChunkHeader chunk = new ChunkHeader();
                        try {
                            chunk.read(packageStream, true);
                        } catch (EOFException e) {
                            break;
                        }
                        if (ResourcePackage.LOG.isDebugEnabled()) {
                            String.format("Found chunk: %s", chunk);
                        }
                        switch (chunk.type) {
                            case 513: {
                                ResourceTypeSpec typeSpec = new ResourceTypeSpec(resourcePackage.table,
                                        resourcePackage.keyStrings, resourcePackage.valueStrings);
                                // typeStream counts from the start of this chunk's body, and the
                                // padding calculation below relies on that count.
                                ByteBufferStream typeStream = new ByteBufferStream(packageStream);
                                typeSpec.id = typeStream.dataStream.readUnsignedByte();
                                typeSpec.flags = typeStream.dataStream.readUnsignedByte();
                                typeStream.dataStream.readShort();
                                typeSpec.entryCount = ByteBufferUtils.swap(typeStream.dataStream.readInt());
                                typeSpec.entriesStart = ByteBufferUtils.swap(typeStream.dataStream.readInt());
                                int configSize = ByteBufferUtils.swap(typeStream.dataStream.readInt());
                                // Each entry needs at least a 4-byte offset, so entryCount cannot
                                // exceed chunk.size / 4. The config must hold at least its own
                                // 4-byte size field and fit in the chunk. Breaking either rule
                                // throws XmlException out of parseTable.
                                if (typeSpec.entryCount < 0 || typeSpec.entryCount > chunk.size / 4
                                        || configSize < 4 || configSize > chunk.size) {
                                    throw new XmlException(String.format(
                                            "Invalid type chunk: entryCount=%d, configSize=%d, chunk=%s",
                                            typeSpec.entryCount, configSize, chunk));
                                }
                                // The config size includes the size field just read, so configSize
                                // 28 leaves 24 bytes to read into configBytes.
                                byte[] configBytes = new byte[configSize - 4];
                                typeStream.dataStream.readFully(configBytes);
                                DataInputStream configStream =
                                        new DataInputStream(new ByteArrayInputStream(configBytes));
                                // The fixed reads take 24 bytes, so a configSize under 28 ends in
                                // an EOFException from configStream. Only language, country and
                                // density are kept.
                                configStream.readShort();
                                configStream.readShort();
                                typeSpec.language = ByteBufferUtils.swap(configStream.readShort());
                                typeSpec.country = ByteBufferUtils.swap(configStream.readShort());
                                configStream.readUnsignedByte();
                                configStream.readUnsignedByte();
                                typeSpec.density = ByteBufferUtils.swap(configStream.readShort());
                                configStream.readUnsignedByte();
                                configStream.readUnsignedByte();
                                configStream.readUnsignedByte();
                                configStream.readUnsignedByte();
                                configStream.readShort();
                                configStream.readShort();
                                configStream.readShort();
                                configStream.readShort();
                                // optional configuration fields, depending on the config size
                                if (configSize >= 32) {
                                    configStream.readUnsignedByte();
                                    configStream.readUnsignedByte();
                                    configStream.readShort();
                                }
                                if (configSize >= 36) {
                                    configStream.readShort();
                                    configStream.readShort();
                                }
                                if (configSize >= 38) {
                                    configStream.readShort();
                                }
                                // The whole config was read into its own array, so any bytes not
                                // read here are ignored and the type stream already sits past the
                                // config, whatever its size.
                                IOUtils.closeQuietly(configStream);
                                // The offset table ends exactly at entriesStart. For entriesStart
                                // 100, 5 entries and 60 bytes counted, the code skips 100 - 20 - 8
                                // - 60 = 12 bytes. A negative result skips nothing.
                                int padding = typeSpec.entriesStart - typeSpec.entryCount * 4 - 8
                                        - (int) typeStream.countingStream.getCount();
                                if (padding > 0) {
                                    typeStream.dataStream.skipBytes(padding);
                                }
                                if (typeSpec.flags == 1) {
                                    ResourceTypeSpec.LOG.isDebugEnabled();
                                }
                                long[] offsets = new long[typeSpec.entryCount];
                                for (int i = 0; i < typeSpec.entryCount; i++) {
                                    // Masking to an unsigned long lets 0xffffffff compare with
                                    // 4294967295L. Without the mask, the int -1 would widen to
                                    // -1L.
                                    offsets[i] = ByteBufferUtils.swap(typeStream.dataStream.readInt()) & 0xffffffffL;
                                }
                                typeSpec.entries = new HashMap<>();
                                typeSpec.entryIndexByName = new HashMap<>();
                                HashMap<Long, ResourceEntry> entriesByOffset = new HashMap<>();
                                // Entry bodies are read in turn from the current stream position,
                                // not by seeking to their offsets. An index that repeats an
                                // earlier offset reuses that ResourceEntry without reading more
                                // bytes.
                                for (int i = 0; i < typeSpec.entryCount; i++) {
                                    long offset = offsets[i];
                                    // an offset of 0xffffffff marks a missing entry
                                    if (offset != 4294967295L) {
                                        ResourceEntry entry = entriesByOffset.get(offset);
                                        if (entry == null) {
                                            ResourceTable table = typeSpec.table;
                                            StringPool keyStrings = typeSpec.keyStrings;
                                            StringPool valueStrings = typeSpec.valueStrings;
                                            entry = new ResourceEntry(table, keyStrings, valueStrings);
                                            // The entry size is skipped. Flag bit 1 chooses a map
                                            // entry over a single value.
                                            typeStream.dataStream.readShort();
                                            short entryFlags = ByteBufferUtils.swap(typeStream.dataStream.readShort());
                                            entry.name = keyStrings.get(
                                                    ByteBufferUtils.swap(typeStream.dataStream.readInt()));
                                            if ((entryFlags & 1) == 0) {
                                                ResourceValue value = new ResourceValue(table, valueStrings);
                                                entry.value = value;
                                                // The value size covers the 8 bytes just read, so a
                                                // size of 8 skips nothing and 12 skips 4.
                                                value.size = ByteBufferUtils.swap(typeStream.readShort());
                                                typeStream.readByte();
                                                value.dataType = typeStream.readByte();
                                                value.data = ByteBufferUtils.swap(typeStream.readInt());
                                                typeStream.skipBytes(value.size - 8);
                                            } else {
                                                // The parent reference is skipped. mapCount then
                                                // gives the number of key and value pairs that
                                                // follow.
                                                typeStream.dataStream.readInt();
                                                int mapCount = ByteBufferUtils.swap(typeStream.dataStream.readInt());
                                                entry.mapValues = new HashMap<>();
                                                for (int j = 0; j < mapCount; j++) {
                                                    int mapKey = ByteBufferUtils.swap(typeStream.dataStream.readInt());
                                                    ResourceValue value =
                                                            new ResourceValue(entry.table, entry.valueStrings);
                                                    value.size = ByteBufferUtils.swap(typeStream.readShort());
                                                    typeStream.readByte();
                                                    value.dataType = typeStream.readByte();
                                                    value.data = ByteBufferUtils.swap(typeStream.readInt());
                                                    typeStream.skipBytes(value.size - 8);
                                                    entry.mapValues.put(mapKey, value);
                                                }
                                            }
                                            entriesByOffset.put(offset, entry);
                                        }
                                        // Entries are keyed by their index in the offset table,
                                        // which is the entry part getEntry takes from a compound
                                        // id. If two entries share a name, the last index wins.
                                        typeSpec.entries.put(i, entry);
                                        typeSpec.entryIndexByName.put(entry.name, i);
                                    }
                                }
                                // Specs of the same type id from different configurations collect
                                // in one list in chunk order, named the same way as in
                                // mergePackage.
                                List<ResourceTypeSpec> typeList = resourcePackage.typesById.get(typeSpec.id);
                                if (typeList == null) {
                                    typeList = new LinkedList<>();
                                    resourcePackage.typesById.put(typeSpec.id, typeList);
                                    resourcePackage.typesByName.put(
                                            resourcePackage.typeStrings.get(typeSpec.id - 1), typeList);
                                }
                                typeList.add(typeSpec);
                                break;
                            }
                            case 514: {
                                ResourceMapEntry mapEntry = new ResourceMapEntry();
                                // This chunk is read straight from packageStream, and the leftover
                                // bytes are skipped after the switch.
                                mapEntry.id = packageStream.dataStream.readUnsignedByte();
                                packageStream.dataStream.readUnsignedByte();
                                packageStream.dataStream.readShort();
                                mapEntry.entryCount = ByteBufferUtils.swap(packageStream.dataStream.readInt());
                                // Each flag takes 4 bytes, hence the chunk.size / 4 bound.
                                if (mapEntry.entryCount < 0 || mapEntry.entryCount > chunk.size / 4) {
                                    throw new XmlException(String.format(
                                            "Invalid type spec chunk: entryCount=%d, chunk=%s",
                                            mapEntry.entryCount, chunk));
                                }
                                mapEntry.flags = new int[mapEntry.entryCount];
                                for (int j = 0; j < mapEntry.entryCount; j++) {
                                    mapEntry.flags[j] = ByteBufferUtils.swap(packageStream.dataStream.readInt());
                                }
                                // A later chunk with the same id replaces this one.
                                resourcePackage.mapEntries.put(mapEntry.id, mapEntry);
                                break;
                            }
                            case 515: {
                                // Each library record is a 4-byte id and a 256-byte name. They are
                                // read only to move past them, and nothing is kept.
                                int libraryCount = ByteBufferUtils.swap(packageStream.dataStream.readInt());
                                for (int j = 0; j < libraryCount; j++) {
                                    packageStream.dataStream.readInt();
                                    byte[] libraryNameBytes = new byte[256];
                                    packageStream.dataStream.readFully(libraryNameBytes);
                                    new String(libraryNameBytes, "UTF-16LE");
                                }
                            }
                            // falls through
                            default:
                                if (ResourcePackage.LOG.isDebugEnabled()) {
                                    String.format("Found unsupported chunk type: 0x%08x, chunk=%s", chunk.type, chunk);
                                }
                                break;
                        }
                        int chunkBytesRead = (int) packageStream.countingStream.getCount() - chunkStart;
                        Logger chunkLog = ResourcePackage.LOG;
                        if (chunkLog.isDebugEnabled()) {
                            String.format("chunk.size=%d, chunkBytesRead=%d", chunk.size, chunkBytesRead);
                        }
                        // An overrun is only logged. remaining is then negative, so nothing is
                        // skipped and the next header is read from wherever the stream stands.
                        if (chunkBytesRead > chunk.size) {
                            chunkLog.error(String.format("Buffer overflow.  Read %d bytes during read of %d byte chunk",
                                    chunkBytesRead, chunk.size));
                        }
                        // For a 100-byte chunk of which 60 bytes were read, 40 bytes are skipped.
                        int remaining = chunk.size - chunkBytesRead;
                        if (remaining > 0) {
                            packageStream.dataStream.skipBytes(remaining);
                        }
                    }
                }
            }
            // The package is merged even when its string pools were missing and no type data was
            // read.
            mergePackage(resourcePackage);
        }
    }
}
