// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.meta;

import jdk.vm.ci.meta.ConstantReflectionProvider;
import jdk.vm.ci.meta.JavaConstant;

/** The image builder's reflection on the constants of the image heap; the JVMCI members are the host's. */
public abstract class HostedConstantReflectionProvider implements ConstantReflectionProvider {

    /** The identity hash code of the object; the builder keeps one constant for each object of the heap. */
    public int identityHashCode(JavaConstant constant) {
        // Hashes the constant object itself, so two constants for one object hash differently; the
        // builder hashes the object.
        return constant.isNull() ? 0 : System.identityHashCode(constant);
    }
}
