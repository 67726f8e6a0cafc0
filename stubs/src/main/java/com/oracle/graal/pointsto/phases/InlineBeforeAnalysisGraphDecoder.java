// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.phases;

public class InlineBeforeAnalysisGraphDecoder {

    public static class InlineBeforeAnalysisMethodScope {
        /** The inlining policy's state for this method. */
        public Object policyScope;
    }
}
