package app.unsigned;

/**
 * Signed comparison of two long values.
 */

public final class UnsignedCompare {

    // Plain signed comparison
    public static int compare(long a, long b) {

        // Returns only -1, 0 or 1, and cannot overflow the way a - b could.
        return (a < b) ? -1 : ((a > b) ? 1 : 0);
    }
}
