// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.jdk.management;

import java.lang.management.PlatformManagedObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.graalvm.nativeimage.ImageSingletons;

/** The platform MXBeans of the image, by their interface. */
public final class ManagementSupport {
    private final Map<Class<?>, Object> platformManagedObjects = new LinkedHashMap<>();

    public static ManagementSupport getSingleton() {
        if (!ImageSingletons.contains(ManagementSupport.class)) {
            ImageSingletons.add(ManagementSupport.class, new ManagementSupport());
        }
        return ImageSingletons.lookup(ManagementSupport.class);
    }

    /** The one bean of an interface. */
    public <T extends PlatformManagedObject> void addPlatformManagedObjectSingleton(Class<T> clazz, T object) {
        platformManagedObjects.put(clazz, object);
    }

    /** The beans of an interface that has several, such as the garbage collectors'. */
    public <T extends PlatformManagedObject> void addPlatformManagedObjectList(Class<T> clazz, List<T> objects) {
        platformManagedObjects.put(clazz, List.copyOf(objects));
    }
}
