// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.jdk;

import org.graalvm.collections.EconomicMap;

import com.oracle.svm.core.configure.ConditionalRuntimeValue;
import com.oracle.svm.core.jdk.resources.ResourceStorageEntryBase;

/** The resources the image carries, by module and name, for each layer. */
public class Resources {
    private static final Resources CURRENT_LAYER = new Resources();

    private final EconomicMap<ModuleResourceKey, ConditionalRuntimeValue<ResourceStorageEntryBase>> resources = EconomicMap.create();

    public static Resources currentLayer() {
        return CURRENT_LAYER;
    }

    public EconomicMap<ModuleResourceKey, ConditionalRuntimeValue<ResourceStorageEntryBase>> resources() {
        return resources;
    }

    public ConditionalRuntimeValue<ResourceStorageEntryBase> getResource(ModuleResourceKey key) {
        return resources.get(key);
    }

    /** The key of a resource: the module that holds it (null for the class path) and its name. */
    public static ModuleResourceKey createStorageKey(ClassLoader loader, Module module, String resourceName) {
        return new ModuleResourceKey(module, resourceName);
    }

    public static ModuleResourceKey createStorageKey(Module module, String resourceName) {
        return new ModuleResourceKey(module, resourceName);
    }

    public record ModuleResourceKey(Module module, String resource) {
        public String getModuleName() {
            return module == null ? null : module.getName();
        }
    }
}
