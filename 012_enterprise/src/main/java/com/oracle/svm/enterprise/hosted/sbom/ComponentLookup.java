package com.oracle.svm.enterprise.hosted.sbom;

import java.net.URI;
import java.util.Optional;
import java.util.Set;

import org.graalvm.nativeimage.ImageSingletons;

public interface ComponentLookup {
    /**
     * Resolves the set of {@link Component}s associated with the given classpath entry URI and file name. The
     * caching implementation ensures that repeated calls for the same URI return a cached result without re-scanning.
     *
     * @param uri the URI of the classpath entry (JAR or directory) to resolve components from
     * @param fileName name of the file that is part of this SBOM component
     * @return an {@link Optional} containing the resolved set of components, or {@link Optional#empty()} if the
     *         classpath entry could not be scanned and no component can be deduced
     */
    Optional<Set<Component>> resolve(URI uri, String fileName);

    /**
     * Creates the shared instance the first time it is requested. The contains check followed by
     * add is not atomic.
     */
    static ComponentLookup getInstance() {
        if (ImageSingletons.contains(ComponentLookup.class)) {
            return ImageSingletons.lookup(ComponentLookup.class);
        }
        CachingComponentLookup lookup = new CachingComponentLookup();
        ImageSingletons.add(ComponentLookup.class, lookup);
        return lookup;
    }

    /*
     * Reference counting: the cache is cleared when the last user releases it.
     */

    void acquire();

    void release();

}
