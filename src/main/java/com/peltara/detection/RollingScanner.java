/*
 * Moves a rolling hash of the table's window length across scanned content, queues patterns whose
 * hash matches as candidates, and checks their bytes. scan is called repeatedly on a ContentBuffer
 * whose left buffer holds earlier bytes and whose right buffer holds new ones, so windows and
 * candidates can start at negative positions in the left buffer. prepare must run before the first
 * scan of a resource.
 */
package com.peltara.detection;

import com.peltara.scan.ContentBuffer;
import com.peltara.scan.IScanContext;
import com.peltara.scan.IScannableResource;
import com.peltara.scan.heuristic.ContainsPattern;
import com.peltara.utils.MatchListener;
import com.peltara.utils.Pattern;
import com.peltara.utils.RollingHash;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import org.slf4j.LoggerFactory;

public final class RollingScanner {
    public final LinkedList<PatternCandidate> candidates = new LinkedList<>();
    public boolean hasMatch;
    public int limit;
    public final PatternTable patternTable;
    public RollingHash rollingHash;
    public int state = 1;
    public ContainsPattern containsPattern;
    public final int windowSize;

    static {
        LoggerFactory.getLogger(RollingScanner.class);
    }

    public final void scan(ContentBuffer contentBuffer, int j) {
        byte[] leftBuffer = contentBuffer.getLeft();
        int leftLen = leftBuffer.length;
        byte[] rightBuffer = contentBuffer.getRight();
        RollingHash rollingHash = this.rollingHash;
        PatternTable patternTable = this.patternTable;
        int windowSize = this.windowSize;
        int limit = this.limit;
        int i;
        int i2;
        // The first call hashes right[0..windowSize) directly, then rolls on from byte windowSize;
        // later calls roll from byte 0, the window reaching into the left buffer.
        if (this.state == 1) {
            if (contentBuffer.getTotalFetched() < windowSize) {
                this.state = 4;
                return;
            }
            this.state = 2;
            rollingHash.compute(rightBuffer, 0);
            ArrayList<HashedPattern> patternMatches = patternTable.get(rollingHash.value);
            if (patternMatches != null) {
                Iterator<HashedPattern> it = patternMatches.iterator();
                while (it.hasNext()) {
                    this.candidates.add(new PatternCandidate(it.next(), 0));
                }
            }
            i = windowSize;
            i2 = 1;
        } else {
            i2 = 0;
            i = 0;
        }

        if (this.state != 4) {
            // prepare sets limit to -1, meaning no cap; on the first call the hashed window counts
            // as 1 against it.
            int byteLimit = contentBuffer.getAvailableBytes() - leftBuffer.length;
            if (j < byteLimit) {
                byteLimit = j;
            }

            if (limit >= 0) {
                int remainingLimit = limit - i2;
                if (remainingLimit < byteLimit) {
                    byteLimit = remainingLimit;
                }
            }
            int k = i;
            for (; i < byteLimit; i++) {
                // Example, windowSize 4 and k 2: left[leftLen-2] leaves, and the window now starts
                // at -1, the position given to new candidates.
                int windowedLeftPadding = k - windowSize;
                // the byte leaving the window may still sit in the left buffer
                byte deltaMask;
                if (windowedLeftPadding < 0) {
                    deltaMask = leftBuffer[leftLen + windowedLeftPadding];
                } else {
                    deltaMask = rightBuffer[windowedLeftPadding];
                }
                byte byte2 = rightBuffer[k];
                int previousHash = rollingHash.value;
                rollingHash.value = (((previousHash << 1) | ((previousHash >> 31) & 1)) ^ rollingHash.outTable[deltaMask & 255]) ^ RollingHash.inTable[byte2 & 255];
                ArrayList<HashedPattern> patternMatches = patternTable.get(rollingHash.value);
                if (patternMatches != null) {
                    int nextWindowedPadding = windowedLeftPadding + 1;
                    Iterator<HashedPattern> it2 = patternMatches.iterator();
                    while (it2.hasNext()) {
                        this.candidates.add(new PatternCandidate(it2.next(), nextWindowedPadding));
                    }
                }

                k++;
            }
        }

        Iterator<PatternCandidate> it3 = this.candidates.iterator();
        while (it3.hasNext()) {
            PatternCandidate candidate = it3.next();
            byte[] tempLeft = contentBuffer.getLeft();
            int tempLeftLength = tempLeft.length;
            byte[] tempRight = contentBuffer.getRight();
            byte[] patternMatchesBytes = candidate.bytes;
            int isMatching = patternMatchesBytes.length;

            int position = candidate.position;
            // Candidates past 0 with fewer than span bytes before j wait for the next call,
            // position shifted down by j.
            if (position > 0 && j - position < candidate.span) {
                candidate.state = 3;
                candidate.position = position - j;
            } else {
                // compare the candidate bytes from the end, reaching into the left buffer for negative indices
                boolean isMatch = true;
                int i5 = 0;
                // A full match leaves i5 at position; a negative one becomes a left-buffer index,
                // so position -3 with a 10-byte left buffer reports offset 7.
                for (int k = isMatching - 1; isMatch && k > -1; k--) {
                    i5 = position + k;
                    if (i5 > -1) {
                        isMatch = tempRight[i5] == patternMatchesBytes[k];
                    } else {
                        isMatch = tempLeft[tempLeftLength + i5] == patternMatchesBytes[k];
                    }
                }
                if (isMatch) {
                    if (i5 <= -1) {
                        i5 += tempLeftLength;
                    }
                    candidate.matchOffset = i5;
                } else {
                    candidate.matchOffset = -1;
                }
                candidate.state = 4;
                int offset = candidate.matchOffset;
                if (offset != -1) {
                    Pattern isMatch2 = candidate.pattern;
                    // For patterns made by createHashedPattern this list includes the table, which
                    // relays to the thread's listeners.
                    for (MatchListener listener : isMatch2.listeners) {
                        listener.matched(isMatch2, offset);
                    }
                }
            }
            // Deferred candidates stay queued; hasMatch stays true until prepare.
            if (candidate.state == 4) {
                if (!this.hasMatch && candidate.matchOffset != -1) {
                    this.hasMatch = true;
                }
                it3.remove();
            }
        }
        this.state = 3;
    }

    /**
     * clearListeners empties the thread's shared list, so only this scan's ScanMatchListener
     * remains registered.
     */
    public final void prepare(ContainsPattern containsPattern, IScannableResource iScannable, IScanContext scanContext) {
        this.state = 1;
        this.hasMatch = false;
        this.candidates.clear();
        this.limit = -1;
        this.rollingHash = new RollingHash(this.patternTable.getWindow());
        this.limit = -1;
        this.containsPattern = containsPattern;
        ScanMatchListener listener = new ScanMatchListener(this, scanContext, iScannable);
        this.patternTable.clearListeners();
        this.patternTable.addListener(listener);
    }

    public RollingScanner(PatternTable PatternTable) {
        this.windowSize = PatternTable.getWindow();
        this.patternTable = PatternTable;
    }
}
