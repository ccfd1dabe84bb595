/*
 * Reads a source in chunks into two half-size arrays, keeping the previous chunk beside the fresh
 * one. It can also hash the bytes and measure their entropy over everything read. A subclass
 * supplies sourceRead. acquire resets the counters, the digest and the histogram before each new
 * source. Each read swaps the halves and then fills right, so left holds the chunk before it.
 * getHash and getEntropy compute lazily from what was read since acquire and cache the answer.
 */
package com.peltara.scan;

import com.peltara.utils.ByteHistogram;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ContentBuffer {
    private static Logger log = LoggerFactory.getLogger(StreamBuffer.class);

    public ByteHistogram entropyStats;
    public byte[] left;
    public byte[] right;
    public MessageDigest digest;
    public int size;
    public int availableBytes;
    public int totalFetched;
    public byte[] hash;
    public Double entropy;

    public ContentBuffer(final int size, boolean hash, boolean entropy) {
        super();
        // The total size is split in two, one half per array.
        allocate(size);
        if (hash){
            try {
                // An unavailable SHA1 surfaces as IllegalArgumentException from the constructor.
                digest = MessageDigest.getInstance("SHA1");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalArgumentException("Hashing requested, but requested algorithm is unavailable.", e);
            }
        }
        if (entropy){
            entropyStats = new ByteHistogram();
        }
    }

    /**
     * size is the expected source length used by getRemainingBytes; the arrays are kept, and only
     * counters and cached results reset.
     */
    public void acquire(final int size) {
        this.size = size;
        totalFetched = 0;
        availableBytes = 0;
        if (digest != null){
            digest.reset();
            hash = null;
        }
        if (entropyStats != null){
            entropyStats.reset();
            entropy = null;
        }

    }


    public void allocate(int size) {
        // Example: 8192 gives two arrays of 4096; 8191 is rejected.
        if (size % 2 != 0) {
            throw new IllegalArgumentException("Buffer must be divisible by 2.");
        }
        left = new byte[size / 2];
        right = new byte[size / 2];
    }

    public int getAvailableBytes() {
        return availableBytes;
    }

    public int getBufferSize() {
        return left.length + right.length;
    }

    public byte[] getHash(){
        if (digest == null){
            throw new IllegalStateException("Hash requested, but hashing was not requested.");
        }
        if (hash == null){
            // digest() also resets the digest, so the result is cached and returned on later calls
            // until acquire.
            hash = digest.digest();
        }
        return hash;
    }

    public byte[] getLeft() {
        return left;
    }

    public int getRemainingBytes() {
        return size - totalFetched;
    }

    public byte[] getRight() {
        return right;
    }

    public int getSize() {
        return size;
    }

    public int getTotalFetched() {
        return totalFetched;
    }

    public boolean hasEntropy(){
        return entropyStats != null;
    }
    public boolean hasHash(){
        return digest != null;
    }

    public int read() throws java.io.IOException {
        // Swapping first moves the last chunk into left, so right can be refilled without losing
        // it.
        swap();
        int bytesRead = 0;
        do {
            // Once right is full this asks for zero bytes, so sourceRead must return 0 or less for
            // that request or the loop never ends.
            int read = sourceRead(right, bytesRead, right.length
                    - bytesRead);
            if (read > 0) {
                if (digest != null){
                    digest.update(right, bytesRead, read);
                }
                if (entropyStats != null){
                    entropyStats.update(right, bytesRead, read);
                }
                bytesRead += read;
            } else {
                break;
            }
        } while (true);
        // Counts left as full even on the first read, when it holds no data from this source.
        availableBytes = left.length + bytesRead;
        totalFetched += bytesRead;
        return bytesRead;
    }

    public int read(final int bytes) throws java.io.IOException {
        swap();
        int bytesRead = 0;
        while (bytesRead < bytes && bytesRead < right.length) {
            // Example: with halves of 4096, bytes 100 reads at most 100 bytes, while bytes 10000
            // is capped at 4096.
            int read = sourceRead(right, bytesRead, Math.min(bytes, right.length) - bytesRead);
            if (read > 0) {
                if (digest != null){
                    digest.update(right, bytesRead, read);
                }
                if (entropyStats != null){
                    entropyStats.update(right, bytesRead, read);
                }
                bytesRead += read;
            } else {
                break;
            }
        }
        availableBytes = left.length + bytesRead;
        totalFetched += bytesRead;
        return bytesRead;
    }

    public void readFully() throws java.io.IOException {
        // Ends on the first read that returns nothing; that read has still swapped, so the last
        // data chunk is in left.
        while (read() > 0) {
        }

    }

    public double getEntropy(){
        if (entropyStats == null){
            throw new IllegalStateException("Entropy requested, but entropy measurement was not requested.");
        }
        if (entropy == null){
            long[] stats = entropyStats.counts;
            double size = entropyStats.total;
            double entropy = 0;
            // Sums -p·log(p)/LOG_256 over the 256 byte values, where p is count over total. Zero
            // counts are skipped because their log would be negative infinity. Example: counts of
            // 3 and 1 give p of 0.75 and 0.25, and only those two terms are summed.
            for (int i = 0; i < 256; i++){
                long x = stats[i];
                if (x == 0){
                    continue;
                }
                final double logx = (double)x/size;
                double lg_px =Math.log(logx)/ByteHistogram.LOG_256;
                entropy -= logx*lg_px;
            }

            this.entropy = entropy;
        }
        return this.entropy.doubleValue();
    }

    public abstract int sourceRead(final byte[] array, final int off, final int length) throws java.io.IOException;

    public void swap() {
        final byte[] swap = left;
        left = right;
        right = swap;
    }


}
