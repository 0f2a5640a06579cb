package app.unsigned;

import com.google.common.base.Preconditions;

/**
 * Static utility methods pertaining to {@code long} primitives that interpret values as
 * unsigned. All methods that have two long parameters interpret them as unsigned quantities.
 */
public final class UnsignedLongs {

    // Compares the sign-flipped values with a signed comparison,
    // which orders them as unsigned values
    public static int compare(long a, long b) {

        // For example -1, which is 2^64-1 unsigned, flips to Long.MAX_VALUE, while 1 flips to a
        // negative value, so -1 orders above 1.
        return UnsignedCompare.compare(flipSign(a), flipSign(b));
    }

    /**
     * Returns dividend / divisor, where the dividend and divisor are treated as unsigned 64-bit
     * quantities.
     */
    public static long divide(long dividend, long divisor) {

        // A zero divisor passes this check and throws ArithmeticException in the signed division
        // that follows.
        if (divisor < 0) { // i.e., divisor >= 2^63
            // The quotient can only be 0 or 1 here, because any dividend is below 2^64, which is
            // at most twice the divisor.
            if (compare(dividend, divisor) < 0) {
                return 0; // dividend < divisor
            } else {
                return 1; // dividend >= divisor
            }
        }

        // Optimization - use signed division if dividend < 2^63
        if (dividend >= 0) {
            return dividend / divisor;
        }

        /*
         * Otherwise, approximate the quotient, check, and correct if necessary.
         * The approximation is either exact or one less than the correct value.
         */
        long quotient = ((dividend >>> 1) / divisor) << 1;
        // The dividend's top bit is set here, so shifting it right first makes signed division
        // valid. Doubling afterwards loses at most one divisor, which leaves rem below 2 *
        // divisor.
        long rem = dividend - quotient * divisor;
        // Because rem is below 2 * divisor, one unsigned comparison decides whether to add the
        // missing 1.
        return quotient + (compare(rem, divisor) < 0 ? 0 : 1);
    }

    private static long flipSign(long value) {
        // XOR with MIN_VALUE toggles only the top bit, so 0 maps to MIN_VALUE and -1 maps to
        // MAX_VALUE.
        return value ^ Long.MIN_VALUE;
    }

    public static String toUnsignedString(long x) {

        // For example -1 gives 18446744073709551615.
        return toUnsignedString(x, 10);
    }

    /**
     * Returns a string representation of {@code x} for the given radix, where {@code x} is treated as
     * unsigned.
     */
    public static String toUnsignedString(long x, int radix) {

        // The radix must lie in 2..36 before any digit is produced.
        Preconditions.checkArgument(radix >= Character.MIN_RADIX && radix <= Character.MAX_RADIX,
                "radix (%s) must be between Character.MIN_RADIX and Character.MAX_RADIX", radix);
        if (x == 0) {
            return "0"; // usual case
        } else if (x > 0) { // non-negative as signed: the signed conversion gives the same digits
            return Long.toString(x, radix);
        } else {
            // 64 chars are enough for any unsigned 64-bit value in radix >= 2
            char[] buf = new char[64];
            // Digits fill the buffer from its end, and i always marks the first filled char.
            int i = buf.length;

            // A power of two has a single set bit, so radix & (radix - 1) is zero.
            if ((radix & (radix - 1)) == 0) { // radix is a power of two
                // Each digit takes shift bits. For radix 16, shift is 4 and mask is 15.
                int shift = Integer.numberOfTrailingZeros(radix);
                int mask = radix - 1;
                do {
                    buf[--i] = Character.forDigit((int) x & mask, radix);
                    x >>>= shift;
                } while (x != 0);
            } else {
                long quotient;

                if ((radix & 1) == 0) {
                    // even radix: halving first makes the dividend non-negative
                    quotient = ((x >>> 1) / (radix >>> 1));
                } else {
                    // An odd radix cannot be halved exactly, so full unsigned division is used.
                    quotient = divide(x, radix);
                }

                // The lowest digit is the unsigned remainder. For -1 in radix 10, quotient is
                // 1844674407370955161 and the digit is 5.
                buf[--i] = Character.forDigit((int) (x - quotient * radix), radix);
                x = quotient;
                // The quotient is now below 2^63, so plain signed / and % give the remaining
                // digits.
                while (x > 0) {
                    buf[--i] = Character.forDigit((int) (x % radix), radix);
                    x /= radix;
                }
            }

            // Only the filled tail of the buffer becomes the string.
            return new String(buf, i, buf.length - i);
        }
    }

}
