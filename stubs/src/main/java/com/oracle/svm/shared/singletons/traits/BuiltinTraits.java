// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.shared.singletons.traits;

public class BuiltinTraits {
    public static class AllAccess {
    }

    public static class BuildtimeAccessOnly {
    }

    public static class Disallowed {
    }

    public static class NoLayeredCallbacks {
    }

    public static class SingleLayer {
    }

    public static class RuntimeAccessOnly {
    }

    public static class PartiallyLayerAware {
    }

    public static class DisallowLayered {
    }
}
