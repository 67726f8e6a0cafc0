// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.image;

import com.oracle.svm.hosted.meta.HostedClass;
import com.oracle.svm.hosted.meta.HostedType;

import com.oracle.graal.pointsto.heap.ImageHeapConstant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.graalvm.nativeimage.ImageSingletons;

import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.config.ObjectLayout;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.image.ImageHeapLayoutInfo;
import com.oracle.svm.core.image.ImageHeapLayouter;
import com.oracle.svm.core.image.ImageHeapObject;

import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;

public class NativeImageHeap extends com.oracle.svm.core.image.ImageHeap {
    /** The analysis universe the heap's objects come from. */
    public com.oracle.graal.pointsto.meta.AnalysisUniverse aUniverse;

    /** The meta access of the hosted universe the heap's objects are laid out for. */
    public com.oracle.svm.hosted.meta.HostedMetaAccess hMetaAccess;

    private final List<ObjectInfo> objects = new ArrayList<>();
    private final Map<Object, ObjectInfo> infos = new IdentityHashMap<>();

    public Collection<ObjectInfo> getObjects() {
        return objects;
    }

    /** The object's place in the heap, or null when the heap does not hold it. */
    public ObjectInfo getObjectInfo(Object object) {
        return infos.get(object);
    }

    /**
     * Fills the heap with the objects the image's types and singletons are known by, each by itself
     * (the objects they refer to are not followed): the hub of each type, each singleton, and each
     * object registered as immutable; the layouter then puts each in its partition and lays the
     * heap out.
     */
    public ImageHeapLayoutInfo layout(ImageHeapLayouter layouter, Collection<HostedType> types, Set<Object> immutable, int pageSize) {
        List<Object> roots = new ArrayList<>();
        types.forEach(type -> roots.add(DynamicHub.fromClass(type.getJavaClass())));
        ImageSingletons.keys().forEach(key -> roots.add(ImageSingletons.lookup(key)));
        roots.addAll(immutable);
        Set<Object> immutableObjects = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        immutableObjects.addAll(immutable);
        for (Object root : roots) {
            if (root != null && !infos.containsKey(root)) {
                ObjectInfo info = addLateToImageHeap(root, "root");
                boolean references = root instanceof Object[] || !root.getClass().isArray() && instanceFields(root.getClass()).stream().anyMatch(f -> !f.getType().isPrimitive());
                layouter.assignObjectToPartition(info, immutableObjects.contains(root), references, false, false);
            }
        }
        return layouter.layout(this, pageSize);
    }

    @Override
    public int countDynamicHubs() {
        return (int) objects.stream().filter(info -> info.getObject() instanceof DynamicHub).count();
    }

    @Override
    public ObjectInfo addLateToImageHeap(Object object, String reason) {
        // The reason is ignored in this stub, whereas the builder's heap keeps it with the object.
        ObjectInfo info = new ObjectInfo(object, sizeOf(object));
        objects.add(info);
        infos.put(object, info);
        return info;
    }

    /** An int array fills the bytes when one has that size. */
    @Override
    public ObjectInfo addFillerObject(int size) {
        ObjectLayout layout = ConfigurationValues.getObjectLayout();
        int length = (size - layout.getArrayBaseOffset(JavaKind.Int)) / Integer.BYTES;
        if (length < 0 || sizeOf(new int[length]) != size) {
            return null;
        }
        return addLateToImageHeap(new int[length], "filler");
    }

    /** The size of the object in the image's object layout, aligned. */
    private static long sizeOf(Object object) {
        ObjectLayout layout = ConfigurationValues.getObjectLayout();
        long size;
        if (object.getClass().isArray()) {
            JavaKind kind = JavaKind.fromJavaClass(object.getClass().getComponentType());
            size = layout.getArrayBaseOffset(kind) + (long) java.lang.reflect.Array.getLength(object) * layout.getArrayIndexScale(kind);
        } else {
            size = layout.getFirstFieldOffset();
            for (java.lang.reflect.Field field : instanceFields(object.getClass())) {
                size += layout.sizeInBytes(JavaKind.fromJavaClass(field.getType()));
            }
        }
        return (size + layout.getAlignment() - 1) / layout.getAlignment() * layout.getAlignment();
    }

    private static List<java.lang.reflect.Field> instanceFields(Class<?> c) {
        List<java.lang.reflect.Field> fields = new ArrayList<>();
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (java.lang.reflect.Field field : k.getDeclaredFields()) {
                if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    public static class ObjectInfo implements ImageHeapObject {
        private final Object object;
        private final long size;

        public ObjectInfo(Object object, long size) {
            this.object = object;
            this.size = size;
        }

        public Object getObject() {
            return object;
        }

        public long getSize() {
            return size;
        }

        /**
         * Always null in this stub, whereas the builder's info keeps why the object was added.
         */
        public Object getMainReason() {
            return null;
        }

        /**
         * Null in this stub, unlike the builder's, which gives the object's hosted class.
         */
        public HostedClass getClazz() {
            return null;
        }

        public ImageHeapConstant getConstant() {
            return null;
        }

        public Class getObjectClass() {
            return null;
        }

        private int identityHashCode;
        private com.oracle.svm.core.image.ImageHeapPartition partition;
        private long offset;

        /**
         * Always 0 in this stub, as nothing sets it, whereas the builder's info holds the object's
         * identity hash.
         */
        public int getIdentityHashCode() {
            return identityHashCode;
        }

        public com.oracle.svm.core.image.ImageHeapPartition getPartition() {
            return partition;
        }

        @Override
        public void setHeapPartition(com.oracle.svm.core.image.ImageHeapPartition heapPartition) {
            this.partition = heapPartition;
        }

        @Override
        public void setOffsetInPartition(long offsetInPartition) {
            this.offset = offsetInPartition;
        }

        /** The object's offset in the image heap, its partition's start offset added. */
        @Override
        public long getOffset() {
            return (partition == null ? 0 : partition.getStartOffset()) + offset;
        }

        /** The object's address in the image. */
        public long getAddress() {
            return getOffset();
        }

        /** The address of the part of the object at {@code offset}. */
        public long getAddress(int offset) {
            return getAddress() + offset;
        }
    }
}
