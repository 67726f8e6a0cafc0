// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.hub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The run-time class information of a type of the image; each class gets its type id in turn. */
public final class DynamicHub {
    /** The reachable elements of the type, as the image's metadata records them. */
    private com.oracle.svm.core.reflect.RuntimeMetadataDecoder.FieldDescriptor[] reachableFields = new com.oracle.svm.core.reflect.RuntimeMetadataDecoder.FieldDescriptor[0];
    private com.oracle.svm.core.reflect.RuntimeMetadataDecoder.MethodDescriptor[] reachableMethods = new com.oracle.svm.core.reflect.RuntimeMetadataDecoder.MethodDescriptor[0];
    private com.oracle.svm.core.reflect.RuntimeMetadataDecoder.ConstructorDescriptor[] reachableConstructors = new com.oracle.svm.core.reflect.RuntimeMetadataDecoder.ConstructorDescriptor[0];

    public com.oracle.svm.core.reflect.RuntimeMetadataDecoder.FieldDescriptor[] getReachableFields() {
        return reachableFields;
    }

    public com.oracle.svm.core.reflect.RuntimeMetadataDecoder.MethodDescriptor[] getReachableMethods() {
        return reachableMethods;
    }

    public com.oracle.svm.core.reflect.RuntimeMetadataDecoder.ConstructorDescriptor[] getReachableConstructors() {
        return reachableConstructors;
    }
    private static final Map<Class<?>, DynamicHub> hubs = new ConcurrentHashMap<>();

    private final int typeID;
    private final String name;
    /** What the collector reads of a hub besides its name and layout: its kind, component type, reference map and type check slots. */
    private int hubType;
    private int referenceType;
    private DynamicHub componentType;
    private int referenceMapIndex;
    private short typeCheckStart;
    private short typeCheckRange;
    private short typeCheckSlot;

    private DynamicHub(int typeID, String name) {
        this.typeID = typeID;
        this.name = name;
    }

    public static DynamicHub fromClass(Class<?> clazz) {
        // Type ids here follow the order of first lookup; in the image the builder assigns them.
        return hubs.computeIfAbsent(clazz, c -> new DynamicHub(hubs.size(), c.getName()));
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
        return name;
    }

    private int layoutEncoding;

    /** How objects of this type are laid out, in the image's encoding. */
    public int getLayoutEncoding() {
        return layoutEncoding;
    }

    private int monitorOffset;

    /** The offset of the monitor field in objects of this type; 0 when they have none. */
    public int getMonitorOffset() {
        return monitorOffset;
    }

    private int identityHashOffset;

    /** The offset of the identity hash field in objects of this type. */
    public int getIdentityHashOffset() {
        return identityHashOffset;
    }

    public boolean isReferenceInstanceClass() {
        // Always false here; the image gives true for subclasses of java.lang.ref.Reference.
        return false;
    }

    public DynamicHubCompanion getCompanion() {
        return null;
    }
    private DynamicHub arrayHub;

    /** The hub of arrays of this type. */
    public DynamicHub getArrayHub() {
        return arrayHub;
    }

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

    /** The class of the builder's VM that this hub stands for. */
    public Class<?> getHostedJavaClass() {
        return toClass(this);
    }

    /** The package of the class, "" for the unnamed package. */
    public String getPackageName() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(0, dot);
    }
}
