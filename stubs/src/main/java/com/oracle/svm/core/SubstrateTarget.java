// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

import java.nio.ByteOrder;

import org.graalvm.nativeimage.ImageSingletons;

import jdk.vm.ci.code.Architecture;
import jdk.vm.ci.code.TargetDescription;

/** The target machine of the image. */
public final class SubstrateTarget {
    private SubstrateTarget() {
    }

    public static Architecture getArchitecture() {
        return ImageSingletons.lookup(TargetDescription.class).arch;
    }

    public static Object getWordKind() {
        return null;
    }

    public static SubstrateTarget singleton() {
        return null;
    }

    public static int getWordSize() {
        return 0;
    }

    public int wordSize;

    public static jdk.graal.compiler.core.common.type.Stamp getWordStamp() {
        return null;
    }
}
