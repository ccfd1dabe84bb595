package com.peltara.newsroom;

/**
 * Utility class for dealing with identifiers in the Newsroom SDK.
 */
public final class NewsroomIndexUtils {

    /**
     * Get a zero-based representation of a 1-indexed value. Zero is rejected.
     */
    public static int toZeroBased(int reference){
        // Example: 1 gives 0 and 4 gives 3. Negatives are not rejected, so -1 gives -2.
        if (reference == 0) throw new NullPointerException();
        return reference - 1;
    }
}
