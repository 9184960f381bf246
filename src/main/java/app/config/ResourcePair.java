/*
 * Pairs two resource stores as primary and secondary.
 */
package app.config;

public final class ResourcePair {
    public final ResourceStore primary;
    public final ResourceStore secondary;

    public ResourcePair(ResourceStore primary, ResourceStore secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }
}
