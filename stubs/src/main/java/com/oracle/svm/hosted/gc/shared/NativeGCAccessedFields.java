// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.gc.shared;

import com.oracle.svm.core.thread.VMThreads;

public class NativeGCAccessedFields {

    public static NativeGCAccessedFields CLOSED_TYPE_WORLD_HUB_LAYOUT;

    public static NativeGCAccessedFields OPEN_TYPE_WORLD_HUB_LAYOUT;

    public static NativeGCAccessedFields USE_PERF_DATA;

    public static class AccessedClass {
        public AccessedClass() {
        }

        public AccessedClass(Class arg0, Object[] arg1) {
        }

    }

    public static class AccessedField {
    }

    public static class StaticField {
        public StaticField() {
        }

        public StaticField(String arg0, Object arg1) {
        }

    }

    public static class InstanceField {
        public InstanceField(String arg0, Object arg1, NativeGCAccessedFields arg2) {
        }

        public InstanceField() {
        }

        public InstanceField(String arg0, Object arg1) {
        }

    }

    public static class ContinuationsSupported {
    }

    public static enum FieldAccessKind {
        READ,
        READ_WRITE;
    }
}
