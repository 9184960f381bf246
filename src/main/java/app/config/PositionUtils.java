/*
 * Puts a Position into group 1 or 2 by ordinal parity, so ordinal 3 gives 2; ordinals outside 0–5
 * throw NoWhenBranchMatchedException.
 */
package app.config;

import com.pollfish.builder.Position;

import kotlin.NoWhenBranchMatchedException;

public final class PositionUtils {
    // Maps the positions at ordinals 0, 2, 4 to 1 and those at 1, 3, 5 to 2
    public static final int groupOf(Position position) {
        int ordinal = position.ordinal();
        if (ordinal == 0 || ordinal == 2 || ordinal == 4) {
            return 1;
        }
        if (ordinal == 1 || ordinal == 3 || ordinal == 5) {
            return 2;
        }
        throw new NoWhenBranchMatchedException();
    }
}
