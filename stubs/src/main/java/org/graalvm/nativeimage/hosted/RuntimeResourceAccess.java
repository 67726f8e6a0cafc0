// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.hosted;

public class RuntimeResourceAccess {

    /** Adds the bytes as the module's resource of that name: the record of embedded resources, where kept, notes it as injected by code. */
    public static void addResource(Module module, String resourcePath, byte[] resource) {
        // The bytes are not stored in this stub, unlike the real call, which adds them to the
        // image.
        if (org.graalvm.nativeimage.ImageSingletons.contains(com.oracle.svm.hosted.EmbeddedResourcesInfo.class)) {
            com.oracle.svm.hosted.EmbeddedResourcesInfo.singleton().declareResourceAsRegistered(com.oracle.svm.core.jdk.Resources.createStorageKey(module, resourcePath), "INJECTED", resource.length);
        }
    }
}
