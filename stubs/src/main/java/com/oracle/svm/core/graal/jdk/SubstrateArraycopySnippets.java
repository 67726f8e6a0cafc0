// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.jdk;

import jdk.vm.ci.meta.JavaKind;

public class SubstrateArraycopySnippets {

    public static class SubstrateGenericArrayCopyCallNode {

        /**
         * Copies nothing in this stub, unlike the real array copy.
         */
        public static void genericArraycopy(Object arg0, int arg1, Object arg2, int arg3, int arg4, JavaKind arg5) {
        }
    }
}
