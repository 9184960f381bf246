package shape;

/**
 * A path under construction, handed to OmidUtils.applyToPath.
 */
public interface PathBuilder {
}
