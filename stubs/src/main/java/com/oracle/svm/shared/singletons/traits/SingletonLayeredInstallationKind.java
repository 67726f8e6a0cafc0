// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.shared.singletons.traits;

public class SingletonLayeredInstallationKind {
    public static class InitialLayerOnly {
    }

    public static class Duplicable {
    }

    public static class MultiLayer {
    }
}
