/*
 * Immutable value class for seven view settings, with equality, hashing and text built from all of
 * them.
 */
package app.config;

import app.text.Texts;

import com.pollfish.builder.Platform;
import com.pollfish.builder.Position;

public final class ViewParams {

    public final boolean releaseMode;

    public final boolean rewardMode;
    public final boolean offerwall;
    public final Position position;
    public final int padding;
    public final boolean container;
    public final Platform platform;

    public ViewParams(boolean releaseMode, boolean rewardMode, boolean offerwall, Position position, int padding, boolean container, Platform platform) {
        this.releaseMode = releaseMode;
        this.rewardMode = rewardMode;
        this.offerwall = offerwall;
        this.position = position;
        this.padding = padding;
        this.container = container;
        this.platform = platform;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ViewParams)) {
            return false;
        }
        ViewParams other = (ViewParams) obj;
        if (this.releaseMode != other.releaseMode) {
            return false;
        }
        if (this.rewardMode != other.rewardMode) {
            return false;
        }
        if (this.offerwall != other.offerwall) {
            return false;
        }
        // Position and platform are compared by identity, which matches equal enum constants.
        if (this.position != other.position) {
            return false;
        }
        if (this.padding != other.padding) {
            return false;
        }
        if (this.container != other.container) {
            return false;
        }
        return this.platform == other.platform;
    }

    /**
     * Folds the fields in declaration order, multiplying the running total by 31 after each one
     * before the last, with booleans counted as 1 or 0. With every boolean false, padding 0,
     * position hash p and platform hash q, the steps give 31p, 961p and 29791p, so the result is q
     * + 29791p. Position and platform must be non-null, or this throws NullPointerException.
     */
    public int hashCode() {
        int i = (this.releaseMode ? 1 : 0) * 31;
        int i1 = (i + (this.rewardMode ? 1 : 0)) * 31;
        int i2 = (i1 + (this.offerwall ? 1 : 0)) * 31;
        int i3 = (this.position.hashCode() + i2) * 31;
        int i4 = (this.padding + i3) * 31;
        int i5 = (i4 + (this.container ? 1 : 0)) * 31;
        return this.platform.hashCode() + i5;
    }

    public String toString() {
        StringBuilder sb = Texts.builder("Params(releaseMode=");
        sb.append(this.releaseMode);
        sb.append(", rewardMode=");
        sb.append(this.rewardMode);
        sb.append(", offerwall=");
        sb.append(this.offerwall);
        sb.append(", position=");
        sb.append(this.position);
        sb.append(", padding=");
        sb.append(this.padding);
        sb.append(", container=");
        sb.append(this.container);
        sb.append(", platform=");
        sb.append(this.platform);
        sb.append(')');
        return sb.toString();
    }
}
