/*
 * Position 1 names Position.values()[0]; a value below 0 or past the last constant throws.
 */
package position;

import com.pollfish.builder.Position;

public final class PositionNames {

    /**
     * Name of a position held as an int (1-based), "null" for 0.
     */
    public static String nameOf(int position) {
        return position == 0 ? "null" : Position.values()[position - 1].name();
    }
}
