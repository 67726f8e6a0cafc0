/*
 * Declares component lookup for a class-path URI and package name, consumer registration, and
 * access to one shared image-singleton instance.
 */
package com.oracle.svm.enterprise.hosted.sbom;

import java.net.URI;
import java.util.Optional;
import java.util.Set;

import org.graalvm.nativeimage.ImageSingletons;

public interface ComponentExtractor {

    Optional<Set<Component>> getComponents(URI uri, String packageName);

    /**
     * Returns the registered instance if present; otherwise creates one using the internal
     * components' JRT mapper and registers it for later calls.
     */
    static ComponentExtractor singleton() {
        if (ImageSingletons.contains(ComponentExtractor.class)) {
            return ImageSingletons.lookup(ComponentExtractor.class);
        }
        /* Created lazily on first use and registered as an image singleton. */
        ComponentExtractor extractor = new ComponentExtractImpl(InternalComponents.singleton()::jrtToComponentMapper);
        ImageSingletons.add(ComponentExtractor.class, extractor);
        return extractor;
    }

    void registerConsumer();

    void deregisterConsumer();
}
