// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

import org.graalvm.nativeimage.ImageSingletons;

import jdk.vm.ci.code.Register;

/** The registers the image reserves for its own use. */
public class ReservedRegisters {
    private final Register threadRegister;

    public ReservedRegisters(Register threadRegister) {
        this.threadRegister = threadRegister;
    }

    public static ReservedRegisters singleton() {
        return ImageSingletons.lookup(ReservedRegisters.class);
    }

    public Register getThreadRegister() {
        return threadRegister;
    }

    public Register getHeapBaseRegister() {
        return null;
    }
}
