/*
 * Value holder for an indicator's position and padding, with equality, hashing and text built from
 * both fields.
 */
package app.config;

import app.text.Texts;

import com.pollfish.builder.Position;

public final class IndicatorConfig {

    public final Position position;

    public final int padding;

    public IndicatorConfig(Position position, int padding) {
        this.position = position;
        this.padding = padding;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IndicatorConfig)) {
            return false;
        }
        IndicatorConfig other = (IndicatorConfig) obj;
        // Position is compared by identity, which is enough for enum constants; padding must match
        // exactly.
        return (this.position == other.position) && this.padding == other.padding;
    }

    public int hashCode() {
        // Gives 31 * position hash + padding, so a position hash of h with padding 10 gives 31h +
        // 10; position must be non-null or this throws NullPointerException.
        return this.padding + (this.position.hashCode() * 31);
    }

    public String toString() {
        StringBuilder sb = Texts.builder("IndicatorConfiguration(position=");
        sb.append(this.position);
        sb.append(", padding=");
        sb.append(this.padding);
        sb.append(')');
        return sb.toString();
    }
}
