// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.image;

import com.oracle.svm.hosted.meta.HostedClass;

import com.oracle.graal.pointsto.heap.ImageHeapConstant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import jdk.vm.ci.meta.JavaConstant;

public class NativeImageHeap extends com.oracle.svm.core.image.ImageHeap {
    /** The analysis universe the heap's objects come from. */
    public com.oracle.graal.pointsto.meta.AnalysisUniverse aUniverse;

    /** The meta access of the hosted universe the heap's objects are laid out for. */
    public com.oracle.svm.hosted.meta.HostedMetaAccess hMetaAccess;

    private final List<ObjectInfo> objects = new ArrayList<>();

    public Collection<ObjectInfo> getObjects() {
        return objects;
    }

    /** The object's place in the heap, or null when the heap does not hold it. */
    public ObjectInfo getObjectInfo(Object object) {
        for (ObjectInfo info : objects) {
            if (info.getObject() == object) {
                return info;
            }
        }
        return null;
    }
    public static class ObjectInfo {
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

        public Object getMainReason() {
            return null;
        }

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

        public int getIdentityHashCode() {
            return identityHashCode;
        }

        public com.oracle.svm.core.image.ImageHeapPartition getPartition() {
            return partition;
        }

        public int getOffset() {
            return 0;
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
