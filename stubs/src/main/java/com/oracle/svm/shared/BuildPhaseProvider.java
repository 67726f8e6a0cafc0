// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.shared;

public class BuildPhaseProvider {
    public static class AfterCompilation {
    }
}
