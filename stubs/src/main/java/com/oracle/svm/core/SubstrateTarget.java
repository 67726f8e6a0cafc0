// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

import java.nio.ByteOrder;

import org.graalvm.nativeimage.ImageSingletons;

import jdk.vm.ci.code.Architecture;
import jdk.vm.ci.code.TargetDescription;

/** The target machine of the image. */
public class SubstrateTarget extends TargetDescription {
    public SubstrateTarget(Architecture arch, boolean isMP, int stackAlignment, int implicitNullCheckLimit, boolean inlineObjects) {
        super(arch, isMP, stackAlignment, implicitNullCheckLimit, inlineObjects);
    }

    public static Architecture getArchitecture() {
        return ImageSingletons.lookup(TargetDescription.class).arch;
    }

    /** The kind of a machine word of the target. */
    public static jdk.vm.ci.meta.JavaKind getWordKind() {
        return singleton().wordJavaKind;
    }

    /** The target description the image is built for. */
    public static SubstrateTarget singleton() {
        return (SubstrateTarget) ImageSingletons.lookup(TargetDescription.class);
    }

    public static int getWordSize() {
        return singleton().wordSize;
    }

    public static jdk.graal.compiler.core.common.type.Stamp getWordStamp() {
        return null;
    }
}
