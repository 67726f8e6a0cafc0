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

    /** The kind of a machine word of the target. */
    public static jdk.vm.ci.meta.JavaKind getWordKind() {
        return singleton().wordJavaKind;
    }

    /** The target description the image is built for. */
    public static TargetDescription singleton() {
        return ImageSingletons.lookup(TargetDescription.class);
    }

    public static int getWordSize() {
        return singleton().wordSize;
    }

    public int wordSize;

    public static jdk.graal.compiler.core.common.type.Stamp getWordStamp() {
        return null;
    }
}
