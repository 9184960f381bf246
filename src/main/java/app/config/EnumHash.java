/*
 * Turns a 1-based position number back into a Position constant's hash. For example, position 2
 * yields values()[1].hashCode(), while a negative number or one past the enum's size throws
 * ArrayIndexOutOfBoundsException.
 */
package app.config;

import com.pollfish.builder.Position;

/**
 * Hash of a position held as an int (1-based, 0 for none), the same as the Position's own hash.
 */
public final class EnumHash {

    public static int hashOf(int position) {
        return position == 0 ? 0 : Position.values()[position - 1].hashCode();
    }
}
