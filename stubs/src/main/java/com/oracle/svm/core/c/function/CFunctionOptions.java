// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.c.function;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** How a call of a native function changes the state of the calling thread. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CFunctionOptions {
    Transition transition();

    enum Transition {
        /** The thread runs native code in the VM's state: no safepoint can start meanwhile. */
        TO_VM
    }
}
