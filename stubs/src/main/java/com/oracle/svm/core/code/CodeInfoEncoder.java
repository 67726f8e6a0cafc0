// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.code;

import java.util.ArrayList;
import java.util.List;

import jdk.vm.ci.meta.ResolvedJavaMethod;

/** Encodes the code information of compiled methods. */
public class CodeInfoEncoder {
    /** The tables of encoded methods; index 0 is reserved and stays null. */
    public static class Encoders {
        private final List<ResolvedJavaMethod> methods = new ArrayList<>(java.util.Collections.singletonList(null));

        public ResolvedJavaMethod[] getEncodedMethods() {
            return methods.toArray(new ResolvedJavaMethod[0]);
        }

        /** The index of the method in the table, added if absent (when {@code addMissing}). */
        public int findMethodIndex(ResolvedJavaMethod method, Class<?> declaringClass, String name, String signature, int modifiers, boolean addMissing) {
            int index = methods.indexOf(method);
            if (index < 0 && addMissing) {
                methods.add(method);
                index = methods.size() - 1;
            }
            return index;
        }
    }
}
