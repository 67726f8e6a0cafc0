// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.hub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The run-time class information of a type of the image; each class gets its type id in turn. */
public final class DynamicHub {
    private static final Map<Class<?>, DynamicHub> hubs = new ConcurrentHashMap<>();

    private final int typeID;

    private DynamicHub(int typeID) {
        this.typeID = typeID;
    }

    public static DynamicHub fromClass(Class<?> clazz) {
        return hubs.computeIfAbsent(clazz, c -> new DynamicHub(hubs.size()));
    }

    public int getTypeID() {
        return typeID;
    }

    /** The class this hub stands for. */
    public static Class<?> toClass(DynamicHub hub) {
        for (Map.Entry<Class<?>, DynamicHub> e : hubs.entrySet()) {
            if (e.getValue() == hub) {
                return e.getKey();
            }
        }
        throw new IllegalStateException("a hub of no class");
    }

    /** The name of the class this hub stands for. */
    public String getName() {
        for (Map.Entry<Class<?>, DynamicHub> e : hubs.entrySet()) {
            if (e.getValue() == this) {
                return e.getKey().getName();
            }
        }
        throw new IllegalStateException("a hub of no class");
    }

    private int layoutEncoding;

    /** How objects of this type are laid out, in the image's encoding. */
    public int getLayoutEncoding() {
        return layoutEncoding;
    }

    public Object getMonitorOffset() {
        return null;
    }

    public Object getIdentityHashOffset() {
        return null;
    }

    public static DynamicHub fromClass(Object arg0) {
        return null;
    }

    public boolean isReferenceInstanceClass() {
        return false;
    }

    public DynamicHubCompanion getCompanion() {
        return null;
    }
    public Object getArrayHub() { return null; }

    /** The depth of the class below Object (Object is 0); -1 for interfaces, which have no depth. */
    public int getTypeIDDepth() {
        Class<?> c = classOf();
        if (c.isInterface()) {
            return -1;
        }
        int depth = 0;
        for (Class<?> s = c.getSuperclass(); s != null; s = s.getSuperclass()) {
            depth++;
        }
        return depth;
    }

    /** Whether objects of {@code other}'s class are instances of this hub's class. */
    public boolean isAssignableFrom(DynamicHub other) {
        return classOf().isAssignableFrom(other.classOf());
    }

    private Class<?> classOf() {
        for (Map.Entry<Class<?>, DynamicHub> e : hubs.entrySet()) {
            if (e.getValue() == this) {
                return e.getKey();
            }
        }
        throw new IllegalStateException("a hub of no class");
    }
}
