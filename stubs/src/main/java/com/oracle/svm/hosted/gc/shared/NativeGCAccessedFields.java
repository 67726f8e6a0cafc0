// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.gc.shared;

public class NativeGCAccessedFields {

    public static NativeGCAccessedFields CLOSED_TYPE_WORLD_HUB_LAYOUT;

    public static NativeGCAccessedFields OPEN_TYPE_WORLD_HUB_LAYOUT;

    public static NativeGCAccessedFields USE_PERF_DATA;

    public static class AccessedClass {
    }

    public static class AccessedField {
    }

    public static class StaticField {
    }

    public static class InstanceField {
    }

    public static class ContinuationsSupported {
    }

    public static enum FieldAccessKind {
        READ,
        READ_WRITE;
    }
}
