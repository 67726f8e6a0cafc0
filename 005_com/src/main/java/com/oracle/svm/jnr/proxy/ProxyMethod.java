/*
 * Base for the generated replacements of proxy methods. Subclasses build a graph, while the local
 * slot count and the display text come from the replaced method.
 */
package com.oracle.svm.jnr.proxy;

import com.oracle.svm.hosted.annotation.CustomSubstitutionMethod;

import jdk.vm.ci.meta.ResolvedJavaMethod;

public abstract class ProxyMethod extends CustomSubstitutionMethod {

    public ProxyMethod(ResolvedJavaMethod original) {
        super(original);
    }

    @Override
    public int getMaxLocals() {
        return original.getMaxLocals();
    }

    @Override
    public String toString() {
        return "ProxyMethod<" + format("%h.%n") + " -> " + original + ">";
    }
}
