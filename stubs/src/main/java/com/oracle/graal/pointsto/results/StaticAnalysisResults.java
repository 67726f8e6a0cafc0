// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.results;

import jdk.vm.ci.meta.JavaMethodProfile;

import jdk.vm.ci.meta.JavaTypeProfile;

public class StaticAnalysisResults {
    /** The profiles the analysis gives for one bytecode position. */
    public static class BytecodeEntry {
        private final int bci;
        private final JavaTypeProfile typeProfile;
        private final JavaMethodProfile methodProfile;
        private final JavaTypeProfile nullCheckedValueProfile;

        public BytecodeEntry(int bci, JavaTypeProfile typeProfile, JavaMethodProfile methodProfile, JavaTypeProfile nullCheckedValueProfile) {
            this.bci = bci;
            this.typeProfile = typeProfile;
            this.methodProfile = methodProfile;
            this.nullCheckedValueProfile = nullCheckedValueProfile;
        }
    }
}
