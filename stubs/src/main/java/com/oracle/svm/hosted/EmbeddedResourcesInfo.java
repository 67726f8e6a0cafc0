// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.graalvm.nativeimage.ImageSingletons;

import com.oracle.svm.core.jdk.Resources;

/**
 * The resources the image embeds, each with where it came from and its size, which the resources
 * feature collects for the build's reports when it is asked to.
 */
public class EmbeddedResourcesInfo {
    private final Map<Resources.ModuleResourceKey, List<EmbeddedResourceExporter.SourceSizePair>> registeredResources = new ConcurrentHashMap<>();

    public static EmbeddedResourcesInfo singleton() {
        return ImageSingletons.lookup(EmbeddedResourcesInfo.class);
    }

    public Map<Resources.ModuleResourceKey, List<EmbeddedResourceExporter.SourceSizePair>> getRegisteredResources() {
        return registeredResources;
    }

    /** Records one embedding of the resource: its origin (a path, or INJECTED when code added it) and size. */
    public void declareResourceAsRegistered(Resources.ModuleResourceKey key, String source, int size) {
        registeredResources.computeIfAbsent(key, k -> new ArrayList<>()).add(new EmbeddedResourceExporter.SourceSizePair(source, size));
    }
}
