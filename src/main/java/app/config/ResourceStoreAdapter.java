/*
 * Adapts ResourceStore calls to a ResourceSource by turning each asset into its cachePath and each
 * page tag into that folder's index.html. Results pass through unchanged.
 */
package app.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ResourceStoreAdapter implements ResourceStore {

    /**
     * Held as Object and cast on every call, so a delegate that is not a ResourceSource throws
     * ClassCastException when first used.
     */
    public final Object delegate;

    public ResourceStoreAdapter(Object delegate) {
        this.delegate = delegate;
    }

    @Override
    public StepResult getPage(String sessionUrl) {
        // For example, tag "s1" reads s1/index.html.
        return ((ResourceSource) delegate).getPageInFolder(sessionUrl, "index.html");
    }

    @Override
    public StepResult getFiles(List resources) {
        ResourceSource source = (ResourceSource) delegate;
        // The list is sized from the input, and asset order is kept in the path list.
        ArrayList<String> paths = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(resources, 10));
        Iterator iterator = resources.iterator();
        while (iterator.hasNext()) {
            paths.add(((Asset) iterator.next()).cachePath);
        }
        return source.getFiles(paths);
    }

    @Override
    public StepResult getFile(Asset resource) {
        // A single file is read through the source's filename-based getPage, keyed by cachePath.
        return ((ResourceSource) delegate).getPage(resource.cachePath);
    }

    @Override
    public StepResult putFile(Asset resource, byte[] content) {
        return ((ResourceSource) delegate).putFile(resource.cachePath, content);
    }

    @Override
    public StepResult getIndex() {
        return ((ResourceSource) delegate).getIndex();
    }
}
