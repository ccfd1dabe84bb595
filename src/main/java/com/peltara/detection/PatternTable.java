/*
 * Stores byte patterns in an open-addressed hash table keyed by each pattern's hash and returns
 * every pattern sharing a given hash value. Both load variants end in build, which fixes the
 * window, counts distinct hashes, sizes the slots with allocateSlots and inserts through add.
 * Patterns made by createHashedPattern report matches back to this table, which passes them to the
 * listeners in LISTENERS. copy and merge create new tables from the stored contents.
 */
package com.peltara.detection;

import com.peltara.utils.ByteArrayKey;
import com.peltara.utils.ByteBufferUtils;
import com.peltara.utils.MatchListener;
import com.peltara.utils.Pattern;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PatternTable implements MatchListener {
    /**
     * One list per thread, static and so shared by every table; clearListeners on any table
     * empties it for all tables on that thread.
     */
    public static final ThreadLocal<ArrayList<MatchListener>> LISTENERS = new ThreadLocal();
    public static final Logger LOG = LoggerFactory.getLogger(PatternTable.class);
    private static final Integer MAX_TABLE_SIZE = 131072;
    public final boolean assertable;
    /**
     * Reported by size: the constructor's size raised to at least 2, or the count read by load;
     * build leaves it as is, so it need not match the slot or hash count.
     */
    public int entryCount;
    public int mask;
    public Node[] slots;
    /**
     * Window handed to every HashedPattern and to RollingScanner's hash; build sets it to the
     * shortest pattern length, at most 31.
     */
    public int window;
    public Optional<Integer> type = Optional.empty();

    public static final class Node {
        public final int hash;
        public final ArrayList<HashedPattern> patterns;

        public Node(int hashCode, ArrayList<HashedPattern> patterns) {
            this.hash = hashCode;
            this.patterns = patterns;
        }

        public Node(HashedPattern pattern) {
            this.hash = pattern.hashCode();
            this.patterns = new ArrayList();
            this.patterns.add(pattern);
        }
    }

    // Open addressing with linear probing: walk forward until a free slot or the node for this hash.
    public final void add(HashedPattern pattern) {
        // Masking runs at the top of each pass, so stepping past the last slot wraps to slot 0.
        // The loop has no other exit, so the table must hold a free slot or this hash's node.
        int index = pattern.hash;
        Node node;
        while (true) {
            index &= mask;
            node = slots[index];
            if (node == null || node.hash == pattern.hash) {
                break;
            }
            index++;
        }
        // Equal patterns are not merged: each one becomes its own list entry.
        if (node == null) {
            slots[index] = new Node(pattern);
        } else {
            node.patterns.add(pattern);
        }
    }

    // Allocates a power-of-two slot array about four times the number of distinct hashes.
    public final void allocateSlots(int entryCount) {
        int maxSize = MAX_TABLE_SIZE.intValue();

        if (entryCount > maxSize) {
            throw new IllegalStateException(String.format("Slot count (%d) is over MAX_TABLE_SIZE (%d)", new Object[]{Integer.valueOf(entryCount), MAX_TABLE_SIZE}));
        }
        int num = entryCount * 4;
        int size;
        // Doubles from 8 until size reaches num or passes the cap. Example: 5 hashes give num 20,
        // sizes 8, 16, 32, mask 31. 40000 hashes give num 160000; size reaches 262144 and is
        // logged and cut to 131072.
        for (size = 8; size <= maxSize && num > size; size *= 2) {
        }
        if (size > maxSize) {
            LOG.error("Capping loaded slot count ({}) to MAX_TABLE_SIZE ({})", Integer.valueOf(num), MAX_TABLE_SIZE);
            size = maxSize;
        }
        this.mask = size - 1;
        this.slots = new Node[size];
    }

    /**
     * Entry i of assertionDefinitions belongs to pattern i, so it needs an entry for every
     * pattern; null leaves all patterns without assertions. The HashMap only counts distinct
     * hashes for allocateSlots, and add then places each pattern.
     */
    public final void build(ArrayList<byte[]> patterns, ArrayList<AssertionDefinition[]> assertionDefinitions) {
        // An empty list keeps 31, and a zero-length pattern drops the window to 0.
        int minWindow = 31;
        for (byte[] bArr : patterns) {
            if (bArr.length < minWindow) {
                minWindow = bArr.length;
            }
        }
        // Must precede createHashedPattern, which passes this window into each HashedPattern.
        this.window = minWindow;
        HashMap<Integer, Node> hashMap = new HashMap<>();
        for (int i = 0; i < patterns.size(); i++) {
            HashedPattern createHashedPattern = createHashedPattern((byte[]) patterns.get(i));
            if (assertionDefinitions != null) {
                createHashedPattern.assertions = (AssertionDefinition[]) assertionDefinitions.get(i);
            }
            Node node = (Node) hashMap.get(Integer.valueOf(createHashedPattern.hash));
            if (node == null) {
                hashMap.put(Integer.valueOf(createHashedPattern.hash), new Node(createHashedPattern));
            } else {
                node.patterns.add(createHashedPattern);
            }
        }
        allocateSlots(hashMap.keySet().size());
        for (Node it : hashMap.values()) {
            Iterator<HashedPattern> it2 = it.patterns.iterator();
            while (it2.hasNext()) {
                add(it2.next());
            }
        }
    }

    /**
     * Same probe as add, read-only: null on reaching an empty slot. Needs allocated slots.
     */
    public final ArrayList<HashedPattern> get(int hashcode) {
        Node[] slots = this.slots;
        int mask = this.mask;
        int index = hashcode & mask;
        while (true) {
            Node node = slots[index];
            if (node == null || node.hash == hashcode) {
                return node == null ? null : node.patterns;
            }
            index++;
            index &= mask;
        }
    }

    public final int getWindow() {
        return this.window;
    }

    public final int size() {
        return this.entryCount;
    }

    public PatternTable() {
        this(true);
    }

    public PatternTable(int size, int window) {
        this(size, window, true);
    }

    /**
     * Example: size 0 gives entryCount 2, num 8 and 8 slots.
     */
    public PatternTable(int size, int window, boolean assertable) {
        this.assertable = assertable;
        this.window = Math.min(31, window);
        this.entryCount = Math.max(size, 2);
        allocateSlots(this.entryCount);
    }

    /**
     * Leaves slots null and window 0; copy sets slots directly and merge fills them through build.
     */
    public PatternTable(int size, boolean assertable) {
        this.entryCount = Math.max(size, 2);
        this.assertable = assertable;
    }

    public PatternTable(Optional<Integer> type) {
        this.type = type;
        this.assertable = true;
    }

    public PatternTable(boolean assertable) {
        this.assertable = assertable;
    }

    public void addListener(MatchListener listener) {
        getListeners().add(listener);
    }

    public void clearListeners() {
        getListeners().clear();
    }

    /**
     * Keeps each node at the same slot index under the same mask, so probes still land without
     * rehashing. Patterns are recreated with this window; assertion arrays are new, with
     * definitions rebuilt only where their assertable flag differs from the argument. Needs
     * allocated slots.
     */
    public PatternTable copy(boolean assertable) {
        PatternTable newTable = new PatternTable(this.entryCount, assertable);
        newTable.window = this.window;
        newTable.mask = this.mask;
        newTable.slots = new Node[this.slots.length];
        newTable.type = this.type;

        for (int i = 0; i < this.slots.length; i++) {
            Node n = this.slots[i];
            if (!(n == null || n.patterns == null)) {
                ArrayList<HashedPattern> newPatterns = new ArrayList<>();

                for (HashedPattern p : (ArrayList<HashedPattern>)n.patterns) {
                    HashedPattern newPattern = new HashedPattern(p.bytes, this.window);
                    if (p.assertions != null) {
                        AssertionDefinition[] newAssertions = new AssertionDefinition[p.assertions.length];
                        for (int j = 0; j < newAssertions.length; j++) {
                            AssertionDefinition assertion = p.assertions[j];

                            if (assertion.isAssertable() != assertable) {
                                newAssertions[j] = new AssertionDefinition(assertion.getType(),
                                        assertion.getId(),
                                        assertion.getHeuristicId(),
                                        assertion.getCodeFamilyVersionId(),
                                        assertion.isServerOnly(),
                                        assertable);
                            } else {
                                newAssertions[j] = assertion;
                            }
                        }
                        newPattern.assertions = newAssertions;
                    }

                    newPatterns.add(newPattern);
                }

                newTable.slots[i] = new Node(n.hash, newPatterns);
            }
        }

        return newTable;
    }

    public final long countDataSize() {
        long sum = 0;
        for (Node node : this.slots) {
            if (!(node == null || node.patterns == null)) {
                for (HashedPattern hashedPattern : (ArrayList<HashedPattern>) node.patterns) {
                    if (!(hashedPattern == null || hashedPattern.bytes == null)) {
                        sum += (long)hashedPattern.bytes.length;
                    }
                }
            }
        }
        return sum;
    }

    public HashedPattern createHashedPattern(byte[] patternMatch) {
        HashedPattern newHash = new HashedPattern(patternMatch, this.window);
        newHash.listeners.add(this);
        return newHash;
    }

    public HashSet<Integer> getHeuristicIds() {
        HashSet<Integer> heuristicIds = new HashSet<>();
        if (this.slots != null) {
            for (Node node : this.slots) {
                if (!(node == null || node.patterns == null)) {
                    for (HashedPattern hashedPattern : (ArrayList<HashedPattern>) node.patterns) {
                        if (hashedPattern.assertions != null) {
                            for (AssertionDefinition assertion : hashedPattern.assertions) {
                                if (assertion.getHeuristicId().isPresent()) {
                                    heuristicIds.add(assertion.getHeuristicId().get());
                                }
                            }
                        }
                    }
                }
            }
        }
        return heuristicIds;
    }

    public ArrayList<MatchListener> getListeners() {
        if (LISTENERS.get() == null) {
            LISTENERS.set(new ArrayList<>());
        }
        return LISTENERS.get();
    }

    /**
     * Keys are the stored arrays themselves, and arrays hash by identity, so equal-byte patterns
     * stay separate keys. Patterns without assertions are left out; a repeated primary id keeps
     * the later definition.
     */
    public Map<byte[], Map<Long, AssertionDefinition>> getPatterns() {
        Map<byte[], Map<Long, AssertionDefinition>> patterns = new HashMap<>();
        for (Node node : this.slots) {
            if (node != null) {
                if (node.patterns != null) {
                    for (HashedPattern pattern : (ArrayList<HashedPattern>) node.patterns) {
                        if (pattern.assertions != null) {
                            Map<Long, AssertionDefinition> assertions = new HashMap<>();
                            for (AssertionDefinition assertionDefinition : pattern.assertions) {
                                assertions.put(assertionDefinition.getPrimaryId(), assertionDefinition);
                            }
                            patterns.put(pattern.bytes, assertions);
                        }
                    }
                }
            }
        }
        return patterns;
    }

    public Optional<Integer> getType() {
        return this.type;
    }

    public boolean isAssertable() {
        return this.assertable;
    }

    public void load(InputStream stream) throws IOException {
        load(stream, 4);
    }

    public void load(InputStream stream, int type) throws IOException {
        load(stream, type, true);
    }

    /**
     * Every number is read with readLong: a record count, then per record three values when type
     * is 104 (heuristic id, code family version id, and a server-only flag that is true only for
     * 1), three skipped values, the pattern length and bytes, an assertion count, then two numbers
     * per assertion used as its type and id.
     */
    public void load(InputStream stream, int type, boolean isAssertable) throws IOException {
        this.type = Optional.of(type);

        // The int cast keeps only the low 32 bits of the stored count.
        this.entryCount = (int) ByteBufferUtils.readLong(stream);

        ArrayList<byte[]> patterns = new ArrayList<>();
        ArrayList<AssertionDefinition[]> assertions = new ArrayList<>();

        for (int i = 0; i < this.entryCount; i++) {
            Optional<Integer> heuristicId = Optional.empty();
            Optional<Integer> codeFamilyVersionId = Optional.empty();
            boolean isServerOnly = false;
            if (type == 104) {
                heuristicId = Optional.of((int) ByteBufferUtils.readLong(stream));
                codeFamilyVersionId = Optional.of((int) ByteBufferUtils.readLong(stream));
                isServerOnly = ((int) ByteBufferUtils.readLong(stream)) == 1;
            }

            // three values that are read and skipped
            ByteBufferUtils.readLong(stream);
            ByteBufferUtils.readLong(stream);
            ByteBufferUtils.readLong(stream);

            int length = (int) ByteBufferUtils.readLong(stream);
            byte[] pattern = new byte[length];
            int remaining = length;
            // If the stream ends early the loop stops and the rest of the pattern stays zero.
            while (remaining > 0) {
                int ok = stream.read(pattern, length - remaining, remaining);
                if (ok <= 0) {
                    break;
                }
                remaining -= ok;
            }

            patterns.add(pattern);

            int numAssertions = (int) ByteBufferUtils.readLong(stream);
            AssertionDefinition[] assertionArray = new AssertionDefinition[numAssertions];
            for (int j = 0; j < assertionArray.length; j++) {
                assertionArray[j] = new AssertionDefinition((int) ByteBufferUtils.readLong(stream),
                        ByteBufferUtils.readLong(stream),
                        heuristicId,
                        codeFamilyVersionId,
                        isServerOnly,
                        isAssertable);
            }
            assertions.add(assertionArray);
        }

        build(patterns, assertions);
    }

    /**
     * Types must be equal Optionals, both empty counting as equal. A pattern in both tables gets
     * the other's definitions merged in by primary id; one only in the other table is taken whole.
     * getPatterns builds fresh maps, so neither source table changes. The result is assertable
     * only if both inputs are.
     */
    public PatternTable merge(PatternTable other) {
        if (!this.type.equals(other.type)) {
            throw new IllegalArgumentException(String.format("Cannot merge pattern tables of different" +
                    " type: %s != %s", this.type, other.type));
        }

        HashMap<ByteArrayKey, Map<Long, AssertionDefinition>> mergedPatterns = new HashMap<>();
        for (Map.Entry<byte[], Map<Long, AssertionDefinition>> entry : getPatterns().entrySet()) {
            mergedPatterns.put(new ByteArrayKey(entry.getKey()), entry.getValue());
        }

        for (Map.Entry<byte[], Map<Long, AssertionDefinition>> entry : other.getPatterns().entrySet()) {
            ByteArrayKey heuristicPattern = new ByteArrayKey(entry.getKey());
            if (mergedPatterns.containsKey(heuristicPattern)) {
                Map<Long, AssertionDefinition> definitionMap = mergedPatterns.get(heuristicPattern);
                // an existing assertable definition wins over the other table's one
                for (AssertionDefinition x : entry.getValue().values()) {
                    if (!definitionMap.containsKey(x.getPrimaryId())
                            || !definitionMap.get(x.getPrimaryId()).isAssertable()) {
                        definitionMap.put(x.getPrimaryId(), x);
                    }
                }
            } else {
                mergedPatterns.put(heuristicPattern, entry.getValue());
            }
        }

        ArrayList<byte[]> patterns = new ArrayList<>();
        ArrayList<AssertionDefinition[]> assertions = new ArrayList<>();
        for (Map.Entry<ByteArrayKey, Map<Long, AssertionDefinition>> entry : mergedPatterns.entrySet()) {
            patterns.add(entry.getKey().bytes.clone());
            assertions.add(entry.getValue().values().toArray(new AssertionDefinition[0]));
        }

        PatternTable result = new PatternTable(mergedPatterns.size(),
                this.assertable && other.assertable ? true : false);
        result.build(patterns, assertions);

        return result;
    }

    public void load(ArrayList<byte[]> items) {
        build(items, null);
    }

    /**
     * Relays to the calling thread's listeners, not a per-table list.
     */
    @Override
    public void matched(Pattern isMatch, int offset) {
        Iterator it = getListeners().iterator();
        while (it.hasNext()) {
            ((MatchListener) it.next()).matched(isMatch, offset);
        }
    }
}
