// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

public class BuildPhaseProvider {
    public static class AfterCompilation {
    }

    /** Holds once the image is ready for compilation. */
    public static class ReadyForCompilation {
    }

    public static class CompileQueueFinished {
    }

    private boolean compileQueueFinished;

    /** Each build has its own provider, which the builder marks as its phases end. */
    public static void markCompileQueueFinished() {
        org.graalvm.nativeimage.ImageSingletons.lookup(BuildPhaseProvider.class).compileQueueFinished = true;
    }

    public static boolean isCompileQueueFinished() {
        return org.graalvm.nativeimage.ImageSingletons.lookup(BuildPhaseProvider.class).compileQueueFinished;
    }

    public static class AfterHeapLayout {
    }
}
