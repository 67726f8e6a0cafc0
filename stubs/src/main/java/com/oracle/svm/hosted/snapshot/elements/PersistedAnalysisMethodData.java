// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.snapshot.elements;

public class PersistedAnalysisMethodData {

    public static class Loader {
    }

    public static class Writer {
    }

    public static class WrappedMethod {
    }
}
