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

    public static boolean isCompileQueueFinished() {
        return false;
    }

    public static class AfterHeapLayout {
    }
}
