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
}
